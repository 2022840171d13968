/*
 * Runs as an Android service that keeps a moving-or-stationary state and turns it into location
 * requests and alarms. onStartCommand registers the instance on the default EventBus, can put the
 * service in the foreground, and calls start when Google Play Services is connected, either at
 * once or later through the connected event. Activity-recognition results go through
 * onActivityRecognitionResult, which either arms a stop-timeout alarm or calls changePace.
 * changePaceWithTask cancels pending single-location requests; on a real state change it stops
 * updates, sets the heartbeat alarm for the new state and requests a motion-change position. The
 * fields isMoving, stopTimeoutStart and stopTimeoutIntent are shared by these handlers, and
 * destroyService unregisters from the bus and cancels both alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service driving motion-state changes, the heartbeat alarm and the stop-timeout alarm.
 */

public class BackgroundGeolocationService extends Service {
    public static final String ACTION_HEADLESS = Constants.decodeString(Constants.unpack(""));
    public static final String EXTRA_HEADLESS = Constants.decodeString(Constants.unpack(""));

    private static final String LOG_TAG = Constants.decodeString(Constants.unpack(""));

    private static final String NOTIFICATION_ACTION = Constants.decodeString(Constants.unpack(""));

    private static final String PREFERENCE_KEY = Constants.decodeString(Constants.unpack(""));

    /// Singleton Instance of BackgroundGeolocationService.
    private static BackgroundGeolocationService instance = null;

    /**
     * Obtained in onStartCommand and set to null in destroyService; the handlers that use it rely
     * on onStartCommand having run first.
     */
    private BackgroundGeolocation adapter;

    private Integer heartbeatInterval = null;

    /**
     * Set once Google Play Services is connected and updates have been started.
     */
    private Boolean started = false;

    /**
     * Are we currently tracking?
     */
    private Boolean tracking = false;

    /**
     * Is the device currently 'moving' or 'stationary'?
     */
    private Boolean isMoving = null;
    /**
     * Records whether startForeground was called, so onConfigChange switches foreground mode only
     * when the setting disagrees with the current mode.
     */
    private Boolean isForeground = false;

    /**
     * Taken from the startId of the latest onStartCommand and used as the id of the foreground
     * notification.
     */
    private int notificationId;

    /**
     * A reference the pending-intent that is executed when stop-timeout expires.
     */
    private PendingIntent stopTimeoutIntent = null;

    /**
     * Timestamp of time we remained stationary.
     */
    private long stopTimeoutStart = 0;

    /**
     * Last good location captured when a stop-timeout starts; reset to null whenever the
     * stop-timeout is cancelled or expires.
     */
    private Location stationaryLocation = null;

    /**
     * Deadline computed from stopAfterElapsedMinutes and compared with activity-recognition
     * timestamps; null means there is no deadline.
     */
    private Date stopAfterDate;

    /**
     * Outstanding single-location requests are kept so that each can be cancelled before a new one
     * of the same kind is issued.
     */
    private SingleLocationRequest providerChangeRequest;
    private SingleLocationRequest motionChangeRequest;
    private SingleLocationRequest currentPositionRequest;

    private Intent serviceIntent;
    /**
     * Created in start and unregistered in destroyService; the null check in start keeps it from
     * being registered twice.
     */
    private BroadcastReceiver locationProviderReceiver;
    private Handler handler = null;

    /// Destroy state
    private Boolean destroyed = false;

    /**
     * True from the first onStartCommand until destroyService, because instance is set at the
     * first and cleared at the second.
     */
    public static boolean isRunning() {
        return (instance != null);
    }

    /**
     * Each start request sets up the adapter again and, if the app's activity has been loaded,
     * resumes tracking.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // instance is assigned before the loaded check, so isRunning reports true until onDestroy
        // runs, even when the service stops itself below.
        instance = this;
        // The intent is null when the system restarts the service; create a temporary one flagged as a restart.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decodeString(Constants.unpack("")), true);
        }
        // The adapter receives the intent as given, including the flagged intent built above on a
        // system restart.
        adapter = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        if (!Settings.activityIsLoaded(getApplicationContext())) {
            // Application has not been loaded.  Stop the Service.
            stopSelf();
            // START_NOT_STICKY keeps the system from restarting a service whose app has not
            // loaded.
            return START_NOT_STICKY;
        }
        // Startup!
        TSLog.logger.info(TSLog.header(Constants.decodeString(Constants.unpack(""))));
        this.serviceIntent = intent;
        this.notificationId = startId;

        // Listening to connect/disconnect/onConfigChanged
        EventBus bus = EventBus.getDefault();
        // onStartCommand can run many times; checking isRegistered makes registration happen once,
        // and the lock pairs with the same lock in destroyService.
        synchronized (bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            startForegroundMode();
        }

        // Show warning banner if we have one.
        if (Settings.hasWarning() && Settings.getDebug()) {
            CharSequence text = Constants.decodeString(Constants.unpack(""));
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            TSLog.logger.warn(TSLog.warn(text.toString()));
        }

        GoogleApiClient googleApiClient = adapter.getGoogleApiClient();
        // If the client is only connecting, nothing starts here; start runs later from
        // onGooglePlayServicesConnected. If it is neither connected nor connecting, this call does
        // not start tracking.
        if (googleApiClient.isConnected()) {
            // GoogleApiClient already connected
            start();
        } else if (googleApiClient.isConnecting()) {
            // GoogleApiClient is attempting to reconnect
            TSLog.logger.info(TSLog.info(Constants.decodeString(Constants.unpack(""))));
        }

        // A sticky restart delivers a null intent, which the null branch at the top turns into a
        // restart-flagged intent.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Runs on the posting thread for each connect or reconnect, so start can run more than once
     * per service lifetime.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        // Google Play Services has connected or reconnected!
        TSLog.logger.info(TSLog.notice(Constants.decodeString(Constants.unpack(""))));
        start();
    }

    /**
     * tracking must be true before changePace, because changePaceWithTask returns at once while
     * tracking is false.
     */
    private void start() {
        Settings.setEnabled(true);
        EventBus.getDefault().post(new StartedEvent());
        // Play Services connected.  Now start Location / Activity updates
        started = true;
        tracking = true;
        // Clearing the state makes the changePace call below differ from isMoving, so it takes the
        // state-change branch, requests a fresh motion-change position and sets the heartbeat for
        // the restored state.
        isMoving = null;
        // Start geofence monitoring
        adapter.getGeofenceManager().startMonitoring();

        // Listen for Location Provider Changes (eg: GPS ON/OFF)
        IntentFilter filter = new IntentFilter(Constants.decodeString(Constants.unpack("")));
        // start runs again on every reconnect; the null check keeps the receiver registered only
        // once.
        if (locationProviderReceiver == null) {
            locationProviderReceiver = new LocationProviderReceiver();
            registerReceiver(locationProviderReceiver, filter);
        }

        // Start ActivityRecognition monitoring
        adapter.requestActivityUpdates();
        changePace(Settings.getIsMoving());

        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        // Example: 30 minutes gives now plus 1,800,000 ms. A value of zero or less leaves any
        // earlier deadline unchanged.
        if (stopAfterElapsedMinutes > 0) {
            stopAfterDate = new Date(System.currentTimeMillis() + (1000 * 60 * stopAfterElapsedMinutes));
        }
    }

    /**
     * Builds an ongoing notification that opens the app's launch activity when tapped, then
     * promotes the service to the foreground.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundMode() {

        TSLog.logger.info(TSLog.ok(Constants.decodeString(Constants.unpack(""))));
        isForeground = true;

        Context ctx = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo app = ctx.getApplicationInfo();

        Intent launchIntent = pm.getLaunchIntentForPackage(ctx.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        String title = Settings.getNotificationTitle();
        // With no title configured, the app's label from its manifest is used.
        if (title == null) { title = ctx.getString(app.labelRes); }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(this.getNotificationIconResId());
        // The colour string must be in a form Color.parseColor accepts, such as "#FF0000";
        // otherwise parseColor throws IllegalArgumentException.
        if ((color != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        Notification notification = buildNotification(builder);
        // These flags keep the notification from being swiped away or cleared while the service is
        // in the foreground.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE|Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;

        startForeground(this.notificationId, notification);
    }

    /**
     * stopForeground(true) also removes the notification posted by startForegroundMode.
     */
    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(Constants.decodeString(Constants.unpack(""))));
        isForeground = false;
        stopForeground(true);
    }

    /**
     * build() exists from API 16; older devices use the deprecated getNotification.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // Support API < 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    private int getNotificationIconResId() {
        Context ctx = getApplicationContext();
        String iconName = Settings.getNotificationIcon();
        // With a null type, getIdentifier needs the type inside the name, as in
        // "drawable/my_icon". It returns 0 when nothing matches, and the app's own icon is used
        // instead.
        int iconId = (iconName != null) ? ctx.getResources().getIdentifier(iconName, null, ctx.getPackageName()) : 0;
        if (iconId <= 0) {
            iconId = ctx.getApplicationInfo().icon;
        }
        return iconId;
    }

    /**
     * Arms the alarm that ends the stationary wait. Example: a stop timeout of 5 at 10:00
     * schedules the alarm for 10:05.
     */
    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decodeString(Constants.unpack(""))));
        // cancelStopTimeout clears any earlier alarm and resets stationaryLocation and
        // stopTimeoutStart before they are captured again below.
        cancelStopTimeout();

        Location lastLocation = adapter.getLocationManager().getLastGoodLocation();
        // If there is no last good location, stationaryLocation stays null after the reset above.
        if (lastLocation != null) {
            stationaryLocation = lastLocation;
        }

        BackgroundGeolocation.debugTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);
        // A non-zero stopTimeoutStart marks the timer as running; onActivityRecognitionResult and
        // cancelStopTimeout test it.
        stopTimeoutStart = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stopTimeoutStart);
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        // Fire the stop-timeout intent with AlarmManager.  Don't forget to #cancel if motion detected with same requestCode
        Intent intent  = new Intent(this, LocationService.class);
        intent.setAction(Constants.decodeString(Constants.unpack("")));
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so only the
        // newest stop-timeout alarm target is live.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decodeString(Constants.unpack("")));
        // From KitKat, set() may be delayed and batched, so setExact is used to fire on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancels the alarm only when one is armed. stationaryLocation and stopTimeoutStart are always
     * reset, so a second call cancels nothing.
     */
    private void cancelStopTimeout() {
        if ((stopTimeoutStart > 0) && (stopTimeoutIntent != null)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decodeString(Constants.unpack("")));
            alarmManager.cancel(stopTimeoutIntent);
            TSLog.logger.debug("");
            if (isMoving()) {
                BackgroundGeolocation.debugTone(ToneGenerator.TONE_SUP_PIP);
            }
        }
        stationaryLocation = null;
        stopTimeoutStart = 0;
    }

    /**
     * Built with the same action, component and request code on every call, so cancelHeartbeat can
     * cancel the alarm with a new equal PendingIntent.
     */
    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decodeString(Constants.unpack("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decodeString(Constants.unpack(""))));
        AlarmManager alarmManager = (AlarmManager)(getSystemService(Constants.decodeString(Constants.unpack(""))));
        alarmManager.cancel(getHeartbeatIntent());
    }

    /**
     * Returns when the configured interval is zero or less, whatever the argument. Example: 60
     * fires first at now plus 60 s and then every 60,000 ms; from KitKat, setRepeating is inexact.
     */
    private void startHeartbeat(Integer seconds) {
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        cancelHeartbeat();
        TSLog.logger.info(TSLog.on(Constants.decodeString(Constants.unpack("")) + seconds + Constants.decodeString(Constants.unpack(""))));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager)(getSystemService(Constants.decodeString(Constants.unpack(""))));
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), seconds * 1000, getHeartbeatIntent());
    }

    /**
     * Runs on a background thread. Each of the three settings checks is independent, and several
     * can apply to one event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    @SuppressWarnings("unused")
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(Constants.decodeString(Constants.unpack("")))) {
            boolean foregroundService = Settings.getForegroundService();
            if (foregroundService && !isForeground) {
                startForegroundMode();
            } else if (!foregroundService && isForeground) {
                stopForegroundMode();
            }
        }
        // The heartbeat is only changed while stationary, because changePaceWithTask cancels it
        // when the state becomes moving.
        if (Settings.changed(Constants.decodeString(Constants.unpack(""))) && !Settings.getIsMoving()) {
            Integer heartbeatInterval = Settings.getHeartbeatInterval();
            if (heartbeatInterval > 0) {
                startHeartbeat(heartbeatInterval);
            } else {
                cancelHeartbeat();
            }
        }
        if (Settings.changed(Constants.decodeString(Constants.unpack("")))) {
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (1000 * 60 * stopAfterElapsedMinutes));
            }
        }
    }

    /**
     * Clears the stop-timeout state before changePace(false), so the stationary transition sees no
     * running timer.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(Constants.decodeString(Constants.unpack(""))));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decodeString(Constants.unpack("")));
        alarmManager.cancel(stopTimeoutIntent);
        stopTimeoutIntent = null;
        stopTimeoutStart = 0;
        stationaryLocation = null;
        changePace(false);
    }

    private void stopService() {
        stopSelf();
    }

    private void onTrackingResume() {
    }

    /**
     * An unknown state (null) counts as stationary.
     */
    private boolean isMoving() {
        return (this.isMoving != null) ? this.isMoving : false;
    }

    private void handleResume(Bundle bundle) {
        TSLog.logger.info(TSLog.header(Constants.decodeString(Constants.unpack(""))));
        onTrackingResume();
        adapter.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }
    private void handleStop(Bundle bundle) {
        TSLog.logger.info(TSLog.off(Constants.decodeString(Constants.unpack(""))));
        // The stored state is set to stationary before stopping, so a later start through
        // changePace(Settings.getIsMoving()) begins stationary.
        Settings.setIsMoving(false);
        stopSelf();
    }
    /**
     * Posts a Bundle describing the enabled state on the EventBus, then stops the service when it
     * is disabled.
     */
    private void handleHeadlessEvent(Bundle bundle) {
        // getBoolean returns false when the key is absent, so a bundle without it leads to
        // handleStop.
        Boolean enabled = bundle.getBoolean(Constants.decodeString(Constants.unpack("")));

        Bundle event = new Bundle();
        event.putString(Constants.decodeString(Constants.unpack("")), Constants.decodeString(Constants.unpack("")));
        event.putBoolean(Constants.decodeString(Constants.unpack("")), enabled);
        event.putBoolean(Constants.decodeString(Constants.unpack("")), true);
        EventBus.getDefault().post(event);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(Constants.decodeString(Constants.unpack("")) + bundle));
            handleStop(bundle);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decodeString(Constants.unpack("")) + bundle));
        }
    }

    /**
     * Runs on the posting thread. When every provider is off, nothing is requested; otherwise any
     * outstanding provider-change request is replaced by a new one.
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        if (event.isAnyEnabled()) {
            TSLocationManager locationManager = adapter.getLocationManager();
            if (providerChangeRequest != null) {
                locationManager.cancelRequest(providerChangeRequest);
            }
            providerChangeRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);
            // If the motion state is unknown, force a changePace.
            if (isMoving == null) {
                // Recalculate the current motionState (moving or stationary);
                changePace(Settings.getIsMoving());
            }
        }
    }

    /**
     * Runs on a background thread; changePaceWithTask is synchronized for this reason. The checks
     * run in order: settings validity, deadline, activity lifetime, stop detection, stop-timeout,
     * confidence.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        if (!Settings.isValid()) { return; }

        DetectedActivity detectedActivity = result.getMostProbableActivity();
        String activityName = adapter.getLocationManager().getActivityName(detectedActivity.getType());
        int confidence = detectedActivity.getConfidence();
        TSLog.logger.debug(activityName + Constants.decodeString(Constants.unpack("")) + confidence + Constants.decodeString(Constants.unpack("")));

        // The deadline is compared with the time of the recognition result, not with the current
        // clock.
        if (this.stopAfterDate != null) {
            Date arDate = new Date(result.getTime());
            if (arDate.after(this.stopAfterDate)) {
                TSLog.logger.debug(TSLog.notice(Constants.decodeString(Constants.unpack(""))));
                this.stopAfterDate = null;
                stopService();
                return;
            }
        }
        // Ignore all AR updates after the main Activity has been destroyed, unless stopOnTerminate is false.
        if (!adapter.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopService();
            return;
        }

        // Two types of automatic triggers we respond to:  move to MOVING state or to STOPPED state.
        boolean isMoving = isMoving();
        boolean isTriggerActivity = Settings.getTriggerActivities().contains(detectedActivity.getType());
        boolean isMovingState = (!isMoving && isTriggerActivity);
        boolean isStopState = (isMoving && !isTriggerActivity);
        // tooFrugal is the stop-state condition combined with disabled stop detection, so a moving
        // device never begins a stop here.
        boolean tooFrugal = Settings.getDisableStopDetection() && (isMoving && !isTriggerActivity);

        long stopTimeout = Settings.getStopTimeout(); // De-bounce STATE_STOPPED to delay -> fire event after some period of continuous STATE_STOPPED.

        // The stop state arms the timer only when the timeout is positive and no timer is running.
        // With a stop timeout of 0, the stop state falls through and changes pace directly,
        // subject to confidence.
        if (tooFrugal) {
            // User has disabled stop-detection and is currently moving.
            return;
        }
        else if (isStopState && ((stopTimeout > 0) && (this.stopTimeoutStart == 0)))  {
            TSLog.logger.info(TSLog.notice(Constants.decodeString(Constants.unpack("")) + stopTimeout + Constants.decodeString(Constants.unpack(""))));
            startStopTimeout();
            return;
        }
        // A non-trigger activity while the stop-timeout is running leaves the stop-timeout running.
        if (!isTriggerActivity && (this.stopTimeoutStart > 0)) {
            // Elapsed time in whole minutes, for logging; for example 150,000 ms gives 2.
            long tsStopTimeElapsedMillis = System.currentTimeMillis() - this.stopTimeoutStart;
            long tsStopTimeElapsed = TimeUnit.MILLISECONDS.toMinutes(tsStopTimeElapsedMillis);
            TSLog.logger.debug(TSLog.info(Constants.decodeString(Constants.unpack("")) + stopTimeout + Constants.decodeString(Constants.unpack("")) + tsStopTimeElapsed));
            return;
        }
        // Reaching here means either a trigger activity or no running timer, so a trigger activity
        // such as walking during the stationary wait cancels the timer.
        this.cancelStopTimeout();
        // tooFrugal has already returned above, so only the moving and stop states continue.
        if (!(isMovingState || isStopState || tooFrugal)) {
            return;
        }
        // Example: with a minimum of 80, a result of confidence 75 is ignored and the state is
        // kept.
        if (!(confidence >= Settings.getMinimumActivityRecognitionConfidence())) {
            return;
        }
        changePace(isTriggerActivity);
    }

    /**
     * No task is attached, so no callback is invoked when the position arrives.
     */
    private void changePace(Boolean value) {
        this.changePaceWithTask(value, null);
    }

    /**
     * @param value isMoving {Boolean}
     * @param task a {ChangePaceTask}
     */
    private synchronized void changePaceWithTask(Boolean value, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // The method is synchronized, so background recognition results and ChangePaceTask events
        // cannot run it at the same time.
        if (!tracking || !Settings.isValid()) {
            return;
        }
        TSLog.logger.info(TSLog.notice(Constants.decodeString(Constants.unpack("")) + this.isMoving + Constants.decodeString(Constants.unpack("")) + value));

        TSLocationManager locationManager = adapter.getLocationManager();
        // Cancel existing motion-change and current-position requests
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        if (currentPositionRequest != null) {
            locationManager.cancelRequest(currentPositionRequest);
        }
        // Toggling moving state has a de-bounce rule:  we only ever launch getMotionChangePosition once the state has been toggled.
        if (value == this.isMoving) {
            // Without a state change, only a current-position request is made; its callback
            // forwards the result to the task, if there is one.
            currentPositionRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, new CurrentPositionCallback(task));
        } else {
            // On a real change, updates stop and any stop-timeout is cleared; the heartbeat runs
            // only while stationary.
            locationManager.stopUpdatingLocation();
            cancelStopTimeout();
            if (value) {
                cancelHeartbeat();
            } else {
                startHeartbeat(Settings.getHeartbeatInterval());
            }
            // isMoving is set before the request, so MotionChangeCallback.error can reset it to
            // null once the request has been issued.
            this.isMoving = value;
            Settings.setIsMoving(value);
            motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
        }
    }

    /**
     * Runs on a background thread and uses the task's own moving value, so its callback receives
     * the position result.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        changePaceWithTask(task.isMoving(), task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients communicate through the EventBus instead.
        return null;
    }

    /**
     * Cancels both alarms but keeps the service running and registered on the bus.
     */
    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decodeString(Constants.unpack(""))));
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        if (Settings.isValid()) {
            TSLog.logger.debug(TSLog.header(Constants.decodeString(Constants.unpack(""))));
        }
        if (handler != null) {
            // Drops any queued callbacks before cleanup.
            handler.removeCallbacksAndMessages(null);
        }
        destroyService();

        super.onDestroy();
    }

    /**
     * Unregistering from the bus first stops events from reaching handlers that use the adapter
     * before it is set to null below.
     */
    private void destroyService() {
        instance = null;
        destroyed = true;

        // Unregister eventbus.
        EventBus bus = EventBus.getDefault();
        synchronized (bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }
        adapter.onDestroyService();

        this.cancelStopTimeout();
        this.cancelHeartbeat();

        if (locationProviderReceiver != null) {
            // The receiver exists only if start ran, so the null check covers a service destroyed
            // before Play Services connected.
            this.unregisterReceiver(locationProviderReceiver);
        }
        adapter = null;
    }

    /**
     * Forwards a current-position result to the task's callback; without a task the result is
     * ignored.
     */
    private class CurrentPositionCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public CurrentPositionCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void success(Object location) {
            if (task != null) {
                task.getCallback().success(location);
            }
        }
        @Override
        public void error(Object error) {
            if (task != null) {
                task.getCallback().error(error);
            }
        }
    }

    /**
     * Forwards a motion-change result to the task's callback. On error it also resets the motion
     * state.
     */
    private class MotionChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void success(Object location) {
            if (task != null) {
                task.getCallback().success(location);
            }
        }
        @Override
        public void error(Object error) {
            // Location request failed -- reset the motion state so the next changePace fires a motion-change again.
            BackgroundGeolocationService.this.isMoving = null;
            if (task != null) {
                task.getCallback().error(error);
            }
        }
    }

    /**
     * Reads the LocationManager's provider state into a LocationProviderChangeEvent, logs it and
     * posts it to the bus, where onLocationProviderChange handles it.
     */
    private class LocationProviderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager manager = (LocationManager)context.getSystemService(Constants.decodeString(Constants.unpack("")));
            LocationProviderChangeEvent event = new LocationProviderChangeEvent(manager);
            StringBuffer buf = new StringBuffer()
                    .append(TSLog.header(Constants.decodeString(Constants.unpack("")) + event.isAnyEnabled()))
                    .append(TSLog.boxRow(Constants.decodeString(Constants.unpack("")) + event.getGpsEnabled()))
                    .append(TSLog.boxRow(Constants.decodeString(Constants.unpack("")) + event.getNetworkEnabled()));
            TSLog.logger.info(buf.toString());
            EventBus.getDefault().post(event);
        }
    }
}
