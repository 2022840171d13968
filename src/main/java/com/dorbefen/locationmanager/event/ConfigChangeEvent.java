/*
 * An event type with no fields, so it carries no data beyond its type.
 */
package com.dorbefen.locationmanager.event;

public class ConfigChangeEvent {
	public ConfigChangeEvent() {}
}
