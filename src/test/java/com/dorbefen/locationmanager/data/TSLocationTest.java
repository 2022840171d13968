package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.TestHost;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSLocationTest {
    @Test
    public void aRecordIsDestroyedAndUnlockedThroughItsStore() throws Exception {
        final List<TSLocation> destroyed = new ArrayList<>();
        final List<TSLocation> unlocked = new ArrayList<>();
        // The store is overridden so the test can see which record TSLocation hands to unlock and
        // destroy.
        SQLiteLocationDAO dao = new SQLiteLocationDAO(TestHost.newProcess()) {
            @Override
            public boolean destroy(TSLocation location) {
                destroyed.add(location);
                return true;
            }

            @Override
            public boolean unlock(TSLocation location) {
                unlocked.add(location);
                return true;
            }
        };
        // The JSON text is parsed when the record is built: json is readable straight away.
        TSLocation location = new TSLocation(dao, 7, "2026-12-12T10:00:00Z", "{\"coords\":{\"latitude\":45}}");

        assertEquals(45, location.json.getJSONObject("coords").getInt("latitude"));
        assertTrue(location.unlock());
        assertTrue(location.destroy());
        assertTrue(location.destroyed);
        assertSame(location, unlocked.get(0));
        assertSame(location, destroyed.get(0));
    }

    @Test
    public void aRowThatIsNotJsonLeavesTheRecordEmpty() {
        // Text that is not JSON must not throw: the record is still built, with no json and no
        // uuid.
        TSLocation location = new TSLocation(null, 8, null, "not json");

        assertNull(location.json);
        assertNull(location.uuid);
    }
}
