/*
 * Records whether two location providers are enabled on the given LocationManager when the event
 * is created, and turns both flags plus their OR into JSON. The provider names and JSON keys are
 * built by passing SettingsFailureEvent.decode output through LocationErrorEvent.decryptString.
 */
package com.dorbefen.locationmanager.event;

import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    private boolean gpsEnabled;
    private boolean networkEnabled;

    public LocationProviderChangeEvent(LocationManager locationManager) {
        // Both flags are read once here and never refreshed, so they show provider state at the
        // time of creation.
        gpsEnabled     = locationManager.isProviderEnabled(LocationErrorEvent.decryptString(SettingsFailureEvent.decode("")));
        networkEnabled = locationManager.isProviderEnabled(LocationErrorEvent.decryptString(SettingsFailureEvent.decode("")));
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public boolean getNetworkEnabled() {
        return networkEnabled;
    }

    public boolean isAnyEnabled() {
        return (gpsEnabled || networkEnabled);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // If a JSONException occurs, it is logged and the partly filled object is still returned.
        try {
            json.put(LocationErrorEvent.decryptString(SettingsFailureEvent.decode("")), networkEnabled);
            json.put(LocationErrorEvent.decryptString(SettingsFailureEvent.decode("")), gpsEnabled);
            json.put(LocationErrorEvent.decryptString(SettingsFailureEvent.decode("")), isAnyEnabled());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
