package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.logger.LogDatabase;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test gets a fresh process from TestHost and records bus events from setUp on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    private TestHost.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        app = TestHost.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        recorder = TestHost.record();
    }

    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * One call must load settings and connect, post exactly one connected event, and return the
     * same instance on a later call with another intent.
     */
    @Test
    public void startingTheLibraryLoadsSettingsAndConnects() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);

        assertTrue(Settings.isLoaded());
        assertTrue(bgGeo.getGoogleApiClient().isConnected());
        assertEquals(1, recorder.of(GooglePlayServicesConnectedEvent.class).size());
        assertSame(bgGeo, BackgroundGeolocation.getInstance(app, new Intent()));
    }

    /**
     * Without a licence the service must post one SettingsFailureEvent, stop itself and leave the
     * bus.
     */
    @Test
    public void trackingServiceStopsItselfWhenTheLicenceIsRefused() {
        ServiceController<BackgroundGeolocationService> controller = Robolectric.buildService(BackgroundGeolocationService.class, new Intent());

        controller.create().startCommand(0, 1);

        assertEquals(1, recorder.of(SettingsFailureEvent.class).size());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(EventBus.getDefault().isRegistered(controller.get()));
    }

    /**
     * The package name and the boot action must each appear as a whole log line.
     */
    @Test
    public void bootIsLogged() {
        BackgroundGeolocation.getInstance(app, null);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<String> lines = Arrays.asList(LogDatabase.dumpLog().split("\n"));
        assertTrue(lines.contains(app.getPackageName()));
        assertTrue(lines.contains(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * The six types must be posted in order, and TILTING and UNKNOWN dropped. An intent with no
     * result must post nothing.
     */
    @Test
    public void activityRecognitionPostsMovingAndStillResultsOnly() {
        int[] posted = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.RUNNING, DetectedActivity.WALKING, DetectedActivity.STILL};
        int[] dropped = {DetectedActivity.TILTING, DetectedActivity.UNKNOWN};
        for (int type : posted) {
            sendActivity(type);
        }
        for (int type : dropped) {
            sendActivity(type);
        }
        Robolectric.buildIntentService(ActivityRecognitionService.class, new Intent()).create().handleIntent();

        assertEquals(posted.length, recorder.of(ActivityRecognitionResult.class).size());
        for (int i = 0; i < posted.length; i++) {
            assertEquals(posted[i], recorder.of(ActivityRecognitionResult.class).get(i).getMostProbableActivity().getType());
        }
    }

    private void sendActivity(int type) {
        Intent intent = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                new ActivityRecognitionResult(new DetectedActivity(type, 90), System.currentTimeMillis()));
        Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent();
    }

    /**
     * The fix must reach LocationService as a started service and come out as one
     * SingleLocationResult, with its latitude kept and an extra holding a lowercase UUID.
     */
    @Test
    public void aFixReachesLocationServiceAndIsPostedWithItsExtras() {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);
        bgGeo.getLocationManager().getCurrentPosition(2);
        LocationManager platform = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(platform).simulateLocation(fix(45.1, 7.6, 5f));
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LocationService.class, sent).create().handleIntent();

        assertEquals(LocationService.class.getName(), sent.getComponent().getClassName());
        assertEquals(1, recorder.of(SingleLocationResult.class).size());
        Location location = recorder.of(SingleLocationResult.class).get(0).location;
        assertEquals(45.1, location.getLatitude(), 0);
        Bundle extras = location.getExtras();
        boolean hasUuid = false;
        for (String key : extras.keySet()) {
            hasUuid |= String.valueOf(extras.get(key)).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
        }
        assertTrue(hasUuid);
    }

    /**
     * Going stationary while tracking must set isMoving to false at once and open a motion-change
     * request. With no fix, the timeout gives the callback error 408 and clears isMoving.
     */
    @Test
    public void stationaryChangePaceAsksForAMotionChangeAndResetsOnTimeout() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);
        // Heartbeat off (setting 8 is heartbeatInterval).
        Settings.update(new JSONObject().put(TestHost.settingName(8), 0));
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class).create().get();
        // Stands past the licence check, as a licensed app would be, and past its start.
        TestHost.passLicenceCheck();
        TestHost.setField(service, "adapter", bgGeo);
        TestHost.setField(service, "tracking", true);
        EventBus.getDefault().register(service);
        final Object[] outcome = new Object[1];

        bgGeo.changePace(false, new com.dorbefen.locationmanager.adapter.TSCallback() {
            public void success(Object location) { outcome[0] = location; }
            public void error(Object error) { outcome[0] = "error " + error; }
        });
        // The service takes the task on an EventBus background thread.
        for (int i = 0; i < 250 && TestHost.get(service, "motionChangeRequest") == null; i++) {
            Thread.sleep(20);
        }

        assertEquals(Boolean.FALSE, TestHost.get(service, "isMoving"));
        assertFalse(Settings.getIsMoving());
        assertNotNull(TestHost.get(service, "motionChangeRequest"));
        // No fix has arrived, so the callback has not fired yet.
        assertNull(outcome[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings.getLocationTimeout() + 1));

        assertEquals("error 408", outcome[0]);
        assertNull(TestHost.get(service, "isMoving"));
    }

    /**
     * With GPS and network both off, no provider counts as enabled and the first key of toJson
     * reads false.
     */
    @Test
    public void providerChangeEventReportsNoProviderWhenAllAreOff() throws Exception {
        LocationManager platform = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(platform).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        LocationProviderChangeEvent event = new LocationProviderChangeEvent(platform);

        assertFalse(event.isAnyEnabled());
        assertFalse(event.toJson().optBoolean(event.toJson().keys().next(), true));
    }

    /**
     * onDestroyService must remove the activity updates that requestActivityUpdates registered.
     */
    @Test
    public void destroyingTheServiceStopsActivityUpdates() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);
        bgGeo.requestActivityUpdates();
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.callbackIntent);

        bgGeo.onDestroyService();

        assertNull(ActivityRecognition.ActivityRecognitionApi.callbackIntent);
    }
}
