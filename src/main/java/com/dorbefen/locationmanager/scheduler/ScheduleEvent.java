/*
 * Carries the on/off flag that ScheduleAlarmService posts to EventBus for one scheduled event.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Event fired by scheduler
 */
public class ScheduleEvent {
    private Boolean enabled;

    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }
    public Boolean getEnabled() {
        return enabled;
    }
}
