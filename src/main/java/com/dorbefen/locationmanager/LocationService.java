/*
 * Handles the PendingIntents fired for location updates, watch-position requests, stop timeouts
 * and heartbeats, and dispatches on the intent action. If Settings are not loaded, it rebuilds the
 * PendingIntent with the request code matching the action, cancels that alarm and stops. Location
 * results are enriched with battery metadata, an optional request id and a fresh UUID in each
 * location's extras. They are then posted on the default EventBus as a SingleLocationResult, a
 * WatchPositionResult or the raw LocationResult. Heartbeat and stop-timeout intents post their
 * events only while tracking is enabled.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.decodeString(Constants.unpack(""));

    private static final float MINIMUM_ACCURACY = 1000;

    public static final String EVENT_LOCATION           = Constants.decodeString(Constants.unpack(""));
    public static final String EVENT_STOP_TIMEOUT       =  Constants.decodeString(Constants.unpack(""));
    public static final String EVENT_HEARTBEAT          = Constants.decodeString(Constants.unpack(""));
    public static final String EVENT_WATCH_POSITION     =  Constants.decodeString(Constants.unpack(""));

    /**
     * These codes must equal the ones used when the PendingIntents were scheduled, because Android
     * matches PendingIntents by request code and intent, and the cancel below only hits an alarm
     * built with the same code.
     */
    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.decodeString(Constants.unpack("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Without loaded settings the service cannot act, so the recurring alarm that delivered
        // this intent is cancelled to stop it from firing again.
        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decodeString(Constants.unpack(""))));
            // Stays 0 for an unrecognised action, so the cancel then targets a PendingIntent
            // created with code 0.
            int intentRequestCode = 0;
            // Work out the request code the alarm was scheduled with, so it can be cancelled.
            if (action.toLowerCase().contains(Constants.decodeString(Constants.unpack("")))) {
                intentRequestCode = LOCATION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
                intentRequestCode = WATCH_POSITION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
                intentRequestCode = STOP_TIMEOUT_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
                intentRequestCode = HEARTBEAT_REQUEST_CODE;
            }
            // Rebuilding with the same intent and code yields a PendingIntent equal to the
            // scheduled one, which is what AlarmManager.cancel needs to remove the alarm.
            PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), intentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decodeString(Constants.unpack("")));
            alarmManager.cancel(alarmIntent);
            this.stopSelf();
            return;
        }
        if (!Settings.isValid()) {
            this.stopSelf();
        }

        // Two actions lead to onLocation, and onLocation later tells them apart by comparing the
        // action again.
        if (action.toLowerCase().contains(Constants.decodeString(Constants.unpack(""))) || action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
            onHeartbeat(intent);
        }
    }
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decodeString(Constants.unpack(""))));
        this.stopSelf();
    }
    private void onLocation(Intent intent)
    {
        // Intents that carry no LocationResult are ignored without logging.
        if (LocationResult.hasResult(intent)) {
            StringBuffer msg = new StringBuffer();
            msg.append(TSLog.header(Constants.decodeString(Constants.unpack("")) + intent.getAction()));

            // The action may carry a numeric request id after a separator.
            Integer event = null;
            String action = intent.getAction();
            if (action != null) {
                // split takes a regular expression; an action of a prefix, the separator and "42"
                // gives tokens[1] = "42", so event becomes 42. A non-numeric suffix makes
                // Integer.valueOf throw a NumberFormatException.
                String[] tokens = action.split(Constants.decodeString(Constants.unpack("")));
                if (tokens.length > 1) {
                    event = Integer.valueOf(tokens[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);

            // Battery data is read once per batch and shared by every location in the result.
            Bundle metaData            = getMetaData(this);
            float batteryLevel         = metaData.getFloat(Constants.decodeString(Constants.unpack("")));
            boolean isCharging         = metaData.getBoolean(Constants.decodeString(Constants.unpack("")));

            for (Location location : result.getLocations()) {
                // getExtras may return null, so a new Bundle is created, and setExtras below
                // attaches it to the location.
                Bundle extras = location.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                if (event != null) {
                    extras.putInt(Constants.decodeString(Constants.unpack("")), event);
                }
                extras.putFloat(Constants.decodeString(Constants.unpack("")), batteryLevel);
                extras.putBoolean(Constants.decodeString(Constants.unpack("")), isCharging);
                // Generate a unique ID for each location
                extras.putString(Constants.decodeString(Constants.unpack("")), UUID.randomUUID().toString());

                msg.append(TSLog.boxRow(Constants.decodeString(Constants.unpack("")) + location.toString()));
                location.setExtras(extras);
            }
            TSLog.logger.debug(msg.toString());

            // Precedence: a parsed request id produces a SingleLocationResult holding only the
            // last location. Otherwise the watch action produces a WatchPositionResult. In every
            // other case the whole LocationResult, with all its locations, is posted.
            if (event != null) {
                EventBus.getDefault().post(new SingleLocationResult(event, result.getLastLocation()));
            } else if (Constants.decodeString(Constants.unpack("")).equalsIgnoreCase(action)) {
                EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
            } else {
                EventBus.getDefault().post(result);
            }
        }
    }

    /**
     * Reads the battery level and charging state attached to each location from a sticky broadcast.
     */
    public static Bundle getMetaData(Context context) {
        // These defaults (-1 and false) are returned when no battery broadcast is available or it
        // lacks the level extra.
        float batteryLevel = -1;
        boolean isCharging = false;
        Bundle metaData = new Bundle();

        // Registering a null receiver registers nothing and returns the current sticky broadcast,
        // or null if there is none.
        Intent intent = context.registerReceiver(null, new IntentFilter(Constants.decodeString(Constants.unpack(""))));
        if (intent != null && intent.hasExtra(Constants.decodeString(Constants.unpack("")))) {
            int level = intent.getIntExtra(Constants.decodeString(Constants.unpack("")), -1);
            int scale = intent.getIntExtra(Constants.decodeString(Constants.unpack("")), -1);
            // The level becomes a fraction of the scale; for example, level 45 with scale 100
            // gives 0.45.
            batteryLevel = level / (float)scale;

            int status = intent.getIntExtra(Constants.decodeString(Constants.unpack("")), -1);
            // A full battery counts as charging, as well as an actively charging one.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        metaData.putFloat(Constants.decodeString(Constants.unpack("")), batteryLevel);
        metaData.putBoolean(Constants.decodeString(Constants.unpack("")), isCharging);

        return metaData;
    }

    private void onHeartbeat(Intent intent)
    {
        // Heartbeats are ignored once tracking is disabled, and the service stops instead of
        // posting.
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.decodeString(Constants.unpack("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    private void onStopTimeout(Intent intent)
    {
        // Like heartbeats, stop timeouts post StopTimeoutEvent only while tracking is enabled.
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
