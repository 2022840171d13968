/*
 * Gets a one-off location fix from the fused location provider and decides when enough fixes have
 * been collected. A factory method builds an instance and calls start, which reads optional limits
 * and registers a PendingIntent aimed at LocationService. It also arms a main-thread timeout.
 * Fixes passed to addLocation are stored, and isComplete compares their count against maxAttempts,
 * which drops to zero once a fix is accurate enough. finish tears down the timer and the update
 * registration. On timeout, it posts the most accurate fix as a SingleLocationResult, or posts the
 * request itself when no fix arrived.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLocationRequest {

    /**
     * Default cap on how many fixes are requested and counted before the request is complete.
     */
    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS  = 3;

    public static final Float GOOD_ACCURACY_THRESHOLD                   = 10.0f;
    /**
     * Shared counter for ids; init pre-increments it, so the first request gets 1001.
     */
    private static int nextId = 1000;

    public int id = 0;

    /**
     * Also serves as the completion threshold: addLocation sets it to 0 on an accurate fix, which
     * makes isComplete true.
     */
    public int maxAttempts  = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    public int action       = 0;
    public JSONObject arguments;

    public static final int ACTION_MOTION_CHANGE        = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE      = 3;
    public static final int ACTION_GET_CURRENT_STATE    = 4;

    /**
     * Set by the timeout runnable; finish clears it again when at least one fix was collected.
     */
    public Boolean timedOut = false;

    private Context context;
    public TSCallback callback;
    private Handler timerHandler;

    private ArrayList<Location> locations = new ArrayList<>();
    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;

    private int timeout;
    private Runnable timeoutRunnable;
    private Integer desiredAccuracy;

    /**
     * Guards finish so its teardown and event posting run at most once.
     */
    private boolean finished = false;


    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }

    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject params, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, params);
        return request;
    }

    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    public SingleLocationRequest(Context context, GoogleApiClient apiClient) {
        init();

        // Bound to the main looper, so the timeout runs on the main thread whichever thread called
        // start.
        timerHandler = new Handler(Looper.getMainLooper());

        googleApiClient = apiClient;
        this.context = context;

        maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    public SingleLocationRequest(Context context, GoogleApiClient apiClient, @Nullable TSCallback callback) {
        init();

        timerHandler = new Handler(Looper.getMainLooper());

        googleApiClient = apiClient;
        this.context = context;
        this.callback = callback;

        maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    /**
     * Wraps an already known fix; with maxAttempts 0 the request counts as complete from the
     * start, so addLocation adds no incomplete flag.
     */
    public SingleLocationRequest(Location location) {
        init();

        maxAttempts = 0;
        action = ACTION_GET_CURRENT_POSITION;

        Bundle extras = location.getExtras();
        if (extras != null) {
            // The id is stored only when the fix already carries extras; otherwise it is not
            // recorded.
            extras.putInt(WatchPositionResult._access$000(SingleLocationResult.run("")), id);
        }
        this.addLocation(location);
    }

    private void init() {
        this.id = ++SingleLocationRequest.nextId;
    }

    /**
     * Missing option keys keep their defaults. All reads share one try, so a JSONException skips
     * every key after the failing one.
     */
    public void start(int action, @Nullable JSONObject options) {
        arguments = options;
        this.action = action;

        // Timeout is in seconds and is converted to milliseconds below, e.g. 30 becomes 30000 ms.
        timeout = Settings.getLocationTimeout();
        if (options != null) {
            try {
                if (options.has(WatchPositionResult._access$000(SingleLocationResult.run("")))) {
                    maxAttempts = options.getInt(WatchPositionResult._access$000(SingleLocationResult.run("")));
                }
                if (options.has(WatchPositionResult._access$000(SingleLocationResult.run("")))) {
                    timeout = options.getInt(WatchPositionResult._access$000(SingleLocationResult.run("")));
                }
                if (options.has(WatchPositionResult._access$000(SingleLocationResult.run("")))) {
                    desiredAccuracy = options.getInt(WatchPositionResult._access$000(SingleLocationResult.run("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The provider is capped at maxAttempts fixes and expires with the timeout; zero intervals
        // and displacement ask for fixes as fast as possible.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxAttempts)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        // The id is used as both the action suffix and the request code, so each request gets its
        // own PendingIntent; FLAG_CANCEL_CURRENT replaces a matching earlier one.
        Intent callbackIntent = new Intent(context, LocationService.class);
        callbackIntent.setAction(WatchPositionResult._access$000(SingleLocationResult.run("")) + Integer.toString(id));
        pendingIntent = PendingIntent.getService(context, id, callbackIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // On SecurityException the error is logged and posted with the action. The timer below is
        // still armed, so finish later posts this request with no fixes.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(WatchPositionResult._access$000(SingleLocationResult.run("")) + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }
        timeoutRunnable = createTimeoutHandler();
        timerHandler.postDelayed(timeoutRunnable, timeout * 1000);
    }

    private Runnable createTimeoutHandler() {
        return new Runnable() {
            @Override
            public void run() {
                timedOut = true;
                finish();
            }
        };
    }

    /**
     * With desiredAccuracy 20, a fix of accuracy 15 ends the request at once. Without
     * desiredAccuracy, the stationary radius is the bar, and otherwise counting runs up to
     * maxAttempts.
     */
    public void addLocation(Location location) {
        locations.add(location);

        if (desiredAccuracy != null) {
            if (location.getAccuracy() <= desiredAccuracy) {
                maxAttempts = 0;
            }
        } else {
            if (location.getAccuracy() <= Settings.getStationaryRadius()) {
                maxAttempts = 0;
            }
        }

        // The existing extras are reused when present, so entries already on the fix are kept.
        Bundle extras = location.getExtras();
        if (extras == null) {
            // setExtras stores a copy, so read the stored bundle back.
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }

        // Each fix carries the original options as a JSON string.
        if (arguments != null) {
            extras.putString(WatchPositionResult._access$000(SingleLocationResult.run("")), arguments.toString());
        }
        // Only fixes that leave the request incomplete get this flag; the fix that completes it
        // does not.
        if (!isComplete()) {
            extras.putBoolean(WatchPositionResult._access$000(SingleLocationResult.run("")), true);
        }
    }

    /**
     * Returns the fix with the smallest accuracy radius, or null if none arrived. Ties keep the
     * earliest, since only a strictly smaller value replaces the current best. For example,
     * accuracies 25, 8 and 8 select the second fix.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        for (Location thisLocation : locations) {
            if (bestLocation == null) {
                bestLocation = thisLocation;
            }
            if (thisLocation.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = thisLocation;
            }
        }
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                // setExtras stores a copy, so read the stored bundle back.
                bestLocation.setExtras(new Bundle());
                extras = bestLocation.getExtras();
            }
            // One extras entry is cleared from the chosen fix before options are copied onto it.
            extras.remove(WatchPositionResult._access$000(SingleLocationResult.run("")));
            // Ensure options are on the Location extras.
            if (arguments != null) {
                try {
                    if (arguments.has(WatchPositionResult._access$000(SingleLocationResult.run("")))) {
                        // A boolean option is copied onto the fix only when the options contain
                        // that key.
                        extras.putBoolean(WatchPositionResult._access$000(SingleLocationResult.run("")), arguments.getBoolean(WatchPositionResult._access$000(SingleLocationResult.run(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    /**
     * The non-timeout path only tears down. On timeout, maxAttempts becomes the fix count so
     * isComplete turns true, and the best fix is posted. With no fixes, the request itself is
     * posted with timedOut still true.
     */
    public void finish() {
        if (finished) { return; }

        finished = true;

        if (timedOut) {
            TSLog.logger.warn(TSLog.warn(WatchPositionResult._access$000(SingleLocationResult.run("")) + id));
            if (!locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(WatchPositionResult._access$000(SingleLocationResult.run(""))));
                maxAttempts = locations.size();
                timedOut = false;
                SingleLocationResult singleLocationResult = new SingleLocationResult(id, getBestLocation());
                EventBus.getDefault().post(singleLocationResult);
            } else {
                EventBus.getDefault().post(this);
            }
        }

        // Removing the pending timeout keeps it from calling finish again after an early
        // completion.
        if (timeoutRunnable != null) {
            timerHandler.removeCallbacks(timeoutRunnable);
        }
        // Updates are removed only over a connected client; with a disconnected client nothing is
        // unregistered here.
        if ((pendingIntent != null) && (googleApiClient != null) && (googleApiClient.isConnected())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }

    /**
     * With maxAttempts 3, the request is complete after the third fix; with maxAttempts 0, it is
     * complete even before any fix.
     */
    public boolean isComplete() {
        return locations.size() >= maxAttempts;
    }
}
