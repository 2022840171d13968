package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {
    @Test
    public void loggedMessagesAreDumpedUntilCleared() throws Exception {
        // The instance is built before logging; newProcess stopped the appenders left by earlier
        // tests.
        BackgroundGeolocation.getInstance(TestHost.newProcess(), null);

        TSLog.logger.info(TSLog.notice("first message"));
        // The exception's message must appear in the dump along with the log text.
        TSLog.logger.error(TSLog.error("second message"), new IllegalStateException("broken part"));
        String dump = LogDatabase.dumpLog();

        assertTrue(dump.contains("first message"));
        assertTrue(dump.contains("second message"));
        assertTrue(dump.contains("broken part"));

        assertTrue(LogDatabase.clearLogs());
        assertFalse(LogDatabase.dumpLog().contains("first message"));
    }
}
