package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceManagerTest {
    @Test
    public void startMonitoringRegistersEachStoredGeofence() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(TestHost.newProcess(), null);
        GeofenceRecord home = new GeofenceRecord("home", 150, 45.07, 7.68, true, true, false, 0, null);
        GeofenceRecord work = new GeofenceRecord("work", 200, 45.06, 7.66, true, false, true, 30000, "{\"floor\":3}");
        // Geofences are read from Settings, so they are stored before startMonitoring.
        Settings.setGeofences(new JSONArray().put(home.toJson()).put(work.toJson()));
        // The fake GeofencingApi list is not reset by newProcess, so counts are taken relative to
        // what earlier tests left.
        int before = LocationServices.GeofencingApi.geofences.size();

        bgGeo.getGeofenceManager().startMonitoring();

        assertEquals(before + 2, LocationServices.GeofencingApi.geofences.size());
        assertNotNull(LocationServices.GeofencingApi.pendingIntent);
    }

    @Test
    public void noStoredGeofenceRegistersNothing() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(TestHost.newProcess(), null);
        Settings.setGeofences(new JSONArray());
        int before = LocationServices.GeofencingApi.geofences.size();

        bgGeo.getGeofenceManager().startMonitoring();

        // With an empty stored array, startMonitoring adds nothing.
        assertEquals(before, LocationServices.GeofencingApi.geofences.size());
    }

    @Test
    public void transitionFlagsAreCombinedAndTheGeofenceIsBuiltOnce() {
        // Entry and dwell on, exit off: the flags combine as ENTER (1) | DWELL (4) = 5.
        GeofenceRecord record = new GeofenceRecord("work", 200, 45.06, 7.66, true, false, true, 30000, null);

        Geofence geofence = record.buildGeofence();

        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL, record.pendingFlags);
        // The Geofence is cached on the record: a second call returns the same object.
        assertSame(geofence, record.buildGeofence());
    }
}
