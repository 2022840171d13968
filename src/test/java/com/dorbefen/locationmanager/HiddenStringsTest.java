package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

// The decoders keep their strings hidden: whatever each returns, it returns without throwing and
// keeps the length of what it was given.
public class HiddenStringsTest {
    /**
     * Each pair names a class under com.dorbefen.locationmanager and a static method taking one
     * String. A missing one fails through a reflection exception.
     */
    private static final String[][] DECODERS = {
        {"Constants", "decodeString"}, {"Constants", "unpack"},
        {"event.LocationErrorEvent", "decryptString"},
        {"geofence.GeofenceRecord", "decryptString"}, {"geofence.GeofenceRecord", "decryptStringSecondary"},
        {"http.HttpResponse", "getHeaders"}, {"http.HttpResponse", "_access$000"},
        {"location.SingleLocationResult", "run"},
        {"logger.StringCipher", "decrypt"},
        {"scheduler.TSScheduleManager", "decryptWithKeyA"}, {"scheduler.TSScheduleManager", "decryptWithKeyB"},
        {"settings.Setting", "isValid"}, {"settings.Setting", "getHeaders"},
        {"data.TSLocation", "clear"}, {"data.TSLocation", "destroyAll"},
    };

    @Test
    public void everyDecoderReturnsAStringOfItsArgumentsLength() throws Exception {
        for (String[] decoder : DECODERS) {
            Method method = Class.forName("com.dorbefen.locationmanager." + decoder[0]).getDeclaredMethod(decoder[1], String.class);
            // Lets the test call methods that aren't public.
            method.setAccessible(true);
            // Checks only that empty input gives an empty result and that an 11-character input
            // gives 11 characters; contents are never compared.
            assertEquals(decoder[0] + "." + decoder[1], "", method.invoke(null, ""));
            assertEquals(decoder[0] + "." + decoder[1], 11, ((String) method.invoke(null, "hidden text")).length());
        }
    }
}
