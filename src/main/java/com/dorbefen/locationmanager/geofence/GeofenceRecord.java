/*
 * Holds one circular geofence's settings and converts them between JSON, Play services Geofence
 * objects and back. The JSONObject constructor reads a required id, radius and coordinates plus
 * optional transition flags, loitering delay and extras. toJson writes the same fields back, and
 * buildGeofence turns the flags into a transition bitmask and caches the Geofence it builds. Every
 * JSON key is produced at run time by passing a string through decryptStringSecondary and then
 * decryptString. Each of these lazily builds its own static table array on first call and XORs the
 * characters with a keystream from an AES-style block cipher seeded by a stack frame's class and
 * method names.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable, but buildGeofence snapshots them into a cached Geofence on its
 * first call.
 */
public class GeofenceRecord {
    public String requestId;
    public float radius;
    public double latitude;
    public double longitude;
    /**
     * The three transition flags default to false and are combined into one bitmask only inside
     * buildGeofence.
     */
    public boolean enterTransition = false;
    public boolean exitTransition = false;
    public boolean dwellTransition = false;
    /**
     * Stays 0 unless supplied by the first constructor or read in the JSON constructor when the
     * dwell key is present.
     */
    public int loiteringDelay = 0;
    /** Cached Geofence object */
    private Geofence cachedGeofence;
    public int transitionTypes;
    /**
     * Rebuilt from the three flags each time buildGeofence builds a new Geofence; it is not read
     * again once a Geofence is cached.
     */
    public int pendingFlags;

    /**
     * Stays null when no extras were given, when the text fails to parse, or when the JSON value
     * is not an object.
     */
    public JSONObject extras = null;

    /**
     * The double radius is narrowed to float, so very precise radii lose digits, for example
     * 10.000000001 becomes 10.0f.
     */
    public GeofenceRecord(final String requestId, double radius, double latitude, double longitude, boolean withEnterTransition, boolean withExitTransition, boolean withDwellTransition, int loiteringDelay, String extras) {
        this.requestId = requestId;
        this.radius = (float) radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enterTransition = withEnterTransition;
        this.exitTransition = withExitTransition;
        this.dwellTransition = withDwellTransition;
        this.loiteringDelay = loiteringDelay;
        // A null extras string leaves the field null without logging anything.
        if (extras != null) {
            try {
                this.extras = new JSONObject(extras);
            } catch (JSONException e) {
                // A malformed extras string is only logged; construction still succeeds with
                // extras left null.
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
    }

    /**
     * All reads share one try block, so the first missing or mistyped required key aborts the
     * rest. For example, if the radius key is absent, requestId is set but radius, latitude and
     * longitude stay 0 and the flags stay false.
     */
    public GeofenceRecord(JSONObject data) {
        try {
            requestId = data.getString(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
            radius = (float) data.getDouble(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
            latitude = data.getDouble(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
            longitude = data.getDouble(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
            if (data.has(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")))) {
                enterTransition = data.getBoolean(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
            }
            if (data.has(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")))) {
                exitTransition = data.getBoolean(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
            }
            // The loitering delay is read only inside the dwell branch, so a delay given without
            // the dwell key is ignored.
            if (data.has(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")))) {
                dwellTransition = data.getBoolean(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
                if (data.has(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")))) {
                    loiteringDelay = data.getInt(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
                }
            }
            // Unlike the string constructor, this path never parses text: a string value under the
            // extras key is dropped, and only a nested JSONObject is kept.
            if (data.has(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")))) {
                Object extras = data.get(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")));
                if (extras instanceof JSONObject) {
                    this.extras = (JSONObject) extras;
                }
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * The first call fixes the result: later changes to any field are not reflected until a new
     * record is made.
     */
    public Geofence buildGeofence() {
        if (cachedGeofence != null) {
            return cachedGeofence;
        }
        pendingFlags = 0;
        // The Geofence transition constants are the bits 1, 2 and 4, so enter plus exit gives 3,
        // and all three flags give 7.
        if (enterTransition) pendingFlags |= Geofence.GEOFENCE_TRANSITION_ENTER;
        if (exitTransition) pendingFlags |= Geofence.GEOFENCE_TRANSITION_EXIT;
        if (dwellTransition) pendingFlags |= Geofence.GEOFENCE_TRANSITION_DWELL;
        // The region never expires, so it stays registered until it is removed by its request id.
        cachedGeofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(pendingFlags)
                .setLoiteringDelay(loiteringDelay)
                .build();
        return cachedGeofence;
    }
    /**
     * Keys are built with the same nested helper calls that the JSON constructor reads them with,
     * so output from this method can be fed back into that constructor.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), requestId);
            // Radius is written as the stored float, so a reread value equals the float and not
            // the double first given.
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), radius);
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), latitude);
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), longitude);
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), enterTransition);
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), exitTransition);
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), dwellTransition);
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), loiteringDelay);
            // org.json's put with a null value removes the key, so null extras produce no extras
            // entry.
            json.put(GeofenceRecord.decryptString(GeofenceRecord.decryptStringSecondary("")), extras);
        } catch (JSONException e) {
            // A failed put, such as a non-finite latitude, only prints a trace; the partly filled
            // object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Slots 0 to 6 hold the lookup tables, round keys and initial block words; slot 7 holds a
     * boxed stack-frame index, or null when no frame matched.
     */
    private static Object[] stringTables;

    /**
     * Builds every table in one pass and publishes the array before locateCallerFrame runs,
     * because that method writes slot 7 of the array it finds in stringTables.
     */
    private static final void initCipherTables() {
        int[] sbox = new int[256];
        byte[] inv_sbox = new byte[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] te4 = new int[256];
        int[] rcon = new int[30];

        int temp = 1;

        // Build S-box from the powers of 3
        for (int i = 0; i < 256; i++) {
            // Stores successive powers of 3 in GF(2^8). XORing temp with itself doubled multiplies
            // by 3, and 283 reduces any overflow past bit 7, so 1 becomes 3, then 5.
            sbox[i] = temp;
            temp ^= (temp << 1) ^ ((temp >>> 7) * 283);
        }
        // Zero has no multiplicative inverse, so its entry is set directly to 0x63, the affine
        // constant.
        inv_sbox[0] = 0x63;

        for (int i = 0; i < 255; i++) {
            // Since sbox[i] is 3^i, sbox[255 - i] is its inverse. The shifted XORs on the doubled
            // byte form the AES affine transform, so this table ends up as the AES substitution
            // box.
            int b1 = sbox[255 - i];
            int b2 = b1 | (b1 << 8);
            inv_sbox[sbox[i]] = (byte) ((b2 ^ (b2 >> 4) ^ (b2 >> 5) ^ (b2 >> 6) ^ (b2 >> 7)) ^ 0x63);
        }

        // Build Te tables
        for (int i = 0; i < 256; i++) {
            int b = inv_sbox[i] & 0xFF;
            // Doubling in GF(2^8): b = 0x80 gives 0x100 ^ 283 = 0x1B.
            int m = ((b << 1) ^ (((b >>> 7) * 283))); // Galois Field mult by 2
            // Packs the substituted byte times 3, 1, 1 and 2 into one word, which is one column of
            // the mix step.
            int col = ((b ^ m) << 24) | (b << 16) | (b << 8) | m;
            col &= 0xFFFFFFFF;
            te1[i] = col;
            // Java uses only the low five bits of a shift count, so >>> -8 acts as >>> 24 and the
            // pair forms a rotate left by 8. te3 and te4 likewise rotate by 16 and 24.
            te2[i] = (col << 8) | (col >>> -8);
            te3[i] = (col << 16) | (col >>> -16);
            te4[i] = (col << 24) | (col >>> -24);
        }

        // Build Rcon
        temp = 1;
        // Round constants are powers of 2 in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B and 0x36.
        for (int i = 0; i < 30; i++) {
            rcon[i] = temp;
            temp = (temp << 1) ^ (((temp >>> 7) * 283));
        }

        // Build RoundKeys (key bytes are a placeholder)
        byte[] rawKey = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
        int keySize = 4;
        int rounds = keySize + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];

        for (int i = 0, t = 0; i < 16; i += 4, t++) {
            // For t from 0 to 3 the index expression reduces to t, so four key bytes are loaded
            // little-endian into each of the first four words.
            roundKeys[((t >> 2) * 4 + t) & 3] = (rawKey[i] & 0xFF)
                    | ((rawKey[i + 1] & 0xFF) << 8)
                    | ((rawKey[i + 2] & 0xFF) << 16)
                    | (rawKey[i + 3] << 24);
        }

        // Standard key expansion, where the index expression ((i >> 2) * 4) + (i & 3) equals i.
        // For i = 4, word 3 is rotated, substituted and XORed with rcon[0] = 1, then XORed with
        // word 0.
        for (int i = keySize; i < ((rounds + 1) << 2); i++) {
            temp = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % keySize == 0) {
                // With little-endian words, rotating right by 8 moves the lowest byte to the top,
                // matching the word rotation of the AES schedule.
                temp = substituteWord(inv_sbox, rotateRightWord(temp, 8)) ^ rcon[i / keySize - 1];
            } else if (keySize > 6 && i % keySize == 4) {
                temp = substituteWord(inv_sbox, temp);
            }
            roundKeys[((i >> 2) * 4) + (i & 3)] = roundKeys[((i - keySize) >> 2) * 4 + ((i - keySize) & 3)] ^ temp;
        }

        // Initial block values, mixed with the caller's hash
        int[] ivParam = new int[]{-1108277043, -1560615366, -1783453116, -540438574};

        // Slot 7 is left null here, so if the frame scan finds no match, decryptString returns its
        // input unchanged.
        Object[] tables = new Object[8];
        tables[0] = inv_sbox;
        tables[1] = te1;
        tables[2] = te2;
        tables[3] = te3;
        tables[4] = te4;
        tables[5] = roundKeys;
        tables[6] = ivParam;
        stringTables = tables;
        locateCallerFrame();
    }

    /**
     * Walks the current thread's stack from index 1 and hashes each frame's class name joined with
     * its method name. It stores the first index whose hash equals the constant, and that index is
     * used later on every decryptString call.
     */
    private static final void locateCallerFrame() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int t = 1, length = stackTrace.length; t < length; t++) {
                final StringBuilder callerClassName = new StringBuilder();
                try {
                    callerClassName.append(stackTrace[t].getClassName()).append(stackTrace[t].getMethodName());
                } catch (Exception e) {
                    // This fallback index can still be overwritten by a later matching frame,
                    // because the loop continues.
                    stringTables[7] = 4;
                }

                if (callerClassName.toString().hashCode() == 763858667) {
                    stringTables[7] = t;
                    return;
                }
            }
        } catch (Exception e) {
            // Only a failure to obtain or walk the stack reaches this outer fallback.
            stringTables[7] = 3;
        }
    }

    // Decrypts a string by XOR with an AES-based keystream keyed by the calling frame
    static final String decryptString(final String escaped) {
        // The first call builds the tables. Later calls reuse them, including the stored frame
        // index.
        if (stringTables == null) {
            initCipherTables();
        }

        // With no matching frame found, the text is returned unchanged.
        if (stringTables[7] == null) return escaped;
        // The frame is read at the stored depth on every call, so the keystream depends on which
        // class and method sit at that depth now. The same input decodes differently from a
        // different call path.
        final String callerClassName = Thread.currentThread().getStackTrace()[(int) stringTables[7]].getClassName() + Thread.currentThread().getStackTrace()[(int) stringTables[7]].getMethodName();

        // Each of the four state words is the caller-name hash XORed with one initial block word.
        final int I1 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTables[6])[0];

        final int I2 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTables[6])[1];

        final int I3 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTables[6])[2];

        final int I4 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTables[6])[3];

        int c0 = I1;
        int c1 = I2;
        int c2 = I3;
        int c3 = I4;
        int t0, t1, t2, t3;
        int u0, u1, u2, u3;

        final int roundKeys[] = ((int[]) stringTables[5]);
        final int te1[] = ((int[]) stringTables[1]);
        final int te2[] = ((int[]) stringTables[2]);
        final int te3[] = ((int[]) stringTables[3]);
        final int te4[] = ((int[]) stringTables[4]);
        final byte[] inv_sbox = ((byte[]) stringTables[0]);

        // toCharArray returns a fresh array, so XORing result in place leaves the input string
        // untouched.
        final char[] blocks = escaped.toCharArray();
        char[] result = blocks;

        // Eight 16-bit chars use up one 128-bit block, so the state is re-encrypted at x = 0, 8,
        // 16 and so on. Each new block encrypts the previous output, and a 10-char string uses two
        // blocks.
        for (int x = 0, l = result.length; x < l; x++) {
            if (x % 8 == 0) {
                // Initial round-key addition with words 0 to 3.
                c0 ^= roundKeys[0];
                c1 ^= roundKeys[1];
                c2 ^= roundKeys[2];
                c3 ^= roundKeys[3];

                // Two rounds per iteration
                int r = 4;
                // Each pass does two table rounds and advances r by 8. Passes run at r = 4, 12, 20
                // and 28, covering rounds 1 to 8 with key words 4 to 35.
                while (r < 36) {
                    // Each te lookup combines byte substitution, row shift and column mix for one
                    // byte position, so four lookups and a key XOR give one output column.
                    t0 = te1[c0 & 255] ^ te2[(c1 >> 8) & 255] ^ te3[(c2 >> 16) & 255] ^ te4[c3 >>> 24] ^ roundKeys[r];
                    t1 = te1[c1 & 255] ^ te2[(c2 >> 8) & 255] ^ te3[(c3 >> 16) & 255] ^ te4[c0 >>> 24] ^ roundKeys[r + 1];
                    t2 = te1[c2 & 255] ^ te2[(c3 >> 8) & 255] ^ te3[(c0 >> 16) & 255] ^ te4[c1 >>> 24] ^ roundKeys[r + 2];
                    t3 = te1[c3 & 255] ^ te2[(c0 >> 8) & 255] ^ te3[(c1 >> 16) & 255] ^ te4[c2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    c0 = te1[t0 & 255] ^ te2[(t1 >> 8) & 255] ^ te3[(t2 >> 16) & 255] ^ te4[t3 >>> 24] ^ roundKeys[r];
                    c1 = te1[t1 & 255] ^ te2[(t2 >> 8) & 255] ^ te3[(t3 >> 16) & 255] ^ te4[t0 >>> 24] ^ roundKeys[r + 1];
                    c2 = te1[t2 & 255] ^ te2[(t3 >> 8) & 255] ^ te3[(t0 >> 16) & 255] ^ te4[t1 >>> 24] ^ roundKeys[r + 2];
                    c3 = te1[t3 & 255] ^ te2[(t0 >> 8) & 255] ^ te3[(t1 >> 16) & 255] ^ te4[t2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                }

                // Ninth round, using key words 36 to 39.
                t0 = te1[c0 & 255] ^ te2[(c1 >> 8) & 255] ^ te3[(c2 >> 16) & 255] ^ te4[c3 >>> 24] ^ roundKeys[r];
                t1 = te1[c1 & 255] ^ te2[(c2 >> 8) & 255] ^ te3[(c3 >> 16) & 255] ^ te4[c0 >>> 24] ^ roundKeys[r + 1];
                t2 = te1[c2 & 255] ^ te2[(c3 >> 8) & 255] ^ te3[(c0 >> 16) & 255] ^ te4[c1 >>> 24] ^ roundKeys[r + 2];
                t3 = te1[c3 & 255] ^ te2[(c0 >> 8) & 255] ^ te3[(c1 >> 16) & 255] ^ te4[c2 >>> 24] ^ roundKeys[r + 3];

                // The final round has no column mix, so bytes go through the substitution table
                // alone and are finished with key words 40 to 43. u3 needs no mask because
                // shifting it left by 24 drops its sign bits.
                u0 = inv_sbox[t0 & 255] & 255;
                u1 = inv_sbox[(t1 >> 8) & 255] & 255;
                u2 = inv_sbox[(t2 >> 16) & 255] & 255;
                u3 = inv_sbox[t3 >>> 24];
                c0 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 4];

                u0 = inv_sbox[t1 & 255] & 255;
                u1 = inv_sbox[(t2 >> 8) & 255] & 255;
                u2 = inv_sbox[(t3 >> 16) & 255] & 255;
                u3 = inv_sbox[t0 >>> 24];
                c1 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 5];

                u0 = inv_sbox[t2 & 255] & 255;
                u1 = inv_sbox[(t3 >> 8) & 255] & 255;
                u2 = inv_sbox[(t0 >> 16) & 255] & 255;
                u3 = inv_sbox[t1 >>> 24];
                c2 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 6];

                u0 = inv_sbox[t3 & 255] & 255;
                u1 = inv_sbox[(t0 >> 8) & 255] & 255;
                u2 = inv_sbox[(t1 >> 16) & 255] & 255;
                u3 = inv_sbox[t2 >>> 24];
                c3 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 7];
            }

            // Each word gives two chars, the high 16 bits and then the low 16 bits. The compound
            // XOR narrows to char, discarding the sign bits that >> 16 leaves above bit 15.
            switch (x % 8) {
                case 0:
                    result[x] ^= c0 >> 16;
                    break;
                case 1:
                    result[x] ^= c0;
                    break;
                case 2:
                    result[x] ^= c1 >> 16;
                    break;
                case 3:
                    result[x] ^= c1;
                    break;
                case 4:
                    result[x] ^= c2 >> 16;
                    break;
                case 5:
                    result[x] ^= c2;
                    break;
                case 6:
                    result[x] ^= c3 >> 16;
                    break;
                case 7:
                    result[x] ^= c3;
            }
        }

        // XOR undoes itself, so running the output through again from the same frame gives back
        // the original text.
        return new String(result);
    }
    private static final int rotateRightWord(final int x, final int c) {
        // A negative shift count acts as 32 minus c, so c = 8 rotates right by 8 bits.
        return (x >>> c) | (x << -c);
    }

    private static final int substituteWord(final byte[] s, final int w) {
        // Computed before the lookup so that the fallback value needs no further table access.
        final int fallback = s[14] << 16;
        try {
            // Substitutes each of the four bytes through s. The top byte is not masked after
            // lookup because shifting it left by 24 removes its sign extension.
            return (s[w & 255] & 255) | ((s[(w >> 8) & 255] & 255) << 8) | ((s[(w >> 16) & 255] & 255) << 16) | (s[w >> 24 & 255] << 24);
        } catch (Exception e) {
            try {
                // Reached only if the full lookup throws; this path returns a single shifted table
                // byte.
                return s[w & 127] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }

    }

    /**
     * Same layout as stringTables, but kept separate so decryptStringSecondary builds and uses its
     * own tables, initial block and frame index.
     */
    private static Object[] stringTablesAlt;

    /**
     * Repeats the initCipherTables construction with different initial block words, and
     * rotateRightBits and substituteWordSafe, which compute the same as rotateRightWord and
     * substituteWord. It then publishes the array before locateCallerFrameSecondary writes slot 7.
     */
    private static final void initCipherTablesSecondary() {
        int[] sbox = new int[256];
        byte[] inv_sbox = new byte[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] te4 = new int[256];
        int[] rcon = new int[30];

        int temp = 1;

        // Build S-box from the powers of 3
        for (int i = 0; i < 256; i++) {
            sbox[i] = temp;
            temp ^= (temp << 1) ^ ((temp >>> 7) * 283);
        }
        inv_sbox[0] = 0x63;

        for (int i = 0; i < 255; i++) {
            int b1 = sbox[255 - i];
            int b2 = b1 | (b1 << 8);
            inv_sbox[sbox[i]] = (byte) ((b2 ^ (b2 >> 4) ^ (b2 >> 5) ^ (b2 >> 6) ^ (b2 >> 7)) ^ 0x63);
        }

        // Build Te tables
        for (int i = 0; i < 256; i++) {
            int b = inv_sbox[i] & 0xFF;
            int m = ((b << 1) ^ (((b >>> 7) * 283))); // Galois Field mult by 2
            int col = ((b ^ m) << 24) | (b << 16) | (b << 8) | m;
            col &= 0xFFFFFFFF;
            te1[i] = col;
            te2[i] = (col << 8) | (col >>> -8);
            te3[i] = (col << 16) | (col >>> -16);
            te4[i] = (col << 24) | (col >>> -24);
        }

        // Build Rcon
        temp = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = temp;
            temp = (temp << 1) ^ (((temp >>> 7) * 283));
        }

        // Build RoundKeys (key bytes are a placeholder)
        byte[] rawKey = new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
        int keySize = 4;
        int rounds = keySize + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];

        for (int i = 0, t = 0; i < 16; i += 4, t++) {
            roundKeys[((t >> 2) * 4 + t) & 3] = (rawKey[i] & 0xFF)
                    | ((rawKey[i + 1] & 0xFF) << 8)
                    | ((rawKey[i + 2] & 0xFF) << 16)
                    | (rawKey[i + 3] << 24);
        }

        for (int i = keySize; i < ((rounds + 1) << 2); i++) {
            temp = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % keySize == 0) {
                // For i = 4 this takes word 3, rotates it, substitutes it and XORs it with rcon[0]
                // = 1, as in the primary schedule.
                temp = substituteWordSafe(inv_sbox, rotateRightBits(temp, 8)) ^ rcon[i / keySize - 1];
            } else if (keySize > 6 && i % keySize == 4) {
                temp = substituteWordSafe(inv_sbox, temp);
            }
            roundKeys[((i >> 2) * 4) + (i & 3)] = roundKeys[((i - keySize) >> 2) * 4 + ((i - keySize) & 3)] ^ temp;
        }

        // Initial block values, mixed with the caller's hash
        int[] ivParam = new int[]{826391814, -246792015, -1421857571, 1866188563};

        Object[] tables = new Object[8];
        tables[0] = inv_sbox;
        tables[1] = te1;
        tables[2] = te2;
        tables[3] = te3;
        tables[4] = te4;
        tables[5] = roundKeys;
        tables[6] = ivParam;
        stringTablesAlt = tables;
        // The frame scan runs last, once stringTablesAlt exists to receive slot 7.
        locateCallerFrameSecondary();
    }

    /**
     * The same stack scan as locateCallerFrame, but it matches a different name-hash constant and
     * writes into stringTablesAlt.
     */
    private static final void locateCallerFrameSecondary() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int t = 1, length = stackTrace.length; t < length; t++) {
                final StringBuilder callerClassName = new StringBuilder();
                try {
                    callerClassName.append(stackTrace[t].getClassName()).append(stackTrace[t].getMethodName());
                } catch (Exception e) {
                    stringTablesAlt[7] = 4;
                }

                if (callerClassName.toString().hashCode() == -2005227006) {
                    stringTablesAlt[7] = t;
                    return;
                }
            }
        } catch (Exception e) {
            stringTablesAlt[7] = 3;
        }
    }

    // Decrypts a string by XOR with an AES-based keystream keyed by the calling frame
    static final String decryptStringSecondary(final String escaped) {
        // Independent of decryptString's state. At the call sites its output becomes
        // decryptString's input, so each key passes through both keystreams in turn.
        if (stringTablesAlt == null) {
            initCipherTablesSecondary();
        }

        // A null frame index returns the input unchanged, so the outer decryptString then works on
        // the raw text.
        if (stringTablesAlt[7] == null) return escaped;
        // As in decryptString, the frame at the stored depth is re-read on each call, so the
        // result depends on the current call path.
        final String callerClassName = Thread.currentThread().getStackTrace()[(int) stringTablesAlt[7]].getClassName() + Thread.currentThread().getStackTrace()[(int) stringTablesAlt[7]].getMethodName();

        final int I1 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTablesAlt[6])[0];

        final int I2 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTablesAlt[6])[1];

        final int I3 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTablesAlt[6])[2];

        final int I4 = Integer.valueOf(callerClassName.hashCode()) ^ ((int[]) stringTablesAlt[6])[3];

        int c0 = I1;
        int c1 = I2;
        int c2 = I3;
        int c3 = I4;
        int t0, t1, t2, t3;
        int u0, u1, u2, u3;

        final int roundKeys[] = ((int[]) stringTablesAlt[5]);
        final int te1[] = ((int[]) stringTablesAlt[1]);
        final int te2[] = ((int[]) stringTablesAlt[2]);
        final int te3[] = ((int[]) stringTablesAlt[3]);
        final int te4[] = ((int[]) stringTablesAlt[4]);
        final byte[] inv_sbox = ((byte[]) stringTablesAlt[0]);

        final char[] blocks = escaped.toCharArray();
        char[] result = blocks;

        // Blocks are refreshed every eight chars by re-encrypting the previous state, exactly as
        // in decryptString.
        for (int x = 0, l = result.length; x < l; x++) {
            if (x % 8 == 0) {
                c0 ^= roundKeys[0];
                c1 ^= roundKeys[1];
                c2 ^= roundKeys[2];
                c3 ^= roundKeys[3];

                // Two rounds per iteration
                int r = 4;
                // Rounds 1 to 8 run in four double passes, leaving r at 36 for the ninth round and
                // the final substitution round.
                while (r < 36) {
                    t0 = te1[c0 & 255] ^ te2[(c1 >> 8) & 255] ^ te3[(c2 >> 16) & 255] ^ te4[c3 >>> 24] ^ roundKeys[r];
                    t1 = te1[c1 & 255] ^ te2[(c2 >> 8) & 255] ^ te3[(c3 >> 16) & 255] ^ te4[c0 >>> 24] ^ roundKeys[r + 1];
                    t2 = te1[c2 & 255] ^ te2[(c3 >> 8) & 255] ^ te3[(c0 >> 16) & 255] ^ te4[c1 >>> 24] ^ roundKeys[r + 2];
                    t3 = te1[c3 & 255] ^ te2[(c0 >> 8) & 255] ^ te3[(c1 >> 16) & 255] ^ te4[c2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                    c0 = te1[t0 & 255] ^ te2[(t1 >> 8) & 255] ^ te3[(t2 >> 16) & 255] ^ te4[t3 >>> 24] ^ roundKeys[r];
                    c1 = te1[t1 & 255] ^ te2[(t2 >> 8) & 255] ^ te3[(t3 >> 16) & 255] ^ te4[t0 >>> 24] ^ roundKeys[r + 1];
                    c2 = te1[t2 & 255] ^ te2[(t3 >> 8) & 255] ^ te3[(t0 >> 16) & 255] ^ te4[t1 >>> 24] ^ roundKeys[r + 2];
                    c3 = te1[t3 & 255] ^ te2[(t0 >> 8) & 255] ^ te3[(t1 >> 16) & 255] ^ te4[t2 >>> 24] ^ roundKeys[r + 3];
                    r += 4;
                }

                t0 = te1[c0 & 255] ^ te2[(c1 >> 8) & 255] ^ te3[(c2 >> 16) & 255] ^ te4[c3 >>> 24] ^ roundKeys[r];
                t1 = te1[c1 & 255] ^ te2[(c2 >> 8) & 255] ^ te3[(c3 >> 16) & 255] ^ te4[c0 >>> 24] ^ roundKeys[r + 1];
                t2 = te1[c2 & 255] ^ te2[(c3 >> 8) & 255] ^ te3[(c0 >> 16) & 255] ^ te4[c1 >>> 24] ^ roundKeys[r + 2];
                t3 = te1[c3 & 255] ^ te2[(c0 >> 8) & 255] ^ te3[(c1 >> 16) & 255] ^ te4[c2 >>> 24] ^ roundKeys[r + 3];

                u0 = inv_sbox[t0 & 255] & 255;
                u1 = inv_sbox[(t1 >> 8) & 255] & 255;
                u2 = inv_sbox[(t2 >> 16) & 255] & 255;
                u3 = inv_sbox[t3 >>> 24];
                c0 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 4];

                u0 = inv_sbox[t1 & 255] & 255;
                u1 = inv_sbox[(t2 >> 8) & 255] & 255;
                u2 = inv_sbox[(t3 >> 16) & 255] & 255;
                u3 = inv_sbox[t0 >>> 24];
                c1 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 5];

                u0 = inv_sbox[t2 & 255] & 255;
                u1 = inv_sbox[(t3 >> 8) & 255] & 255;
                u2 = inv_sbox[(t0 >> 16) & 255] & 255;
                u3 = inv_sbox[t1 >>> 24];
                c2 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 6];

                u0 = inv_sbox[t3 & 255] & 255;
                u1 = inv_sbox[(t0 >> 8) & 255] & 255;
                u2 = inv_sbox[(t1 >> 16) & 255] & 255;
                u3 = inv_sbox[t2 >>> 24];
                c3 = u0 ^ (u1 << 8) ^ (u2 << 16) ^ (u3 << 24) ^ roundKeys[r + 7];
            }

            // High half then low half of each state word, two chars per word and eight chars per
            // block.
            switch (x % 8) {
                case 0:
                    result[x] ^= c0 >> 16;
                    break;
                case 1:
                    result[x] ^= c0;
                    break;
                case 2:
                    result[x] ^= c1 >> 16;
                    break;
                case 3:
                    result[x] ^= c1;
                    break;
                case 4:
                    result[x] ^= c2 >> 16;
                    break;
                case 5:
                    result[x] ^= c2;
                    break;
                case 6:
                    result[x] ^= c3 >> 16;
                    break;
                case 7:
                    result[x] ^= c3;
            }
        }

        // Returns a new string built from the XORed copy; the input is left unchanged.
        return new String(result);
    }

    private static final int rotateRightBits(final int x, final int c) {
        // Same computation as rotateRightWord: a negative left shift acts as 32 minus c.
        return (x >>> c) | (x << -c);
    }

    private static final int substituteWordSafe(final byte[] s, final int w) {
        // Same byte substitution and fallbacks as substituteWord, used only by the secondary key
        // schedule.
        final int fallback = s[14] << 16;
        try {
            return (s[w & 255] & 255) | ((s[(w >> 8) & 255] & 255) << 8) | ((s[(w >> 16) & 255] & 255) << 16) | (s[w >> 24 & 255] << 24);
        } catch (Exception e) {
            try {
                return s[w & 127] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }
}
