package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers the persisted geofences with the geofencing service.
 */
public class TSGeofenceManager {
    private final Context context;
    private final GoogleApiClient googleApiClient;

    public TSGeofenceManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
    }

    /**
     * A record that fails to parse is logged and skipped, and the rest are still registered. With
     * none left, nothing is added.
     */
    public void startMonitoring() {
        JSONArray records = Settings.getGeofences();
        List<Geofence> geofences = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            try {
                geofences.add(new GeofenceRecord(records.getJSONObject(i)).buildGeofence());
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
        if (geofences.isEmpty()) {
            return;
        }
        // The intent names only the package. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across calls.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.GeofencingApi.addGeofences(googleApiClient, geofences, pendingIntent);
    }
}
