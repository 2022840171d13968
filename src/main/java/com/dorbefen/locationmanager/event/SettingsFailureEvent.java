package com.dorbefen.locationmanager.event;

/**
 * ServicesTest expects exactly one when the tracking service's licence is refused.
 */
public class SettingsFailureEvent {
    public String packageName;

    public SettingsFailureEvent(String packageName) {
        this.packageName = packageName;
    }

    // The strings this decodes stay hidden: it returns its argument unchanged.
    static String decode(String s) {
        return s;
    }
}
