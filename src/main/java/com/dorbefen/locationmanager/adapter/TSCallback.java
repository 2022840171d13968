package com.dorbefen.locationmanager.adapter;

/**
 * Untyped arguments: TSLocationManager passes a Location to success and 408 to error.
 */
public interface TSCallback {
    void success(Object result);
    void error(Object error);
}
