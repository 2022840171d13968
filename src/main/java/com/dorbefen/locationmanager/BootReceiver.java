/*
 * Handles system broadcasts by logging a boxed header with the package name and the received
 * action. Two specific actions, matched case-insensitively, both restart location tracking through
 * handleBoot. handleBoot follows the persisted Settings flags in a fixed order of precedence.
 * Every other action is only logged.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(Constants.decodeString(Constants.unpack("")) + context.getPackageName()));
        msg.append(TSLog.boxRow(action));
        TSLog.logger.info(msg.toString());

        // Both matched actions take the same path, so either broadcast triggers the same restart
        // logic.
        if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(Constants.decodeString(Constants.unpack("")))) {
            handleBoot(context, intent);
        }
    }
    private void handleBoot(Context context, Intent intent)
    {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // Precedence: stopOnTerminate wins over everything, then startOnBoot applies, and within
        // that the scheduler is preferred over plain tracking. For example, if stopOnTerminate and
        // startOnBoot are both true, only the warning is logged.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.decodeString(Constants.unpack("")));
        } else if (Settings.getStartOnBoot()) {
            if (Settings.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            } else if (Settings.getEnabled()) {
                // Reached only when startOnBoot is set, the scheduler is disabled and tracking was
                // last enabled.
                bgGeo.startOnBoot();
            }
        }
    }

    /**
     * Obtains the shared instance and writes a debug line; it does nothing with the intent beyond
     * passing it to getInstance.
     */
    private void logIntent(Context context, Intent intent)
    {
        BackgroundGeolocation.getInstance(context, intent);
        TSLog.logger.debug(Constants.decodeString(Constants.unpack("")));
    }
}
