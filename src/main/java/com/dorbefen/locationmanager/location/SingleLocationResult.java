package com.dorbefen.locationmanager.location;

import android.location.Location;

public class SingleLocationResult {
    public int requestId;
    public Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    private static final int KEY_SIZE = 16; // Key size in bytes
    private static final int NUM_ROUNDS = 10; // Number of rounds for AES-128

    // Key bytes (placeholder)
    private static final byte[] key = new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    private static final int[] iv = new int[] {-822440348, -2012879221, -1384602314, 1597559769};

    /**
     * Index 7 stays null until resolveCallerIndex sets it. All entries are built once, on the
     * first run call, and reused by later calls.
     */
    private static Object[] tables; // [sbox, t1, t2, t3, t4, round keys, iv, caller frame index]

    private static final void buildTables() {
        int[] powTable = new int[256];
        byte[] sbox = new byte[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] t4 = new int[256];

        // Generate powTable first
        int tmp = 1;
        for (int i = 0; i < 256; i++) {
            powTable[i] = tmp;
            // Multiplies by 3 in GF(2^8) modulo 0x11B, giving 1, 3, 5, 15, and so on. This walks
            // all 255 nonzero bytes, and powTable[255] wraps back to 1.
            tmp = powTable[i] ^ (powTable[i] << 1) ^ (((powTable[i] >>> 7) & 0xFF) * 0x011B);
        }
        // Zero has no inverse and never appears in powTable, so its entry is set directly.
        sbox[0] = 0x63;

        // Generate sbox using powTable
        for (int i = 0; i < 255; ++i) {
            int r, q;
            // powTable[255 - i] is the inverse of powTable[i], because 3^(255-i) * 3^i = 3^255 =
            // 1.
            q = 0xFF & powTable[255 - i];
            // Doubling the byte into bits 8-15 makes the right shifts act as rotations of the low
            // byte for the affine step.
            r = (q | (q << 8));
            r ^= (r >> 4) ^ (r >> 5) ^ (r >> 6) ^ (r >> 7);
            sbox[powTable[i]] = (byte) ((r & 0xFF) ^ 0x63);
        }

        // Generate T1-T4 tables
        for (int i = 0; i < 256; ++i) {
            int x = sbox[i] & 0xFF;
            int x2 = ((x << 1) ^ (((x >>> 7) & 0xFF) * 0x011B));
            // Low to high bytes are 2x, x, x, 3x. t2 to t4 are the same word rotated by 8 more
            // bits each; >>> -8 equals >>> 24 because only the low 5 bits of a shift count are
            // used.
            t1[i] = (x2 ^ x) << 24 | (x << 16) | (x << 8) | x2;
            t2[i] = t1[i] << 8 | t1[i] >>> -8;
            t3[i] = t2[i] << 8 | t2[i] >>> -8;
            t4[i] = t3[i] << 8 | t3[i] >>> -8;
        }

        // Load the key words
        final int[] keys = new int[4 * (NUM_ROUNDS + 1)];

        int i = 0;
        int r;
        byte[] keyt = key;

        // Packs four key bytes per word, little-endian, so the key length must be a multiple of 4.
        for (int m = 0; m < keyt.length; ) {
            keys[i++] = ((int) keyt[m++] & 0xFF) |
                    (((int) keyt[m++] & 0xFF) << 8) |
                    (((int) keyt[m++] & 0xFF) << 16) |
                    (((int) keyt[m++] & 0xFF) << 24);
        }

        final int rconv[] = new int[30];
        int rc = 1;
        for (int j = 0; j < 30; j++) {
            rconv[j] = rc;
            // Doubles in GF(2^8) (283 is 0x11B): 1, 2, 4, ..., 0x80, 0x1B.
            rc = rc << 1 ^ (rc >>> 7) * 283;
        }

        // Generate the round keys
        for (int e = KEY_SIZE / 4, nk = KEY_SIZE / 4; e < (NUM_ROUNDS + 1) * 4; ++e) {
            r = keys[e - 1];
            if (e % nk == 0) {
                // Rotating a little-endian word right by 8 is the AES RotWord step.
                r = substituteWord(sbox, rotateRight(r, 8)) ^ rconv[e / nk
                        - 1];
            } else if (nk > 6 && e % nk == 4) {
                r = substituteWord(sbox, r);
            }
            keys[e] = keys[e - nk] ^ r;
        }

        tables =  new Object[] {sbox, t1, t2, t3, t4, keys, iv, null};
        resolveCallerIndex();
    }

    private static final void resolveCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

            for (int i=1, len=stackTrace.length; i<len; i++) {
                String signature = "";
                try {
                    signature = stackTrace[i].getClassName() + stackTrace[i].getMethodName();
                } catch (Exception e) {
                    tables[7] = 4;
                }
                // The matching frame index is recorded once, from the first run call. Every
                // later caller must sit at the same stack depth, or a different frame's name seeds
                // the keystream.
                if (signature.hashCode() == 2012592796)  {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    static final String run(String input) {
        if (tables == null) {
            buildTables();
        }

        // The keystream is seeded from the class and method name of a frame on the current stack
        if (tables[7] == null) return input;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String methodNames = stackTrace[(int)tables[7]].getClassName() + stackTrace[(int)tables[7]].getMethodName();
        // The same input gives different output depending on the class and method name at that
        // frame.
        int secret = methodNames.hashCode();

        int[] _iv = (int[]) tables[6];

        int iv0 = secret ^ _iv[0];
        int iv1 = secret ^ _iv[1];
        int iv2 = secret ^ _iv[2];
        int iv3 = secret ^ _iv[3];
        int[] roundKeys = (int[])tables[5];
        int[] t1 = (int[])tables[1];
        int[] t2 = (int[])tables[2];
        int[] t3 = (int[])tables[3];
        int[] t4 = (int[])tables[4];
        byte[] sbox = (byte[])tables[0];
        int s0, s1, s2, s3, x0, x1, x2, x3, next, round;
        
        char[] chars = input.toCharArray();

        // Each block of 8 chars uses one 128-bit block, 16 bits per char. Each block's output
        // becomes the next block's input, and applying the same keystream twice returns the input.
        int i, m; for (i=0, m=chars.length; i<m; i++){
            if (i % 8 == 0) {
                x0 = iv0 ^ roundKeys[0];
                x1 = iv1 ^ roundKeys[1];
                x2 = iv2 ^ roundKeys[2];
                x3 = iv3 ^ roundKeys[3];

                // Four passes of two rounds each use round keys 4-35. One more full round uses
                // keys 36-39, and a final S-box-only round uses keys 40-43.
                for (round = 4; round < 36; round = next + 4) {
                    s0 = t1[x0 & 0xFF] ^ t2[(x1 >> 8) & 0xFF] ^ t3[(x2 >> 16) & 0xFF] ^ t4[x3 >>> 24] ^ roundKeys[round];
                    s1 = t1[x1 & 0xFF] ^ t2[(x2 >> 8) & 0xFF] ^ t3[(x3 >> 16) & 0xFF] ^ t4[x0 >>> 24] ^ roundKeys[round + 1];
                    s2 = t1[x2 & 0xFF] ^ t2[(x3 >> 8) & 0xFF] ^ t3[(x0 >> 16) & 0xFF] ^ t4[x1 >>> 24] ^ roundKeys[round + 2];
                    s3 = t1[x3 & 0xFF] ^ t2[(x0 >> 8) & 0xFF] ^ t3[(x1 >> 16) & 0xFF] ^ t4[x2 >>> 24] ^ roundKeys[round + 3];
                    next = round + 4;

                    x0 = t1[s0 & 0xFF] ^ t2[(s1 >> 8) & 0xFF] ^ t3[(s2 >> 16) & 0xFF] ^ t4[s3 >>> 24] ^ roundKeys[next];
                    x1 = t1[s1 & 0xFF] ^ t2[(s2 >> 8) & 0xFF] ^ t3[(s3 >> 16) & 0xFF] ^ t4[s0 >>> 24] ^ roundKeys[next + 1];
                    x2 = t1[s2 & 0xFF] ^ t2[(s3 >> 8) & 0xFF] ^ t3[(s0 >> 16) & 0xFF] ^ t4[s1 >>> 24] ^ roundKeys[next + 2];
                    x3 = t1[s3 & 0xFF] ^ t2[(s0 >> 8) & 0xFF] ^ t3[(s1 >> 16) & 0xFF] ^ t4[s2 >>> 24] ^ roundKeys[next + 3];
                }

                s0 = (t1[x0 & 0xFF] ^ t2[(x1 >> 8) & 0xFF] ^ t3[(x2 >> 16) & 0xFF] ^ t4[x3 >>> 24] ^ roundKeys[round]);
                s1 = (t1[x1 & 0xFF] ^ t2[(x2 >> 8) & 0xFF] ^ t3[(x3 >> 16) & 0xFF] ^ t4[x0 >>> 24] ^ roundKeys[round + 1]);
                s2 = (t1[x2 & 0xFF] ^ t2[(x3 >> 8) & 0xFF] ^ t3[(x0 >> 16) & 0xFF] ^ t4[x1 >>> 24] ^ roundKeys[round + 2]);
                s3 = (t1[x3 & 0xFF] ^ t2[(x0 >> 8) & 0xFF] ^ t3[(x1 >> 16) & 0xFF] ^ t4[x2 >>> 24] ^ roundKeys[round + 3]);
                next = round + 4;
                // The high byte is left unmasked because shifting it left by 24 drops its
                // sign-extension bits.
                iv0 = ((sbox[s0 & 0xFF] & 0xFF) ^ ((sbox[(s1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(s2 >> 16) & 0xFF] & 0xFF) << 16) ^ ((sbox[s3 >>> 24]) << 24) ^ roundKeys[next]);
                iv1 = ((sbox[s1 & 0xFF] & 0xFF) ^ ((sbox[(s2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(s3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s0 >>> 24] << 24) ^ roundKeys[next + 1]);
                iv2 = ((sbox[s2 & 0xFF] & 0xFF) ^ ((sbox[(s3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(s0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s1 >>> 24] << 24) ^ roundKeys[next + 2]);
                iv3 = ((sbox[s3 & 0xFF] & 0xFF) ^ ((sbox[(s0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(s1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s2 >>> 24] << 24) ^ roundKeys[next + 3]);
            }

            // Even positions take the high 16 bits of a word and odd positions the low 16. The
            // char cast keeps only those 16 bits.
            switch (i % 8) {
                case 7:
                    chars[i] = (char) (iv3 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) ((iv3 >> 16) ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (iv2 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) ((iv2 >> 16) ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (iv1 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) ((iv1 >> 16) ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (iv0 ^ chars[i]);
                    break;
                case 0:
                    chars[i] = (char) ((iv0 >> 16) ^ chars[i]);
                    break;
            }
        }

        return new String(chars);
    }

    /*
     * Circular rotate right.
     * @param value value to rotate
     * @param n positions to rotate
     */
    private static final int rotateRight(final int value, final int n) {
        // n must be between 1 and 31.
        return (value >>> n) | (value << (32 - n));
    }

    private static final int substituteWord(final byte[] sbox, final int w) {
        return ((sbox[w & 0xFF] & 0xFF))
                | ((sbox[(w >> 8) & 0xFF] & 0xFF) << 8)
                | ((sbox[(w >> 16) & 0xFF] & 0xFF) << 16)
                | (sbox[(w >> 24) & 0xFF] << 24);
    }

}
