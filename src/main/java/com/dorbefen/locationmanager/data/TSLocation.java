/*
 * Holds one stored location record (row id, timestamp, parsed JSON payload and a uuid read from
 * that payload) and passes unlock and destroy requests to the LocationDAO it was built with. The
 * JSON key for the uuid is produced at construction by running a string through destroyAll and
 * then clear. Each of those static helpers builds its own cached tables on first use, in
 * cipherTablesA or cipherTablesB: an S-box, four round tables, a 44-word key schedule, a four-word
 * seed and a stack-frame index. It then XORs the input's chars with a keystream made by repeatedly
 * encrypting that seed, mixed with the hash of a stack frame's class and method name, through ten
 * table-driven rounds.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    public Integer id = null;
    public String timestamp = null;
    public String uuid = null;
    /**
     * Null when the constructor's text fails to parse, in which case uuid is null too.
     */
    public JSONObject json = null;
    /**
     * Only destroy sets this, and nothing in this class clears it again.
     */
    public boolean destroyed = false;

    /**
     * Not null-checked, so with a null DAO both unlock and destroy throw NullPointerException.
     */
    private LocationDAO dao = null;

    /*****************************************************************************************************/
    public TSLocation(LocationDAO aDao, Integer aId, String aTimestamp, String aJson) {
        dao = aDao;
        id = aId;
        timestamp = aTimestamp;
        try {
            json = new JSONObject(aJson);
            // The lookup key is not a literal: the argument first goes through destroyAll, and
            // that result goes through clear before getString uses it.
            uuid = json.getString(clear(destroyAll("")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*****************************************************************************************************/
    public Boolean unlock() {
        // Passes this record to the DAO and returns its Boolean result unchanged.
        return dao.unlock(this);
    }

    /*****************************************************************************************************/
    public Boolean destroy() {
        // The flag is set before the DAO call, so the record reads as destroyed even when
        // dao.destroy returns false or throws.
        destroyed = true;
        return dao.destroy(this);
    }

    /*****************************************************************************************************/
    private static final int rotateRight(int x, int y) {
        int a = 0;
        int b = x + y;
        int c = b >> 24;
        if (a == 0) {
            a = 3;
            return (x >>> y | x << -y);
        } else if (a != 0 && a == 1) {
            return b + c;
        }
        return 1;
    }

    /*****************************************************************************************************/
    private static final int subWord(byte[] sBox, int x) {
        int b = sBox[14] << 16;
        try {
            return sBox[x & 0xff] & 0xff | (sBox[(x >> 8) & 0xff] & 0xff) << 8 | (sBox[(x >> 16) & 0xff] & 0xff) << 16 | sBox[(x >> 24) & 0xff] << 24;
        } catch (Exception e) {
            try {
                return (sBox[x & 0x7f] >> 8);
            } catch (Exception f) {
                return b;
            }
        }
    }

    /**
     * Cache used by clear. Slot 0 holds the S-box, slots 1 to 4 the round tables, slot 5 the
     * 44-word key schedule, slot 6 the four-word seed, and slot 7 the stack-frame index or null.
     * It stays null until initTablesA runs.
     */
    private static Object[] cipherTablesA;

    /*****************************************************************************************************/
    private static final void initTablesA() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        // Powers of 3 in GF(2^8)
        for (int j = 0, b = 1; j < 256; j++) {
            // Each step multiplies b by 3 in GF(2^8). b ^ (b << 1) is the product before
            // reduction, and XOR with 0x11B when bit 7 was set keeps the result within 8 bits.
            // Starting from 1, this visits all 255 non-zero bytes, and powers[255] wraps back to
            // 1.
            powers[j] = b;
            b ^= (b << 1) ^ ((b >>> 7) * 0x11B);
        }
        // Zero has no multiplicative inverse, so its entry is set directly; the loop below fills
        // the other 255 entries.
        sBox[0] = 0x63;
        try {
            // S-Box
            for (int b, i = 0; i < 255; i++) {
                // powers[255 - i] is the inverse of powers[i], because 3^i times 3^(255-i) equals
                // 3^255, which is 1.
                b = powers[255 - i];
                // Copying the byte into bits 8 to 15 makes the right shifts below act as 8-bit
                // rotations, and the byte cast keeps only the low 8 bits.
                b |= (b << 8);
                // XOR of the inverse with its rotations by 4, 5, 6 and 7, plus 0x63, is the AES
                // affine step. For the inverse 1: b = 0x101, and 0x101 ^ 0x10 ^ 0x8 ^ 0x4 ^ 0x2 ^
                // 0x63 = 0x17C, so sBox[1] = 0x7C.
                sBox[powers[i]] = (byte) (b ^ ((b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7)) ^ 0x63);
            }
            // Round tables
            for (int j, m, b, i = 0; i < 256; i++) {
                b = sBox[i] & 0xff;
                // j is 2s and b ^ j is 3s in GF(2^8), so m packs 3s, s, s, 2s from the top byte
                // down. For s = 0x7C: 2s = 0xF8, 3s = 0x84, so m = 0x847C7CF8.
                j = (b << 1) ^ ((b >>> 7) * 0x11B);
                m = (b ^ j) << 24 ^ b << 16 ^ b << 8 ^ j;
                table0[i] = m;
                // The other tables hold m rotated left by 8, 16 or 24 bits; m >>> -8 shifts by 24
                // because Java uses only the low five bits of the count. For m = 0x847C7CF8,
                // table1 gets 0x7C7CF884.
                table1[i] = m << 8 | m >>> -8;
                table2[i] = m << 16 | m >>> -16;
                table3[i] = m << 24 | m >>> -24;
            }
            // Round constants
            for (int b = 1, i = 0; i < 30; ) {
                // Successive doublings in GF(2^8) give 1, 2, 4, up to 0x80, then 0x1B and 0x36.
                // Thirty are made, but the four-word schedule reads only the first ten.
                roundConstants[i] = b;
                b = (b << 1) ^ ((b >>> 7) * 0x11B);
                ++i;
            }
        } catch (Exception e) {
        }
        byte[] key = new byte[16];
        try {
            key[0] = 0x00;
            key[1] = 0x00;
            key[2] = 0x00;
            key[3] = 0x00;
            key[4] = 0x00;
            key[5] = 0x00;
            key[6] = 0x00;
            key[7] = 0x00;
        } finally {
            key[8] = 0x00;
            key[9] = 0x00;
            key[10] = 0x00;
            key[11] = 0x00;
            key[12] = 0x00;
            key[13] = 0x00;
            key[14] = 0x00;
            key[15] = 0x00;
        }
        // Four key words give ten rounds and a schedule of (10 + 1) * 4 = 44 words, matching
        // clear's round loop, which reads keySchedule[0] through keySchedule[43].
        int wordCount = 4;
        int rounds = wordCount + 6;
        int[] KS = new int[(rounds + 1) * 4];
        try {
            for (int j = 0, i = 0; i < 16; ) {
                // Packs four key bytes little-endian into word j; for j from 0 to 3 the index
                // expression reduces to j.
                KS[(j >> 2) * 4 + j & 3] = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
                i += 4;
                ++j;
            }
        } catch (Exception e) {
        }
        try {
            // Each new word is the word four places back XOR the previous word. The index ((i >>
            // 2) * 4 + (i & 3)) equals i, and n is 11 << 2 = 44, so KS is filled in order from 4
            // to 43.
            for (int temp, i = wordCount, n = rounds + 1 << 2; i < n; i++) {
                temp = KS[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                if (i % wordCount == 0) {
                    // Rotating right by 8 moves the low byte to the top, which for little-endian
                    // packing shifts the word's bytes left by one. The round constant index i / 4
                    // - 1 runs from 0 to 9.
                    temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / wordCount - 1];
                } else if (wordCount > 6 && i % wordCount == 4) {
                    temp = subWord(sBox, temp);
                }
                KS[(i >> 2) * 4 + (i & 3)] = KS[((i - wordCount) >> 2) * 4 + ((i - wordCount) & 3)] ^ temp;
            }
        } catch (Exception e) {
        }
        int[] iv = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};
        // Slot 7 starts null, and clear returns its input unchanged while it stays null.
        cipherTablesA = new Object[]{sBox, table0, table1, table2, table3, KS, iv, null};
        findCallerIndexA();
    }

    /*****************************************************************************************************/
    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndexA() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int i = 1, l = elements.length; i < l; ++i) {
                StringBuilder stackBuilder = new StringBuilder();
                try {
                    stackBuilder.append(elements[i].getClassName()).append(elements[i].getMethodName());
                } catch (Exception e) {
                    // Even after this fallback, the finally block still tests the partly built
                    // name and can overwrite slot 7 with a matching index.
                    cipherTablesA[7] = 4;
                } finally {
                    if (stackBuilder.toString().hashCode() == -2037768366) {
                        cipherTablesA[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A failure of the stack walk itself leaves 3 in slot 7.
            cipherTablesA[7] = 3;
        }
    }

    /*****************************************************************************************************/
    // XORs the input with a keystream of AES-encrypted blocks seeded by the hash of a stack frame
    static final String clear(String input) {
        // Only the first call builds the tables; later calls reuse cipherTablesA.
        if (cipherTablesA == null) initTablesA();
        StringBuilder stackBuilder = new StringBuilder();
        // Without a recorded frame index the keystream steps are skipped and the same input comes
        // back.
        if (cipherTablesA[7] == null) return input;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The key is the hashCode of the class and method name of the frame at the stored index of
        // this call's stack, so a different call path can select a different frame and keystream.
        // This line is outside the try, so an index past the stack's end throws to the caller.
        stackBuilder.append((((StackTraceElement) elements[(Integer) cipherTablesA[7]]).getClassName()) + (((StackTraceElement[]) elements)[(Integer) cipherTablesA[7]].getMethodName()));
        int key = stackBuilder.toString().hashCode();
        // The same 32-bit hash is XORed into all four seed words to form the first input block.
        int k1 = key ^ ((int[]) cipherTablesA[6])[0],
                k2 = key ^ ((int[]) cipherTablesA[6])[1],
                k3 = key ^ ((int[]) cipherTablesA[6])[2],
                k4 = key ^ ((int[]) cipherTablesA[6])[3];

        int[] keySchedule = (int[]) cipherTablesA[5],
                table0 = (int[]) cipherTablesA[1],
                table1 = (int[]) cipherTablesA[2],
                table2 = (int[]) cipherTablesA[3],
                table3 = (int[]) cipherTablesA[4];

        byte[] sBox = (byte[]) cipherTablesA[0];

        // Works on a copy, so the output always has the input's length.
        char[] result = input.toCharArray();

        try {
            // Every 8 chars use one 128-bit block: each of the four words supplies two 16-bit
            // values, high half first. At k = 0, 8, 16 and so on, a new block is made by
            // encrypting the previous block's output, so k1 to k4 carry state from block to block.
            for (int t1, t2, t3, t4, u1, u2, u3, u4, k = 0, l = result.length; k < l; ++k) {
                if (k % 8 == 0) {
                    // Initial round-key addition with keySchedule[0..3].
                    t1 = k1 ^ keySchedule[0];
                    t2 = k2 ^ keySchedule[1];
                    t3 = k3 ^ keySchedule[2];
                    t4 = k4 ^ keySchedule[3];
                    int round;
                    // Each pass does two rounds, first into u and then back into t. round takes
                    // the values 4, 12, 20 and 28, giving eight rounds with keys 4 to 35, and the
                    // loop exits with round = 36 for the ninth round below.
                    for (round = 4; round < 36; round += 8) {
                        u1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff] ^ table3[t4 >>> 24] ^ keySchedule[round];
                        u2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t4 >> 16) & 0xff] ^ table3[t1 >>> 24] ^ keySchedule[round + 1];
                        u3 = table0[t3 & 0xff] ^ table1[(t4 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff] ^ table3[t2 >>> 24] ^ keySchedule[round + 2];
                        u4 = table0[t4 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff] ^ table3[t3 >>> 24] ^ keySchedule[round + 3];
                        t1 = table0[u1 & 0xff] ^ table1[(u2 >> 8) & 0xff] ^ table2[(u3 >> 16) & 0xff] ^ table3[u4 >>> 24] ^ keySchedule[round + 4];
                        t2 = table0[u2 & 0xff] ^ table1[(u3 >> 8) & 0xff] ^ table2[(u4 >> 16) & 0xff] ^ table3[u1 >>> 24] ^ keySchedule[round + 5];
                        t3 = table0[u3 & 0xff] ^ table1[(u4 >> 8) & 0xff] ^ table2[(u1 >> 16) & 0xff] ^ table3[u2 >>> 24] ^ keySchedule[round + 6];
                        t4 = table0[u4 & 0xff] ^ table1[(u1 >> 8) & 0xff] ^ table2[(u2 >> 16) & 0xff] ^ table3[u3 >>> 24] ^ keySchedule[round + 7];
                    }
                    u1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff] ^ table3[t4 >>> 24] ^ keySchedule[round];
                    u2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t4 >> 16) & 0xff] ^ table3[t1 >>> 24] ^ keySchedule[round + 1];
                    u3 = table0[t3 & 0xff] ^ table1[(t4 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff] ^ table3[t2 >>> 24] ^ keySchedule[round + 2];
                    u4 = table0[t4 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff] ^ table3[t3 >>> 24] ^ keySchedule[round + 3];
                    // round is now 40. The last round uses plain S-box lookups without the round
                    // tables, so it has no column mixing, and keys 40 to 43 finish the schedule.
                    round += 4;
                    // These outputs replace k1 to k4, serving as this block's keystream and as the
                    // next block's input.
                    k1 = (sBox[u1 & 0xff] & 0xff) ^ (sBox[(u2 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u3 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u4 >>> 24] << 24 ^ keySchedule[round + 0];
                    k2 = (sBox[u2 & 0xff] & 0xff) ^ (sBox[(u3 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u4 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24 ^ keySchedule[round + 1];
                    k3 = (sBox[u3 & 0xff] & 0xff) ^ (sBox[(u4 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u1 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24 ^ keySchedule[round + 2];
                    k4 = (sBox[u4 & 0xff] & 0xff) ^ (sBox[(u1 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u2 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24 ^ keySchedule[round + 3];
                }
                // Case 0 takes the high 16 bits of k1 and case 1 its low 16 bits, and so on
                // through k4; k = 9 uses the low half of k1 from the second block.
                switch (k % 8) {
                    case 0: result[k] = (char) (result[k] ^ (char) (k1 >> 16));
                        break;
                    case 1: result[k] = (char) (result[k] ^ (char) (k1));
                        break;
                    case 2: result[k] = (char) (result[k] ^ (char) (k2 >> 16));
                        break;
                    case 3: result[k] = (char) (result[k] ^ (char) k2);
                        break;
                    case 4: result[k] = (char) (result[k] ^ (char) (k3 >> 16));
                        break;
                    case 5: result[k] = (char) (result[k] ^ (char) k3);
                        break;
                    case 6: result[k] = (char) (result[k] ^ (char) (k4 >> 16));
                        break;
                    case 7: result[k] = (char) (result[k] ^ (char) k4);
                        break;
                }
            }
        } catch (Exception e) {
        }
        // An exception in the loop is swallowed, so chars already processed stay XORed and the
        // rest are returned as given.
        return new String(result);
    }

    /**
     * Separate cache for destroyAll, with the same slot layout as cipherTablesA; the two helpers
     * never share tables.
     */
    private static Object[] cipherTablesB;

    /*****************************************************************************************************/
    private static final int rotateRightAlt(int x, int y) {
        int a = 0;
        int b = x + y;
        int c = b >> 24;
        if (a == 0) {
            a = 3;
            return (x >>> y | x << -y);
        } else if (a != 0 && a == 1) {
            return b + c;
        }
        return 1;
    }

    /*****************************************************************************************************/
    private static final int subWordAlt(byte[] sBox, int x) {
        int b = sBox[14] << 16;
        try {
            return sBox[x & 0xff] & 0xff | (sBox[(x >> 8) & 0xff] & 0xff) << 8 | (sBox[(x >> 16) & 0xff] & 0xff) << 16 | sBox[(x >> 24) & 0xff] << 24;
        } catch (Exception e) {
            try {
                return (sBox[x & 0x7f] >> 8);
            } catch (Exception f) {
                return b;
            }
        }
    }

    /*****************************************************************************************************/
    private static final void initTablesB() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        // Powers of 3 in GF(2^8)
        for (int j = 0, b = 1; j < 256; j++) {
            powers[j] = b;
            // Same multiply-by-3 walk as in initTablesA, producing the power table the S-box loop
            // inverts through.
            b ^= (b << 1) ^ ((b >>> 7) * 0x11B);
        }
        sBox[0] = 0x63;
        try {
            // S-Box
            for (int b, i = 0; i < 255; i++) {
                b = powers[255 - i];
                b |= (b << 8);
                sBox[powers[i]] = (byte) (b ^ ((b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7)) ^ 0x63);
            }
            // Round tables
            for (int j, m, b, i = 0; i < 256; i++) {
                b = sBox[i] & 0xff;
                j = (b << 1) ^ ((b >>> 7) * 0x11B);
                m = (b ^ j) << 24 ^ b << 16 ^ b << 8 ^ j;
                table0[i] = m;
                table1[i] = m << 8 | m >>> -8;
                table2[i] = m << 16 | m >>> -16;
                table3[i] = m << 24 | m >>> -24;
            }
            // Round constants
            for (int b = 1, i = 0; i < 30; ) {
                roundConstants[i] = b;
                b = (b << 1) ^ ((b >>> 7) * 0x11B);
                ++i;
            }
        } catch (Exception e) {
        }
        byte[] key = new byte[16];
        try {
            key[0] = 0x00;
            key[1] = 0x00;
            key[2] = 0x00;
            key[3] = 0x00;
            key[4] = 0x00;
            key[5] = 0x00;
            key[6] = 0x00;
            key[7] = 0x00;
        } finally {
            key[8] = 0x00;
            key[9] = 0x00;
            key[10] = 0x00;
            key[11] = 0x00;
            key[12] = 0x00;
            key[13] = 0x00;
            key[14] = 0x00;
            key[15] = 0x00;
        }
        int wordCount = 4;
        int rounds = wordCount + 6;
        int[] KS = new int[(rounds + 1) * 4];
        try {
            for (int j = 0, i = 0; i < 16; ) {
                KS[(j >> 2) * 4 + j & 3] = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
                i += 4;
                ++j;
            }
        } catch (Exception e) {
        }
        try {
            // As in initTablesA, this fills KS words 4 to 43 in order; every fourth word gets the
            // rotate, substitute and round-constant step.
            for (int temp, i = wordCount, n = rounds + 1 << 2; i < n; i++) {
                temp = KS[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                if (i % wordCount == 0) {
                    temp = subWordAlt(sBox, rotateRightAlt(temp, 8)) ^ roundConstants[i / wordCount - 1];
                } else if (wordCount > 6 && i % wordCount == 4) {
                    temp = subWordAlt(sBox, temp);
                }
                KS[(i >> 2) * 4 + (i & 3)] = KS[((i - wordCount) >> 2) * 4 + ((i - wordCount) & 3)] ^ temp;
            }
        } catch (Exception e) {
        }
        int[] iv = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};
        // Slot 7 stays null unless findCallerIndexB finds a frame with its expected hash.
        cipherTablesB = new Object[]{sBox, table0, table1, table2, table3, KS, iv, null};
        findCallerIndexB();
    }

    /*****************************************************************************************************/
    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndexB() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (int i = 1, l = elements.length; i < l; ++i) {
                StringBuilder stackBuilder = new StringBuilder();
                try {
                    stackBuilder.append(elements[i].getClassName()).append(elements[i].getMethodName());
                } catch (Exception e) {
                    cipherTablesB[7] = 4;
                } finally {
                    if (stackBuilder.toString().hashCode() == 2073061742) {
                        cipherTablesB[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTablesB[7] = 3;
        }
    }

    /*****************************************************************************************************/
    // XORs the input with a keystream of AES-encrypted blocks seeded by the hash of a stack frame
    static final String destroyAll(String input) {
        // Builds cipherTablesB on first use, independently of cipherTablesA, so clear and
        // destroyAll can be first called in either order.
        if (cipherTablesB == null) initTablesB();
        StringBuilder stackBuilder = new StringBuilder();
        // Without a recorded frame index the input is returned as it came.
        if (cipherTablesB[7] == null) return input;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Keyed by the frame at cipherTablesB's own index, which findCallerIndexB chose by a
        // different hash than clear's.
        stackBuilder.append((((StackTraceElement) elements[(Integer) cipherTablesB[7]]).getClassName()) + (((StackTraceElement[]) elements)[(Integer) cipherTablesB[7]].getMethodName()));
        int key = stackBuilder.toString().hashCode();
        int k1 = key ^ ((int[]) cipherTablesB[6])[0],
                k2 = key ^ ((int[]) cipherTablesB[6])[1],
                k3 = key ^ ((int[]) cipherTablesB[6])[2],
                k4 = key ^ ((int[]) cipherTablesB[6])[3];

        int[] keySchedule = (int[]) cipherTablesB[5],
                table0 = (int[]) cipherTablesB[1],
                table1 = (int[]) cipherTablesB[2],
                table2 = (int[]) cipherTablesB[3],
                table3 = (int[]) cipherTablesB[4];

        byte[] sBox = (byte[]) cipherTablesB[0];

        char[] result = input.toCharArray();

        try {
            // Same eight-chars-per-block layout as clear. Calling destroyAll twice on the same
            // stack restores the input, since XOR with an unchanged keystream cancels out.
            for (int t1, t2, t3, t4, u1, u2, u3, u4, k = 0, l = result.length; k < l; ++k) {
                if (k % 8 == 0) {
                    t1 = k1 ^ keySchedule[0];
                    t2 = k2 ^ keySchedule[1];
                    t3 = k3 ^ keySchedule[2];
                    t4 = k4 ^ keySchedule[3];
                    int round;
                    for (round = 4; round < 36; round += 8) {
                        u1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff] ^ table3[t4 >>> 24] ^ keySchedule[round];
                        u2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t4 >> 16) & 0xff] ^ table3[t1 >>> 24] ^ keySchedule[round + 1];
                        u3 = table0[t3 & 0xff] ^ table1[(t4 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff] ^ table3[t2 >>> 24] ^ keySchedule[round + 2];
                        u4 = table0[t4 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff] ^ table3[t3 >>> 24] ^ keySchedule[round + 3];
                        t1 = table0[u1 & 0xff] ^ table1[(u2 >> 8) & 0xff] ^ table2[(u3 >> 16) & 0xff] ^ table3[u4 >>> 24] ^ keySchedule[round + 4];
                        t2 = table0[u2 & 0xff] ^ table1[(u3 >> 8) & 0xff] ^ table2[(u4 >> 16) & 0xff] ^ table3[u1 >>> 24] ^ keySchedule[round + 5];
                        t3 = table0[u3 & 0xff] ^ table1[(u4 >> 8) & 0xff] ^ table2[(u1 >> 16) & 0xff] ^ table3[u2 >>> 24] ^ keySchedule[round + 6];
                        t4 = table0[u4 & 0xff] ^ table1[(u1 >> 8) & 0xff] ^ table2[(u2 >> 16) & 0xff] ^ table3[u3 >>> 24] ^ keySchedule[round + 7];
                    }
                    u1 = table0[t1 & 0xff] ^ table1[(t2 >> 8) & 0xff] ^ table2[(t3 >> 16) & 0xff] ^ table3[t4 >>> 24] ^ keySchedule[round];
                    u2 = table0[t2 & 0xff] ^ table1[(t3 >> 8) & 0xff] ^ table2[(t4 >> 16) & 0xff] ^ table3[t1 >>> 24] ^ keySchedule[round + 1];
                    u3 = table0[t3 & 0xff] ^ table1[(t4 >> 8) & 0xff] ^ table2[(t1 >> 16) & 0xff] ^ table3[t2 >>> 24] ^ keySchedule[round + 2];
                    u4 = table0[t4 & 0xff] ^ table1[(t1 >> 8) & 0xff] ^ table2[(t2 >> 16) & 0xff] ^ table3[t3 >>> 24] ^ keySchedule[round + 3];
                    round += 4;
                    // The final-round output feeds the next block, as in clear.
                    k1 = (sBox[u1 & 0xff] & 0xff) ^ (sBox[(u2 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u3 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u4 >>> 24] << 24 ^ keySchedule[round + 0];
                    k2 = (sBox[u2 & 0xff] & 0xff) ^ (sBox[(u3 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u4 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24 ^ keySchedule[round + 1];
                    k3 = (sBox[u3 & 0xff] & 0xff) ^ (sBox[(u4 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u1 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24 ^ keySchedule[round + 2];
                    k4 = (sBox[u4 & 0xff] & 0xff) ^ (sBox[(u1 >> 8) & 0xff] & 0xff) << 8 ^ (sBox[(u2 >> 16) & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24 ^ keySchedule[round + 3];
                }
                switch (k % 8) {
                    case 0: result[k] = (char) (result[k] ^ (char) (k1 >> 16));
                        break;
                    case 1: result[k] = (char) (result[k] ^ (char) (k1));
                        break;
                    case 2: result[k] = (char) (result[k] ^ (char) (k2 >> 16));
                        break;
                    case 3: result[k] = (char) (result[k] ^ (char) k2);
                        break;
                    case 4: result[k] = (char) (result[k] ^ (char) (k3 >> 16));
                        break;
                    case 5: result[k] = (char) (result[k] ^ (char) k3);
                        break;
                    case 6: result[k] = (char) (result[k] ^ (char) (k4 >> 16));
                        break;
                    case 7: result[k] = (char) (result[k] ^ (char) k4);
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Returns the transformed copy; chars after a swallowed exception keep their input values.
        return new String(result);
    }


}
