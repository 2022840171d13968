package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;

import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.LocationErrorEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    private Application app;
    private TSLocationManager manager;
    private TestHost.Recorder recorder;
    private final List<Object> successes = new ArrayList<>();
    private final List<Object> errors = new ArrayList<>();
    private final TSCallback callback = new TSCallback() {
        public void success(Object location) { successes.add(location); }
        public void error(Object error) { errors.add(error); }
    };

    /**
     * Permissions are granted before the manager is built. The Recorder is registered after
     * newProcess, which discards the old default EventBus.
     */
    @Before
    public void setUp() throws Exception {
        app = TestHost.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = BackgroundGeolocation.getInstance(app, null).getLocationManager();
        recorder = TestHost.record();
    }

    private static Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45);
        location.setLongitude(7);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Advances the main looper one second past the configured timeout, read as seconds, so a
     * pending request's timeout has surely run.
     */
    private void timeOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Settings.getLocationTimeout() + 1));
    }

    @Test
    public void anAccurateFixForTheRequestEndsItWithSuccess() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);
        Location location = fix(5f);

        // What LocationService posts for a fix sent to this request's PendingIntent.
        EventBus.getDefault().post(new SingleLocationResult(request.id, location));

        assertEquals(1, successes.size());
        assertSame(location, successes.get(0));
        assertSame(location, manager.getLastGoodLocation());
        // Running past the timeout shows that a request already ended by success reports no error
        // later.
        timeOut();
        assertEquals(0, errors.size());
    }

    @Test
    public void aResultForAnotherRequestIsIgnored() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);

        // request.id + 1 matches no live request, so the fix reaches neither the callback nor the
        // last good location.
        EventBus.getDefault().post(new SingleLocationResult(request.id + 1, fix(5f)));

        assertEquals(0, successes.size());
        assertNull(manager.getLastGoodLocation());
    }

    @Test
    public void timeoutWithoutAFixIsAnError() {
        manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);

        timeOut();

        // With no fix at all, the timeout reaches the callback as LOCATION_TIMEOUT_ERROR and is
        // also posted as one LocationErrorEvent.
        assertEquals(1, errors.size());
        assertEquals(TSLocationManager.LOCATION_TIMEOUT_ERROR, errors.get(0));
        assertEquals(1, recorder.of(LocationErrorEvent.class).size());
        assertEquals(0, successes.size());
    }

    @Test
    public void timeoutAfterPoorFixesDeliversTheMostAccurate() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);
        // Neither 900 nor 300 is accurate enough to end the request. At the timeout, the best one
        // so far, 300, is delivered instead of an error.
        Location poor = fix(900f);
        Location better = fix(300f);
        EventBus.getDefault().post(new SingleLocationResult(request.id, poor));
        EventBus.getDefault().post(new SingleLocationResult(request.id, better));
        assertEquals(0, successes.size());

        timeOut();

        assertEquals(1, successes.size());
        assertSame(better, successes.get(0));
        assertEquals(0, errors.size());
    }

    @Test
    public void aCancelledRequestNeitherEndsNorReceivesFixes() {
        SingleLocationRequest request = manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);

        // Once cancelled, no fix, whether from the platform or posted, reaches the callback; no
        // service is started, and the timeout reports nothing.
        manager.cancelRequest(request);
        LocationManager platform = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(fix(5f));
        EventBus.getDefault().post(new SingleLocationResult(request.id, fix(5f)));
        timeOut();

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, successes.size());
        assertEquals(0, errors.size());
    }

    @Test
    public void aMotionChangeToMovingIsPostedAndStartsContinuousUpdates() {
        // With the moving flag set, the motion change reports moving = true.
        Settings.setIsMoving(true);
        SingleLocationRequest request = manager.getMotionChangePosition(callback);
        // Posts as many fixes as the request will take, so it ends however many samples it wants
        // before succeeding.
        for (int i = 0; i < request.maxAttempts; i++) {
            EventBus.getDefault().post(new SingleLocationResult(request.id, fix(5f)));
        }

        assertEquals(1, recorder.of(MotionChangeEvent.class).size());
        assertEquals(Boolean.TRUE, recorder.of(MotionChangeEvent.class).get(0).moving);
        assertEquals(1, successes.size());
        // Once moving, continuous updates are on: a platform fix goes to LocationService as an
        // EVENT_LOCATION intent carrying a LocationResult.
        LocationManager platform = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(fix(5f));
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.EVENT_LOCATION, update.getAction());
        assertTrue(LocationResult.hasResult(update));

        // After stopUpdatingLocation, a platform fix starts no service.
        manager.stopUpdatingLocation();
        shadowOf(platform).simulateLocation(fix(5f));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRequestWithoutLocationPermissionIsReported() {
        // Revokes what setUp granted. The request must post a SecurityExceptionEvent naming its
        // action, not throw.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, callback);

        assertEquals(1, recorder.of(SecurityExceptionEvent.class).size());
        assertEquals(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, recorder.of(SecurityExceptionEvent.class).get(0).action);
    }
}
