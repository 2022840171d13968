/*
 * Receives activity-recognition intents on the service's worker thread and inspects only the most
 * probable detected activity. When that activity is one of six movement states (vehicle, bicycle,
 * on foot, running, walking, still), the whole recognition result is republished on the default
 * EventBus for subscribers elsewhere in the program. When a NoSubscriberEvent reaches the service,
 * it logs a warning and stops itself. The static activityName helper turns an activity type into a
 * decoded label and can be used without an instance.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final String TAG = Constants.decodeString(Constants.unpack(""));

    public ActivityRecognitionService() {
        super(Constants.decodeString(Constants.unpack("")));
    }
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decodeString(Constants.unpack(""))));
        this.stopSelf();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // hasResult guards extractResult, so intents without recognition data are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Only the top-ranked activity decides whether anything is posted; for example, a
            // result whose most probable type is TILTING or UNKNOWN is dropped even though
            // activityName can label those types.
            int activityType = result.getMostProbableActivity().getType();
            switch (activityType) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.RUNNING:
                case DetectedActivity.WALKING:
                case DetectedActivity.STILL:
                    // The full result is posted rather than just the type, so subscribers can
                    // still read the other detected activities and their confidences.
                    EventBus.getDefault().post(result);
                    break;
                default:
            }
        }
    }

    /**
     * Covers eight DetectedActivity types; any other value falls through the switch to the final
     * default label.
     */
    public static String activityName(int activityType) {
        switch (activityType) {
            case DetectedActivity.ON_BICYCLE:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.ON_FOOT:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.RUNNING:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.IN_VEHICLE:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.TILTING:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.WALKING:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.STILL:
                return Constants.decodeString(Constants.unpack(""));
            case DetectedActivity.UNKNOWN:
                return Constants.decodeString(Constants.unpack(""));
        }
        return Constants.decodeString(Constants.unpack(""));
    }
}
