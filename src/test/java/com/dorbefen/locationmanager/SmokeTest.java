package com.dorbefen.locationmanager;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.Manifest;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.logger.LogDatabase;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.event.*;
import com.dorbefen.locationmanager.location.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    public static class Rec { @Subscribe public void on(Object o) { System.out.println("EVENT " + o.getClass().getSimpleName()); } }
    @Test
    public void flow() throws Exception {
        Application app = TestHost.newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        EventBus.getDefault().register(new Rec());
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(app, null);
        Robolectric.buildService(BackgroundGeolocationService.class, new Intent()).create().startCommand(0, 1);
        System.out.println("next service " + shadowOf(app).getNextStartedService());
        SingleLocationRequest r = bg.getLocationManager().getCurrentPosition(2, new TSCallback() {
            public void success(Object o) { System.out.println("SUCCESS " + o); }
            public void error(Object o) { System.out.println("ERROR " + o); }
        });
        System.out.println("request id " + r.id + " timeout " + Settings.getLocationTimeout());
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45); fix.setLongitude(7); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(app).getNextStartedService();
        System.out.println("sent " + sent);
        if (sent != null) Robolectric.buildIntentService(LocationService.class, sent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        TSLog.logger.info("hello log");
        bg.changePace(true, null);
    }
}
