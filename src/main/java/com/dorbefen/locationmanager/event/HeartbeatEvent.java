package com.dorbefen.locationmanager.event;

/**
 * Marker event with no data; subscribers react to its type.
 */
public class HeartbeatEvent {
}
