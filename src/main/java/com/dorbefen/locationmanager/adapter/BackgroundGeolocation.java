package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.TSGeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's entry point for the host app: one instance, holding the GoogleApiClient and the
 * location and geofence managers.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Process-wide single instance; once built, later Contexts and the Intent passed to
     * getInstance have no effect.
     */
    private static BackgroundGeolocation instance;
    private static SQLiteLocationDAO locationDAO;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    private final TSLocationManager locationManager;
    private final TSGeofenceManager geofenceManager;
    /**
     * Starts true; only onActivityDestroy changes it, and nothing here sets it back.
     */
    private boolean mainActivityActive = true;

    /**
     * Synchronized so two first calls build one instance. The intent argument is unused. Only the
     * application Context is kept, so no Activity is held for the life of the process.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Lazily built and shared, independent of getInstance, so the DAO can be used before the
     * library itself is started.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * Plays only when debug is on, for 1000 ms at full notification volume.
     */
    public static void debugTone(int tone) {
        if (Settings.getDebug()) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, 1000);
        }
    }

    /**
     * Order matters: logging and Settings come first because the managers read Settings. connect()
     * comes last, once both managers exist to receive what follows the connection.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSLog.init(context);
        Settings.load(context);
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).build();
        locationManager = new TSLocationManager(context, googleApiClient);
        geofenceManager = new TSGeofenceManager(context, googleApiClient);
        googleApiClient.connect();
    }

    /**
     * Only broadcasts the connection; work that needs Play services starts in the subscribers of
     * GooglePlayServicesConnectedEvent.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    public TSGeofenceManager getGeofenceManager() {
        return geofenceManager;
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    public void startOnBoot() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    /**
     * Does no work itself: whichever subscriber takes the ChangePaceTask performs the change and
     * calls back.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        EventBus.getDefault().post(new ChangePaceTask(isMoving, callback));
    }

    /**
     * The flag is cleared before posting, so subscribers that call isMainActivityActive already
     * see false.
     */
    public void onActivityDestroy() {
        mainActivityActive = false;
        EventBus.getDefault().post(new ActivityDestroyed());
    }

    /**
     * The interval is read from Settings at call time; a later change takes effect only on another
     * call.
     */
    public void requestActivityUpdates() {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, Settings.getActivityRecognitionInterval(), getActivityRecognitionIntent());
    }

    /**
     * Removal works because getActivityRecognitionIntent rebuilds an equal PendingIntent, with the
     * same component and request code 0.
     */
    public void onDestroyService() {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, getActivityRecognitionIntent());
        locationManager.stopUpdatingLocation();
    }

    /**
     * Built fresh on each call. Request code 0 with FLAG_UPDATE_CURRENT matches the PendingIntent
     * already registered.
     */
    private PendingIntent getActivityRecognitionIntent() {
        return PendingIntent.getService(context, 0, new Intent(context, ActivityRecognitionService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Immutable message; the callback is stored as given and may be null.
     */
    public static class ChangePaceTask {
        private final boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Marker event with no data; subscribers react to its type alone.
     */
    public static class ActivityDestroyed {
    }
}
