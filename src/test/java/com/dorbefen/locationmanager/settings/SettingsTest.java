package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = TestHost.newProcess();
        // A named preferences file; reload reads the same one, so what was saved is what comes
        // back.
        prefs = app.getSharedPreferences("settings-test", Context.MODE_PRIVATE);
        Settings.load(prefs);
    }

    /**
     * Resets only the loaded flag, then loads the same preferences again, as a new process would.
     */
    private void reload() throws Exception {
        TestHost.set(Settings.class, "loaded", false);
        Settings.load(prefs);
    }

    /**
     * Names are taken by index from the settings table, so the tests follow whatever it holds.
     */
    private static String nameOf(int index) throws Exception {
        return TestHost.settingName(index);
    }

    @Test
    public void configuredStateIsLoadedAgainByANewProcess() throws Exception {
        // The state is compared as JSON text, so the reload must give back the same keys in the
        // same order.
        Settings.configure(new JSONObject().put(nameOf(1), 50).put(nameOf(8), 0));
        String state = Settings.getState().toString();

        reload();

        assertTrue(Settings.isLoaded());
        assertEquals(state, Settings.getState().toString());
    }

    @Test
    public void updateRecordsTheChangeAndTellsTheService() throws Exception {
        TestHost.Recorder recorder = TestHost.record();

        // update marks the name as changed and posts one ConfigChangeEvent; commit clears the
        // mark.
        Settings.update(new JSONObject().put(nameOf(1), 50));

        assertTrue(Settings.changed(nameOf(1)));
        assertEquals(1, recorder.of(ConfigChangeEvent.class).size());
        Settings.commit();
        assertFalse(Settings.changed(nameOf(1)));
    }

    // These getters read the preferences, not the in-memory values, so what they return is what a
    // new process would read.
    @Test
    public void persistedValuesAreReadFromThePreferences() throws Exception {
        Settings.setEnabled(true);
        assertTrue(Settings.getEnabled());
        Settings.setSchedulerEnabled(true);
        assertTrue(Settings.getSchedulerEnabled());
        Settings.setTrackingMode("geofence-mode");
        assertEquals("geofence-mode", Settings.getTrackingMode());
        JSONArray geofences = new JSONArray().put(new JSONObject().put("radius", 200));
        Settings.setGeofences(geofences);
        assertEquals(geofences.toString(), Settings.getGeofences().toString());
        Settings.setOdometer(1234.5f);
        assertEquals(1234.5f, Settings.getOdometer(), 0f);
    }

    @Test
    public void distanceFilterStretchesWithSpeedWithinBounds() {
        Settings.setDistanceFilter(10f);

        // Zero or negative speed leaves the filter as set.
        assertEquals(10f, Settings.calculateDistanceFilter(0f), 0f);
        assertEquals(10f, Settings.calculateDistanceFilter(-3f), 0f);
        // Below 5 m/s the factor stays at its floor of 1.
        assertEquals(10f, Settings.calculateDistanceFilter(2.7f), 0f);
        // 20.9 m/s floors to 20, plus 0.5: 20.5 / 5 = 4.1 times the filter.
        assertEquals(41f, Settings.calculateDistanceFilter(20.9f), 0.001f);
        // 5000 m/s gives 5000.5 / 5 × 10 ≈ 10001, which is capped at 1000.
        assertEquals(1000f, Settings.calculateDistanceFilter(5000f), 0f);
    }

    @Test
    public void desiredAccuracyTranslatesToPriorities() {
        // Maps to LocationRequest priorities: 0 or less gives 100, 10 gives 102, 100 gives 104,
        // and 1000 or more gives 105. A value between steps, such as 55, gives 102.
        assertEquals(100, (int) Settings.translateDesiredAccuracy(-1));
        assertEquals(100, (int) Settings.translateDesiredAccuracy(0));
        assertEquals(102, (int) Settings.translateDesiredAccuracy(10));
        assertEquals(104, (int) Settings.translateDesiredAccuracy(100));
        assertEquals(105, (int) Settings.translateDesiredAccuracy(1000));
        assertEquals(105, (int) Settings.translateDesiredAccuracy(3000));
        assertEquals(102, (int) Settings.translateDesiredAccuracy(55));
    }

    @Test
    public void licenceCheckRefusesAnAppWithNoKeyAndSaysSo() {
        TestHost.Recorder recorder = TestHost.record();

        // Runs the licence check. With no key it returns false, leaves isValid false, and posts
        // one SettingsFailureEvent carrying the app's package name.
        assertFalse(Settings.activityIsLoaded(app));

        assertFalse(Settings.isValid());
        assertEquals(1, recorder.of(SettingsFailureEvent.class).size());
        assertEquals(app.getPackageName(), recorder.of(SettingsFailureEvent.class).get(0).packageName);
    }
}
