// Stand-in for Google Play services' Geofence, which no registry here serves: what Geofence.Builder
// builds and the geofencing stand-in keeps. No device here watches regions, so it holds none.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private Geofence() {
    }

    public static class Builder {
        public Builder setRequestId(String requestId) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            return this;
        }

        /**
         * Ignores every setting and never throws, unlike the real build() when fields are missing.
         */
        public Geofence build() {
            return new Geofence();
        }
    }
}
