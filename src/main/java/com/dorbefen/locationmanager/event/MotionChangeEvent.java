/*
 * Carries a moving flag with a Location and a JSONObject in public fields, stored exactly as
 * passed, including null.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import org.json.JSONObject;

public class MotionChangeEvent {
    public Boolean moving;
    public Location location;
    public JSONObject json;

    public MotionChangeEvent(Boolean moving, Location location, JSONObject json) {
        this.location = location;
        this.json     = json;
        this.moving   = moving;
    }
}
