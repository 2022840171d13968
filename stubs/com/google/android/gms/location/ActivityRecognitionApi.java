// Stand-in for Google Play services' activity recognition, which no registry here serves. It is a
// device service with no platform source: this one keeps what is registered, and whoever plays the
// device sends ActivityRecognitionResult intents to its PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    public PendingIntent callbackIntent;
    public long detectionIntervalMillis;

    /**
     * Returns void here, while the real call returns a PendingResult.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.detectionIntervalMillis = detectionIntervalMillis;
        this.callbackIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(this.callbackIntent)) {
            this.callbackIntent = null;
        }
    }
}
