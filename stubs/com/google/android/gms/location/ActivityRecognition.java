// Stand-in for Google Play services' ActivityRecognition, which no registry here serves: the
// activity recognition entry point.
package com.google.android.gms.location;

public class ActivityRecognition {
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
