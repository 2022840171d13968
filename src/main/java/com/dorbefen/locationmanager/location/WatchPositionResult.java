package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * Carries one Location; the field is public and can be replaced.
 */
public class WatchPositionResult {
    public Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    // The strings this decodes stay hidden: it returns its argument unchanged.
    static String _access$000(String s) {
        return s;
    }
}
