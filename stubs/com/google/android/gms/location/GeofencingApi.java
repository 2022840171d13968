// Stand-in for Google Play services' geofencing, which no registry here serves. Geofencing is a
// device service with no platform source: this one keeps what is registered, and whoever plays the
// device sends the transition intents to its PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class GeofencingApi {
    public final List<Geofence> geofences = new ArrayList<>();
    public PendingIntent pendingIntent;

    /**
     * Returns void, while the real call returns a PendingResult.
     */
    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        this.geofences.addAll(geofences);
        this.pendingIntent = pendingIntent;
    }
}
