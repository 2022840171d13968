// Stand-in for Google Play services' fused location provider, which no registry here serves. The
// fused provider is a device service: this one hands on the platform LocationManager's GPS fixes,
// each sent through the registered PendingIntent as a LocationResult.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    /**
     * Returns void, while the real call returns a PendingResult.
     */
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request, final PendingIntent callbackIntent) {
        removeLocationUpdates(client, callbackIntent);
        final Context context = client.getContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
        LocationListener listener = new LocationListener() {
            private int sent = 0;

            @Override
            public void onLocationChanged(Location location) {
                Intent fillIn = new Intent();
                LocationResult.create(Collections.singletonList(location)).putInto(fillIn);
                try {
                    callbackIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, callbackIntent);
                    return;
                }
                if (++sent >= request.numUpdates) {
                    removeLocationUpdates(client, callbackIntent);
                }
            }
        };
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS fixes are used, and priority, fastest interval and expiry are ignored; the real
        // fused provider picks its sources by priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement, listener, Looper.getMainLooper());
        listeners.put(callbackIntent, listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        LocationListener listener = listeners.remove(callbackIntent);
        if (listener != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
    }
}
