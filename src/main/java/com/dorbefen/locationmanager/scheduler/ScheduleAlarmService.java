/*
 * Handles an intent that carries a boolean on/off flag: it reloads settings, quits if the
 * scheduler is disabled, otherwise writes the flag as the enabled setting, asks TSScheduleManager
 * to queue the next event from the current time, posts a ScheduleEvent on the default EventBus,
 * and finally starts or stops BackgroundGeolocationService.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a scheduled event and starts or stops BackgroundGeolocationService accordingly.
 */
public class ScheduleAlarmService extends IntentService {
    public static String SERVICE_NAME = TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB(""));

    public ScheduleAlarmService() {
        super(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so such an intent turns tracking off.
        Boolean enable = intent.getBooleanExtra(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")), false);

        // Settings are reloaded first because every getter and setter below works on them.
        Settings.load(this.getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB(""))));
            // Returns before touching settings, so no further event is queued.
            this.stopSelf();
            return;
        }
        TSLog.logger.info(TSLog.header(TSScheduleManager.decryptWithKeyA(TSScheduleManager.decryptWithKeyB("")) + enable));

        // Override current enabled with scheduler's
        Settings.setEnabled(enable);

        TSScheduleManager scheduleManager = TSScheduleManager.getInstance();

        // Schedule the next event.
        scheduleManager.scheduleNext(this.getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        // Subscribers get the same flag just written to settings.
        EventBus.getDefault().post(new ScheduleEvent(enable));

        Intent locationIntent = new Intent(this, BackgroundGeolocationService.class);

        if (enable) {
            // Starts the service only if it is not already running.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(locationIntent);
            }
        } else {
            // Turning off also clears the moving flag.
            Settings.setIsMoving(false);
            stopService(locationIntent);
        }
    }
}
