/*
 * Produces strings by XORing their characters with a key stream built from an AES-128 style block
 * cipher, in two parallel copies: decodeString with keyTables, and unpack with fallbackKeyTables.
 * On first use, each copy builds its S-box, four round tables and 44-word expanded key into a
 * static Object array, then searches the call stack for a frame whose class-plus-method hash
 * matches a fixed value and stores that depth in slot 7. Each later call hashes the frame at that
 * depth to seed four state words, encrypts the state once per eight characters, and XORs 16-bit
 * halves of the result into the characters. The nested Text class runs unpack first and then
 * decodeString on each of its fields.
 */
package com.dorbefen.locationmanager;

public class Constants {
    /**
     * Slot layout: 0 holds the S-box, 1 to 4 hold the round tables, 5 holds the 44 round-key
     * words, 6 holds four seed words, and 7 holds the stack depth as an Integer or stays null.
     * decodeString builds it once, when this field is null.
     */
    private static Object[] keyTables = null;
    /**
     * Same eight-slot layout as keyTables, but it is built and read only by the unpack path, so
     * the two paths keep separate depths in slot 7.
     */
    private static Object[] fallbackKeyTables = null;

    /**
     * Words hold byte 0 in their low bits, so rotating right by 8 moves byte 1 into the lowest
     * position; for example 0x44332211 becomes 0x11443322.
     */
    private static final int rotateRight(int value, int distance) {
        return (value << (32 - distance)) | (value >>> distance);
    }

    /**
     * Substitutes each of the four bytes through sbox. Every index is masked to 0 to 255, so a
     * 256-entry table is always in range. The top byte is read as signed, but the sign-extension
     * bits fall off when shifted by 24, so a table value of 0x9A still yields 0x9A000000.
     */
    private static final int subWordFromKeys(byte[] sbox, int value) {
        int result = sbox[14] << 16;
        try {
            result = (sbox[value & 0xFF] & 0xFF) |
                    ((sbox[(value >> 8) & 0xFF] & 0xFF) << 8) |
                    ((sbox[(value >> 16) & 0xFF] & 0xFF) << 16) |
                    (sbox[(value >> 24) & 0xFF] << 24);
            return result;
        } catch (Exception e) {
            try {
                return sbox[value & 0x7F] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    // Builds the AES tables and the expanded key used by decodeString.
    private static final void initKeyTables() {
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];
        int[][] kTables = new int[4][256];
        // The array has 30 entries, but expansion reads only rcon[0] through rcon[9], because i /
        // nk - 1 runs from 0 to 9 for i up to 43.
        int[] rcon = new int[30];

        // x walks the powers of 3 in GF(2^8): x ^ (x << 1) multiplies by 3, and (x >>> 7) * 0x11B
        // cancels bit 8 whenever it is set, which keeps x within 1 to 255. For example 1, 3, 5,
        // 15.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            expTable[i] = x;
            x = x ^ (x << 1) ^ ((x >>> 7) * 0x11B);
        }

        // Zero has no multiplicative inverse, so it gets the affine constant directly instead of
        // going through the loop.
        sbox[0] = 0x63;
        try {
            // expTable[255 - i] is the inverse of expTable[i], because 3 raised to the 255th power
            // is 1. Copying the byte into bits 8 to 15 lets right shifts by 4, 5, 6 and 7 act as
            // left rotations by 4, 3, 2 and 1 in the low byte; the XOR of these forms the affine
            // step, and the byte cast keeps the low 8 bits.
            for (int i = 0; i < 255; i++) {
                int val = expTable[255 - i];
                val |= val << 8;
                sbox[expTable[i]] = (byte) (val ^ (val >> 4) ^ (val >> 5) ^ (val >> 6) ^ (val >> 7) ^ 0x63);
            }

            for (int i = 0; i < 256; i++) {
                int sVal = sbox[i] & 0xFF;
                // s2 is sVal doubled in GF(2^8), and the reduction keeps it below 256; s3 is sVal
                // times 3.
                int s2 = (sVal << 1) ^ ((sVal >>> 7) * 0x11B);
                int s3 = sVal ^ s2;

                // te0 packs the bytes 2s, s, s and 3s from low to high, which is one MixColumns
                // column applied to an S-box output. te1, te2 and te3 are left rotations by 8, 16
                // and 24, so a round can XOR four lookups per output word.
                int te0 = (s3 << 24) ^ (sVal << 16) ^ (sVal << 8) ^ s2;
                te0 &= 0xFFFFFFFF;
                int te1 = (te0 << 8) | (te0 >>> 24);
                int te2 = (te0 << 16) | (te0 >>> 16);
                int te3 = (te0 << 24) | (te0 >>> 8);

                kTables[0][i] = te0;
                kTables[1][i] = te1;
                kTables[2][i] = te2;
                kTables[3][i] = te3;
            }

            // The round constants are the powers of 2 under the same reduction: 1, 2, 4 and so on
            // up to 0x80, then 0x1B and 0x36.
            int c = 1;
            for (int i = 0; i < 30; i++) {
                rcon[i] = c;
                c = (c << 1) ^ ((c >>> 7) * 0x11B);
            }
        } catch (Exception e) {
        }

        // All sixteen key bytes are assigned before expansion. The finally block writes the last
        // eight bytes whether or not the first eight writes complete.
        byte[] keyBytes = new byte[16];
        try {
            keyBytes[0] = (byte) 0x00;
            keyBytes[1] = (byte) 0x00;
            keyBytes[2] = (byte) 0x00;
            keyBytes[3] = (byte) 0x00;
            keyBytes[4] = (byte) 0x00;
            keyBytes[5] = (byte) 0x00;
            keyBytes[6] = (byte) 0x00;
            keyBytes[7] = (byte) 0x00;
        } catch (Exception e) {
        } finally {
            keyBytes[8] = (byte) 0x00;
            keyBytes[9] = (byte) 0x00;
            keyBytes[10] = (byte) 0x00;
            keyBytes[11] = (byte) 0x00;
            keyBytes[12] = (byte) 0x00;
            keyBytes[13] = (byte) 0x00;
            keyBytes[14] = (byte) 0x00;
            keyBytes[15] = (byte) 0x00;
        }
        // With four key words and ten rounds, the schedule needs 4 * 11 = 44 round-key words.
        int nk = 4;
        int nr = nk + 6;
        int[] roundKeys = new int[4 * (nr + 1)];
        try {
            int i = 0;
            int c = 0;
            try {
                // Packs the key bytes little-endian into words 0 to 3. The index parses as ((i >>
                // 2) * 4 + i) & 3, which equals i while i is below 4.
                while (c < 16) {
                    roundKeys[(i >> 2) * 4 + i & 3] = ((keyBytes[c] & 0xFF) |
                            ((keyBytes[c + 1] & 0xFF) << 8) |
                            ((keyBytes[c + 2] & 0xFF) << 16) |
                            (keyBytes[c + 3] << 24));
                    c += 4;
                    i++;
                }
            } catch (Exception e) {
            }

            // Expands words 4 to 43, where word i is word i - 4 XORed with t. At each multiple of
            // four, t is the previous word rotated, substituted and XORed with a round constant;
            // for example at i = 4 it uses rcon[0] = 1. The nk > 6 branch cannot run while nk is
            // 4.
            for (i = nk; i < (nr + 1 << 2); i++) {
                int t = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                if (i % nk == 0) {
                    t = subWordFromKeys(sbox, rotateRight(t, 8)) ^ rcon[i / nk - 1];
                } else if (nk > 6 && i % nk == 4) {
                    t = subWordFromKeys(sbox, t);
                }
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - nk >> 2) * 4 + (i - nk & 3)] ^ t;
            }
        } catch (Exception e) {
        }

        // decodeString XORs these four seed words with the caller hash to form the initial cipher
        // state.
        int[] xorKeys = new int[4];
        xorKeys[0] = 0;
        xorKeys[1] = 0;
        xorKeys[2] = 0;
        xorKeys[3] = 0;

        // Slot 7 stays null here and is filled only by findCallerIndex.
        Object[] table = new Object[8];
        table[0] = sbox;

        table[1] = kTables[0];
        table[2] = kTables[1];
        table[3] = kTables[2];
        table[4] = kTables[3];

        table[5] = roundKeys;
        table[6] = xorKeys;
        keyTables = table;

        // This call must come after keyTables is assigned, because the search writes slot 7 of
        // that array.
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            // Starts at depth 1 and compares the hash of each frame's class name joined directly
            // to its method name against a fixed value, stopping at the first match. If no frame
            // matches and nothing throws, slot 7 stays null and decodeString returns its input
            // unchanged. A failure while building a name stores 4; a failure elsewhere stores 3.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int length = stack.length;
            for (int i = 1; i < length; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    keyTables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -629101433) {
                        keyTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    // XORs the characters with an AES key stream seeded by the caller's class and method name.
    static final String decodeString(String encoded) {
        boolean done = false;
        if (keyTables == null) {
            initKeyTables();
        }
        // Without a stored depth, no key stream can be seeded, so the input is returned as is.
        if (keyTables[7] == null) return encoded;
        // The stored depth indexes this freshly captured stack, so the frame used for the seed
        // depends on the call depth at this point.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int index = (int) keyTables[7];
        StringBuilder sb = new StringBuilder();
        String className = stack[index].getClassName();
        // Builds the same class-plus-method concatenation the search hashed, so a frame that
        // matched gives the same seed.
        int classHash = sb.append(className).append(stack[index].getMethodName()).toString().hashCode();
        int[] xorKeys = (int[]) (int[]) keyTables[6];
        // Each of the four state words combines the caller hash with its own seed word.
        int w0 = classHash ^ xorKeys[0];
        int w1 = classHash ^ xorKeys[1];
        int w2 = classHash ^ xorKeys[2];
        int w3 = classHash ^ xorKeys[3];

        int[] roundKeys = (int[]) (int[]) keyTables[5];
        int[] te0 = (int[]) (int[]) keyTables[1];
        int[] te1 = (int[]) (int[]) keyTables[2];
        int[] te2 = (int[]) (int[]) keyTables[3];
        int[] te3 = (int[]) (int[]) keyTables[4];

        byte[] sbox = (byte[]) (byte[]) keyTables[0];
        char[] chars = encoded.toCharArray();
        // done is set before any work, so the loop runs once; an exception stops the pass and
        // leaves the later characters as they were.
        while (!done) {
            try {
                done = true;
                int len = chars.length;
                for (int i = 0; i < len; i++) {
                    // Each character takes 16 bits of keystream and each block yields 128 bits, so
                    // a new block is made every eight characters by encrypting the current state
                    // and keeping the result as the next state. A 20-character string makes blocks
                    // at i = 0, 8 and 16, and uses only half of the last one.
                    if (i % 8 == 0) {
                        // Initial AddRoundKey step with round-key words 0 to 3.
                        int t0, t1, t2, t3, a0 = w0 ^ roundKeys[0], a1 = w1 ^ roundKeys[1], a2 = w2 ^ roundKeys[2], a3 = w3 ^ roundKeys[3];
                        int roundIdx;
                        // roundIdx takes the values 4, 8 and so on up to 32, giving eight table
                        // rounds. Each output word takes byte 0 of one word, byte 1 of the next,
                        // byte 2 of the one after, and byte 3 of the last, which performs
                        // ShiftRows together with the combined SubBytes and MixColumns lookup.
                        for (roundIdx = 4; roundIdx < 8 + 28; roundIdx += 4) {
                            t0 = a0 & 0xFF;
                            t1 = (a1 >> 8) & 0xFF;
                            t2 = a2 >> 16 & 0xFF;
                            // The unsigned shift already gives an index from 0 to 255, so the top
                            // byte needs no mask.
                            t0 = te0[t0] ^ te1[t1] ^ te2[t2] ^ te3[a3 >>> 24];
                            t1 = a1 & 0xFF;
                            t2 = a2 >> 8 & 0xFF;
                            t3 = a3 >> 16 & 0xFF;
                            t1 = te0[t1] ^ te1[t2] ^ te2[t3] ^ te3[a0 >>> 24];
                            t2 = a2 & 0xFF;
                            t3 = a3 >> 8 & 0xFF;
                            int t4 = a0 >> 16 & 0xFF;
                            t2 = te0[t2] ^ te1[t3] ^ te2[t4] ^ te3[a1 >>> 24];
                            t3 = a3 & 0xFF;
                            t4 = a0 >> 8 & 0xFF;
                            int t5 = a1 >> 16 & 0xFF;
                            t3 = te0[t3] ^ te1[t4] ^ te2[t5] ^ te3[a2 >>> 24];
                            a0 = t0 ^ roundKeys[roundIdx + 0];
                            a1 = t1 ^ roundKeys[roundIdx + 1];
                            a2 = t2 ^ roundKeys[roundIdx + 2];
                            a3 = t3 ^ roundKeys[roundIdx + 3];
                        }

                        // The loop exits with roundIdx at 36, so this ninth full round uses
                        // round-key words 36 to 39.
                        t0 = a0 & 0xFF;
                        t1 = (a1 >> 8) & 0xFF;
                        t2 = a2 >> 16 & 0xFF;
                        t0 = te0[t0] ^ te1[t1] ^ te2[t2] ^ te3[a3 >>> 24] ^ roundKeys[roundIdx + 0];
                        t1 = a1 & 0xFF;
                        t2 = a2 >> 8 & 0xFF;
                        t3 = a3 >> 16 & 0xFF;
                        t1 = te0[t1] ^ te1[t2] ^ te2[t3] ^ te3[a0 >>> 24] ^ roundKeys[roundIdx + 1];
                        t2 = a2 & 0xFF;
                        t3 = a3 >> 8 & 0xFF;
                        int t4 = a0 >> 16 & 0xFF;
                        t2 = te0[t2] ^ te1[t3] ^ te2[t4] ^ te3[a1 >>> 24] ^ roundKeys[roundIdx + 2];
                        t3 = a3 & 0xFF;
                        t4 = a0 >> 8 & 0xFF;
                        int t5 = a1 >> 16 & 0xFF;

                        t3 = te0[t3] ^ te1[t4] ^ te2[t5] ^ te3[a2 >>> 24] ^ roundKeys[roundIdx + 3];
                        // The final round applies only the S-box and ShiftRows, with no
                        // MixColumns, and XORs in words 40 to 43, for ten rounds in total. The
                        // four words become both this block's keystream and the next block's
                        // input.
                        w0 = sbox[t0 & 0xFF] & 0xFF ^ ((sbox[t1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t2 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[roundIdx + 4];
                        w1 = sbox[t1 & 0xFF] & 0xFF ^ ((sbox[t2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t3 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[roundIdx + 5];
                        w2 = sbox[t2 & 0xFF] & 0xFF ^ ((sbox[t3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t0 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[roundIdx + 6];
                        w3 = sbox[t3 & 0xFF] & 0xFF ^ ((sbox[t0 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t1 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[roundIdx + 7];
                    }
                    // switchDone is set first, so this inner loop also makes a single attempt per
                    // character.
                    boolean switchDone = false;
                    while (!switchDone) {
                        try {
                            switchDone = true;
                            // Even positions use the high 16 bits of a word and odd positions the
                            // low 16 bits; the char cast drops any sign-extended bits. For
                            // example, with w0 = 0x12345678, character 0 is XORed with 0x1234 and
                            // character 1 with 0x5678. Because XOR undoes itself, the same
                            // keystream applied twice restores the input.
                            switch (i % 8) {
                                case 0: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w0 >> 16) ^ dataChar);
                                    break;
                                }
                                case 1: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w0) ^ dataChar);
                                    break;
                                }
                                case 2: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w1 >> 16) ^ dataChar);
                                    break;
                                }
                                case 3: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w1) ^ dataChar);
                                    break;
                                }
                                case 4: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w2 >> 16) ^ dataChar);
                                    break;
                                }
                                case 5: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w2) ^ dataChar);
                                    break;
                                }
                                case 6: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w3 >> 16) ^ dataChar);
                                    break;
                                }
                                case 7: {
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w3) ^ dataChar);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Only the copy from toCharArray is changed; the string passed in is left as it was.
        return new String(chars);
    }

    /**
     * Same right rotation as rotateRight, used by the unpack path's key schedule.
     */
    private static final int rotateRightAlt(int value, int distance) {
        return (value << (32 - distance)) | (value >>> distance);
    }

    /**
     * Same per-byte substitution as subWordFromKeys, including masking every index to 0 to 255.
     */
    private static final int subWord(byte[] sbox, int value) {
        int result = sbox[14] << 16;
        try {
            result = (sbox[value & 0xFF] & 0xFF) |
                    ((sbox[(value >> 8) & 0xFF] & 0xFF) << 8) |
                    ((sbox[(value >> 16) & 0xFF] & 0xFF) << 16) |
                    (sbox[(value >> 24) & 0xFF] << 24);
            return result;
        } catch (Exception e) {
            try {
                return sbox[value & 0x7F] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    // Builds the AES tables and the expanded key used by unpack.
    private static final void initFallbackKeyTables() {
        // Same construction as initKeyTables, with constants written in decimal: 283 is 0x11B and
        // 99 is 0x63.
        int x = 1;
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];
        int[][] kt = new int[4][256];
        int[] rcon = new int[30];
        for (int i = 0; i < 256; i++) {
            expTable[i] = x;
            x = x ^ (x << 1) ^ ((x >>> 7) * 283);
        }
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                int a = expTable[255 - i];
                a = a | (a << 8);
                sbox[expTable[i]] = (byte) (a ^ (a >> 4) ^ (a >> 5) ^ (a >> 6) ^ (a >> 7) ^ 99);
            }

            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 0xFF;
                int s2 = s << 1 ^ ((s >>> 7) * 283);
                int s3 = s ^ s2;
                kt[0][i] = (s3 << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                kt[0][i] &= 0xFFFFFFFF;
                // Java uses only the low five bits of an int shift distance, so >>> -8 acts as >>>
                // 24; these lines give the same left rotations as te1 to te3.
                kt[1][i] = (kt[0][i] << 8) | (kt[0][i] >>> -8);
                kt[2][i] = (kt[0][i] << 16) | (kt[0][i] >>> -16);
                kt[3][i] = (kt[0][i] << 24) | (kt[0][i] >>> -24);
            }

            int c = 1;
            for (int j = 0; j < 30; j++) {
                rcon[j] = c;
                c = (c << 1) ^ ((c >>> 7) * 283);
            }
        } catch (Exception e) {
        }

        byte[] key = new byte[16];
        try {
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        } catch (Exception e) {
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int nk = 4;
        int nr = nk + 6;
        int[] rk = new int[4 * (nr + 1)];
        try {
            int i = 0;
            int j = 0;
            try {
                while (j < 16) {
                    rk[(i >> 2) * 4 + i & 3] = ((key[j] & 0xFF) |
                            ((key[j + 1] & 0xFF) << 8) |
                            ((key[j + 2] & 0xFF) << 16) |
                            (key[j + 3] << 24));
                    j += 4;
                    i++;
                }
            } catch (Exception e) {
            }

            // Same AES-128 key schedule, producing 44 words into rk.
            for (i = nk; i < (nr + 1 << 2); i++) {
                int t = rk[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                if (i % nk == 0) {
                    t = subWord(sbox, rotateRightAlt(t, 8)) ^ rcon[i / nk - 1];
                } else if (nk > 6 && i % nk == 4) {
                    t = subWord(sbox, t);
                }
                rk[(i >> 2) * 4 + (i & 3)] = rk[(i - nk >> 2) * 4 + (i - nk & 3)] ^ t;
            }
        } catch (Exception e) {
        }
        int[] key2 = new int[4];
        key2[0] = 0;
        key2[1] = 0;
        key2[2] = 0;
        key2[3] = 0;

        // Kept apart from keyTables so the two paths each hold their own stack depth in slot 7.
        Object[] fallbackArr = new Object[8];
        fallbackArr[0] = sbox;
        fallbackArr[1] = kt[0];
        fallbackArr[2] = kt[1];
        fallbackArr[3] = kt[2];
        fallbackArr[4] = kt[3];
        fallbackArr[5] = rk;
        fallbackArr[6] = key2;
        fallbackKeyTables = fallbackArr;

        // Must follow the assignment above, because the search writes fallbackKeyTables[7].
        findCallerIndexAlt();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndexAlt() {
        // Same depth search as findCallerIndex, but against a different hash value, with the same
        // fallback depths of 4 and 3 on exceptions.
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int length = stack.length;
            for (int i = 1; i < length; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stack[i].getClassName()).append(stack[i].getMethodName());
                } catch (Exception e) {
                    fallbackKeyTables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -513806541) {
                        fallbackKeyTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            fallbackKeyTables[7] = 3;
        }
    }

    // XORs the characters with an AES key stream seeded by the caller's class and method name.
    static final String unpack(String encoded) {
        boolean done = false;
        if (fallbackKeyTables == null) {
            initFallbackKeyTables();
        }
        // A null slot 7 means no matching frame was found, so the input comes back unchanged.
        if (fallbackKeyTables[7] == null) return encoded;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int index = (int) fallbackKeyTables[7];
        StringBuilder sb = new StringBuilder();
        String className = stack[index].getClassName();
        // The seed hash comes from the frame at the stored depth of this call's own stack trace.
        int classHash = sb.append(className).append(stack[index].getMethodName()).toString().hashCode();
        int[] xorKeys = (int[]) (int[]) fallbackKeyTables[6];
        int w0 = classHash ^ xorKeys[0];
        int w1 = classHash ^ xorKeys[1];
        int w2 = classHash ^ xorKeys[2];
        int w3 = classHash ^ xorKeys[3];

        int[] roundKeys = (int[]) (int[]) fallbackKeyTables[5];
        int[] te0 = (int[]) (int[]) fallbackKeyTables[1];
        int[] te1 = (int[]) (int[]) fallbackKeyTables[2];
        int[] te2 = (int[]) (int[]) fallbackKeyTables[3];
        int[] te3 = (int[]) (int[]) fallbackKeyTables[4];
        byte[] sbox = (byte[]) (byte[]) fallbackKeyTables[0];
        char[] chars = encoded.toCharArray();
        while (!done) {
            try {
                done = true;
                int len = chars.length;
                for (int i = 0; i < len; i++) {
                    // Same output-feedback keystream as decodeString: the state is encrypted once
                    // per eight characters.
                    if (i % 8 == 0) {
                        int t0, t1, t2, t3, a0 = w0 ^ roundKeys[0], a1 = w1 ^ roundKeys[1], a2 = w2 ^ roundKeys[2], a3 = w3 ^ roundKeys[3];
                        int roundIdx;
                        for (roundIdx = 4; roundIdx < 8 + 28; roundIdx += 4) {
                            t0 = a0 & 0xFF;
                            t1 = (a1 >> 8) & 0xFF;
                            t2 = a2 >> 16 & 0xFF;
                            t0 = te0[t0] ^ te1[t1] ^ te2[t2] ^ te3[a3 >>> 24];
                            t1 = a1 & 0xFF;
                            t2 = a2 >> 8 & 0xFF;
                            t3 = a3 >> 16 & 0xFF;
                            t1 = te0[t1] ^ te1[t2] ^ te2[t3] ^ te3[a0 >>> 24];
                            t2 = a2 & 0xFF;
                            t3 = a3 >> 8 & 0xFF;
                            int t4 = a0 >> 16 & 0xFF;
                            t2 = te0[t2] ^ te1[t3] ^ te2[t4] ^ te3[a1 >>> 24];
                            t3 = a3 & 0xFF;
                            t4 = a0 >> 8 & 0xFF;
                            int t5 = a1 >> 16 & 0xFF;
                            t3 = te0[t3] ^ te1[t4] ^ te2[t5] ^ te3[a2 >>> 24];
                            a0 = t0 ^ roundKeys[roundIdx + 0];
                            a1 = t1 ^ roundKeys[roundIdx + 1];
                            a2 = t2 ^ roundKeys[roundIdx + 2];
                            a3 = t3 ^ roundKeys[roundIdx + 3];
                        }

                        t0 = a0 & 0xFF;
                        t1 = (a1 >> 8) & 0xFF;
                        t2 = a2 >> 16 & 0xFF;
                        t0 = te0[t0] ^ te1[t1] ^ te2[t2] ^ te3[a3 >>> 24] ^ roundKeys[roundIdx + 0];
                        t1 = a1 & 0xFF;
                        t2 = a2 >> 8 & 0xFF;
                        t3 = a3 >> 16 & 0xFF;
                        t1 = te0[t1] ^ te1[t2] ^ te2[t3] ^ te3[a0 >>> 24] ^ roundKeys[roundIdx + 1];
                        t2 = a2 & 0xFF;
                        t3 = a3 >> 8 & 0xFF;
                        int t4 = a0 >> 16 & 0xFF;
                        t2 = te0[t2] ^ te1[t3] ^ te2[t4] ^ te3[a1 >>> 24] ^ roundKeys[roundIdx + 2];
                        t3 = a3 & 0xFF;
                        t4 = a0 >> 8 & 0xFF;
                        int t5 = a1 >> 16 & 0xFF;
                        t3 = te0[t3] ^ te1[t4] ^ te2[t5] ^ te3[a2 >>> 24] ^ roundKeys[roundIdx + 3];

                        w0 = sbox[t0 & 0xFF] & 0xFF ^ ((sbox[t1 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t2 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[roundIdx + 4];
                        w1 = sbox[t1 & 0xFF] & 0xFF ^ ((sbox[t2 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t3 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[roundIdx + 5];
                        w2 = sbox[t2 & 0xFF] & 0xFF ^ ((sbox[t3 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t0 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[roundIdx + 6];
                        w3 = sbox[t3 & 0xFF] & 0xFF ^ ((sbox[t0 >> 8 & 0xFF] & 0xFF) << 8) ^ ((sbox[t1 >> 16 & 0xFF] & 0xFF) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[roundIdx + 7];
                    }
                    boolean switchDone = false;
                    while (!switchDone) {
                        try {
                            switchDone = true;
                            switch (i % 8) {
                                // dataChar is declared in case 0 but its scope is the whole switch
                                // block, so the later cases assign it before reading it.
                                case 0:
                                    int dataChar = chars[i];
                                    chars[i] = (char) ((w0 >> 16) ^ dataChar);
                                    break;
                                case 1:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w0) ^ dataChar);
                                    break;
                                case 2:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w1 >> 16) ^ dataChar);
                                    break;
                                case 3:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w1) ^ dataChar);
                                    break;
                                case 4:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w2 >> 16) ^ dataChar);
                                    break;
                                case 5:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w2) ^ dataChar);
                                    break;
                                case 6:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w3 >> 16) ^ dataChar);
                                    break;
                                case 7:
                                    dataChar = chars[i];
                                    chars[i] = (char) ((w3) ^ dataChar);
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return new String(chars);
    }

    /**
     * Java initializes these fields in declaration order the first time Text is used. Each field
     * passes its literal through unpack and then through decodeString, so the first field builds
     * fallbackKeyTables and then keyTables.
     */
    public static class Text {
        public static final String firstText = decodeString(unpack(""));

        public static final String secondText = decodeString(unpack(""));

        public static final String thirdText = decodeString(unpack(""));

        public static final String fourthText = decodeString(unpack(""));
    }
}
