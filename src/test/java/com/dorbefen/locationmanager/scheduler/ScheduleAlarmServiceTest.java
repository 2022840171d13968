package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    @Test
    public void anAlarmWithTheSchedulerOffStartsNothing() throws Exception {
        Application app = TestHost.newProcess();
        // Loaded explicitly, so the scheduler flag is written to this process's settings before
        // the service runs.
        Settings.load(app);
        Settings.setSchedulerEnabled(false);
        TestHost.Recorder recorder = TestHost.record();
        Intent alarm = new Intent(app, ScheduleAlarmService.class);
        IntentServiceController<ScheduleAlarmService> controller = Robolectric.buildIntentService(ScheduleAlarmService.class, alarm);

        // create, then handleIntent runs the service's work synchronously on the test thread.
        controller.create().handleIntent();

        // With the scheduler off, the service stops itself, posts no ScheduleEvent and starts no
        // other service.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, recorder.of(ScheduleEvent.class).size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
