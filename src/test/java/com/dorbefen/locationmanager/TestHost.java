package com.dorbefen.locationmanager;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static state between tests while it gives each test a new Application: this
 * clears the singletons that hold on to the old one, as a new app process would start.
 */
public final class TestHost {
    /**
     * Call first in every test, before anything asks for an instance: a singleton left set would
     * keep the previous test's Application and database. Clearing the default EventBus also drops
     * every Recorder registered by earlier tests.
     */
    public static Application newProcess() throws Exception {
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
        // The current test's Application, which the singletons will be rebuilt from.
        return RuntimeEnvironment.getApplication();
    }

    /** Stands past the licence check, which no key here can pass: the test sets its outcome itself. */
    public static void passLicenceCheck() throws Exception {
        set(Settings.class, "digestChecked", true);
        set(Settings.class, "signatureValid", true);
    }

    /**
     * Writes a static field, private or not. Only fields declared on exactly this class are found,
     * not inherited ones; a wrong name throws NoSuchFieldException.
     */
    public static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks only at fields declared on target's runtime class, so a field inherited by a subclass,
     * anonymous ones included, is not found.
     */
    public static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A setting's name, read from the settings table: whatever the hidden names decode to. */
    public static String settingName(int index) throws Exception {
        // The index follows the order of Settings.all(); one out of range throws.
        Object setting = Settings.all().get(index);
        // getField finds only public fields, inherited ones included; setAccessible lets it be
        // read even when the declaring class is not public.
        Field field = setting.getClass().getField("name");
        field.setAccessible(true);
        return (String) field.get(setting);
    }

    /**
     * Same lookup rule as setField: declared on the runtime class only.
     */
    public static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Records every event posted on the default EventBus. */
    public static class Recorder {
        /**
         * Guarded by its own monitor, because EventBus delivers on the posting thread, which need
         * not be the test's.
         */
        public final List<Object> events = new ArrayList<>();

        /**
         * Taking Object receives every event, since EventBus matches a subscriber against the
         * event's whole class hierarchy by default.
         */
        @Subscribe
        public void onEvent(Object event) {
            synchronized (events) {
                events.add(event);
            }
        }

        /**
         * Returns a copy, in posting order, of the events that are instances of type, subclasses
         * included; later posts do not change it.
         */
        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event)) {
                        found.add(type.cast(event));
                    }
                }
            }
            return found;
        }
    }

    /**
     * Registers on the default bus, so call after newProcess, which discards that bus and every
     * recorder on it.
     */
    public static Recorder record() {
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        return recorder;
    }
}
