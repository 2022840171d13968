// Stand-in for Google Play services' geofencing, which no registry here serves. Geofencing is a
// device service with no platform source: this one keeps what is registered, and whoever plays the
// device sends the transition intents to its PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    public final Map<String, Geofence> geofences = new LinkedHashMap<>();
    public PendingIntent pendingIntent;

    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            this.geofences.put(geofence.getRequestId(), geofence);
        }
        this.pendingIntent = pendingIntent;
    }
}
