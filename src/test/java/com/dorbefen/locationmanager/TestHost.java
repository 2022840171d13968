package com.dorbefen.locationmanager;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static state between tests while it gives each test a new Application: this
 * clears the singletons that hold on to the old one, as a new app process would start.
 */
final class TestHost {
    static Application newProcess() throws Exception {
        set(Settings.class, "loaded", false);
        set(Settings.class, "digestChecked", false);
        set(Settings.class, "signatureValid", false);
        set(BackgroundGeolocation.class, "instance", null);
        set(BackgroundGeolocation.class, "locationDAO", null);
        set(LocationDatabaseHelper.class, "instance", null);
        set(HttpService.class, "mInstance", null);
        set(TSScheduleManager.class, "instance", null);
        set(EventBus.class, "defaultInstance", null);
        ((ch.qos.logback.classic.Logger) TSLog.logger).detachAndStopAllAppenders();
        set(TSLog.class, "databaseFile", null);
        return RuntimeEnvironment.getApplication();
    }

    /** Stands past the licence check, which no key here can pass: the test sets its outcome itself. */
    static void passLicenceCheck() throws Exception {
        set(Settings.class, "digestChecked", true);
        set(Settings.class, "signatureValid", true);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
