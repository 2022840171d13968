package com.dorbefen.locationmanager.logger;

/**
 * Package-private, so only code in the logger package can call it.
 */
class TSLogStrings {
    // The strings this decodes stay hidden: it returns its argument unchanged.
    static String decode(String s) {
        return s;
    }
}
