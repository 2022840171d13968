package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the single-location requests by id, hands their results to their callbacks, keeps the
 * continuous updates of the moving state and persists the locations it receives.
 */
public class TSLocationManager {
    /**
     * Given both to the timed-out request's callback and in LocationErrorEvent.
     */
    public static final int LOCATION_TIMEOUT_ERROR = 408;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    /**
     * Open single requests by id, guarded by this. Each entry is removed once, so each request
     * ends in one success or one timeout.
     */
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    private Location lastGoodLocation;

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        // The @Subscribe methods receive events from construction on.
        EventBus.getDefault().register(this);
    }

    public SingleLocationRequest getCurrentPosition(int action) {
        return getCurrentPosition(action, null);
    }

    public SingleLocationRequest getCurrentPosition(int action, TSCallback callback) {
        return keep(SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, callback));
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return keep(SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback));
    }

    /**
     * put replaces any request already held under the same id.
     */
    private synchronized SingleLocationRequest keep(SingleLocationRequest request) {
        requests.put(request.id, request);
        return request;
    }

    /**
     * The entry is removed first, so a late result or timeout for this request finds nothing and
     * is dropped.
     */
    public synchronized void cancelRequest(SingleLocationRequest request) {
        requests.remove(request.id);
        request.finish();
    }

    public void stopUpdatingLocation() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, getLocationUpdatesIntent());
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    public String getActivityName(int activityType) {
        return ActivityRecognitionService.activityName(activityType);
    }

    /**
     * Map work happens under the lock and callbacks run outside it. Results for unknown ids are
     * dropped. The entry stays until the request is complete, so partial results keep it waiting.
     */
    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request;
        synchronized (this) {
            request = requests.get(result.requestId);
            if (request == null) {
                return;
            }
            request.addLocation(result.location);
            if (!request.isComplete()) {
                return;
            }
            requests.remove(request.id);
        }
        request.finish();
        Location location = request.getBestLocation();
        // Persisted before the motion event and the callback, when persisting is on.
        JSONObject json = onLocation(location);
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            boolean isMoving = Settings.getIsMoving();
            EventBus.getDefault().post(new MotionChangeEvent(isMoving, location, json));
            // When not moving, nothing is requested here and any running updates are left as they
            // are.
            if (isMoving) {
                LocationRequest locationRequest = LocationRequest.create()
                        .setPriority(Settings.getDesiredAccuracy())
                        .setInterval(Settings.getLocationUpdateInterval())
                        .setFastestInterval(Settings.getFastestLocationUpdateInterval())
                        .setSmallestDisplacement(Settings.getDistanceFilter());
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, getLocationUpdatesIntent());
            }
        }
        if (request.callback != null) {
            request.callback.success(location);
        }
    }

    /**
     * The timeout arrives as the request itself. If a result already removed it, nothing is
     * reported, so success and 408 never both fire.
     */
    @Subscribe
    public void onSingleLocationRequestTimeout(SingleLocationRequest request) {
        synchronized (this) {
            if (requests.remove(request.id) == null) {
                return;
            }
        }
        if (request.callback != null) {
            request.callback.error(LOCATION_TIMEOUT_ERROR);
        }
        EventBus.getDefault().post(new LocationErrorEvent(LOCATION_TIMEOUT_ERROR));
    }

    /**
     * Continuous updates: each location is persisted, and none goes to a callback.
     */
    @Subscribe
    public void onLocationResult(LocationResult result) {
        for (Location location : result.getLocations()) {
            onLocation(location);
        }
    }

    private JSONObject onLocation(Location location) {
        // Always set to the latest location received, whatever its accuracy.
        lastGoodLocation = location;
        JSONObject json = toJson(location);
        if (Settings.getPersist()) {
            SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
            dao.persist(json, 0);
            // Checked after each insert, counting locked rows. With a threshold of 10, it flushes
            // at the 10th stored row, and again after every insert while the count stays at 10 or
            // more.
            if (Settings.getAutoSync() && dao.count() >= Settings.getAutoSyncThreshold()) {
                HttpService.getInstance(context).flush();
            }
        }
        return json;
    }

    /**
     * Extras go in first, so an extra named coords or timestamp is overwritten. A JSONException
     * leaves a partly filled object.
     */
    private JSONObject toJson(Location location) {
        JSONObject json = new JSONObject();
        try {
            Bundle extras = location.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    json.put(key, JSONObject.wrap(extras.get(key)));
                }
            }
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("coords", coords);
            json.put("timestamp", Settings.formatDate(location.getTime()));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    /**
     * Same component, action and request code on each call, so removeLocationUpdates matches what
     * requestLocationUpdates registered.
     */
    private PendingIntent getLocationUpdatesIntent() {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        return PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
