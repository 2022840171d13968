package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.logger.LogDatabase;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host app, which Robolectric stands in for: it starts the library as an app does and
 * prints what comes back at each step. It does not pass the licence check. Run it with
 * {@code mvn -B test -Dtest=HostAppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * Prints rather than asserts, so it fails only if a step throws.
     */
    @Test
    public void hostTheLibrary() throws Exception {
        Application app = TestHost.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestHost.Recorder events = TestHost.record();

        // The first call loads settings, registers the location manager and connects.
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);
        print("getInstance", "settings loaded " + Settings.isLoaded() + ", Play services connected " + bgGeo.getGoogleApiClient().isConnected());

        // The setting's name comes from TestHost by index; its value is set to 50.
        Settings.configure(new JSONObject().put(TestHost.settingName(1), 50));
        print("configure", Settings.getState());

        ServiceController<BackgroundGeolocationService> service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent());
        // Without a licence the service stops itself, and the print shows it.
        service.create().startCommand(0, 1);
        print("start service", "licence valid " + Settings.isValid() + ", service stopped itself " + shadowOf(service.get()).isStoppedBySelf());

        // The callback prints either the location or the timeout error.
        bgGeo.getLocationManager().getCurrentPosition(2, new TSCallback() {
            public void success(Object location) { print("current position", "success " + location); }
            public void error(Object error) { print("current position", "error " + error); }
        });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0703);
        fix.setLongitude(7.6869);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Delivers the simulated fix, which starts a service whose intent is read back next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent locationIntent = shadowOf(app).getNextStartedService();
        print("GPS fix", "sent to " + locationIntent);
        // Robolectric only records the start, so LocationService is run by hand.
        Robolectric.buildIntentService(LocationService.class, locationIntent).create().handleIntent();
        // One second past the location timeout lets any pending timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings.getLocationTimeout() + 1));

        Intent activity = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 92), System.currentTimeMillis()));
        // Walking at confidence 92.
        Robolectric.buildIntentService(ActivityRecognitionService.class, activity).create().handleIntent();

        TSLog.logger.info(TSLog.notice("hello from the host app"));
        // Every event posted since record(), in order.
        for (Object event : events.events) {
            print("event", event.getClass().getSimpleName());
        }
        print("log", LogDatabase.dumpLog());
    }

    private static void print(String step, Object result) {
        System.out.println("[HostAppExample] " + step + ": " + result);
    }
}
