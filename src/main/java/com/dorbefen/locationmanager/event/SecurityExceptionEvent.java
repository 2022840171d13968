package com.dorbefen.locationmanager.event;

/**
 * Carries the exception and the action it interrupted; both fields are public and mutable.
 */
public class SecurityExceptionEvent {
    public SecurityException exception;
    public int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
