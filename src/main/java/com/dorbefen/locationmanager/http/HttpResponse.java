package com.dorbefen.locationmanager.http;

/**
 * Holds an HTTP status code and body text, plus two static string decoders that each build a
 * block-cipher state once and XOR a keystream over a string's characters.
 */
public class HttpResponse {
    public int status;
    public String responseText = "";

    public HttpResponse(int status, String responseText) {
        this.status = status;
        // A null body leaves responseText as the empty string, so readers never see null from this
        // constructor.
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    /**
     * Only 200, 201 and 204 count as success; any other code, including other 2xx codes such as
     * 202, returns false.
     */
    public Boolean isSuccess() {
        return ((status == 200) || (status == 201) || (status == 204));
    }

    // S-box, four round tables, expanded key, IV and the index of the stack frame used as key material.
    private static Object[] cipherState;

    /**
     * Shift counts are masked to five bits, so a count of 0 gives (value | value), which is the
     * value unchanged.
     */
    private static final int rotateRight(int value, int count) {
        return (value >>> count) | (value << (32 - count));
    }

    /**
     * Substitutes each of the four bytes of word through sbox. Every index is masked to 0..255, so
     * with a 256-entry sbox neither fallback branch is reached.
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = (sbox[14] << 16);
        try {
            return ((sbox[(word >> 24) & 0xff] << 24) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16)
                    | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | (sbox[word & 0xff] & 0xff));
        } catch (Exception e) {
            try {
                return (sbox[(word & 0x7f)] >> 8);
            } catch (Exception e2) {
                return result;
            }
        }
    }

    private static final void initCipherState() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        long limit = Long.MAX_VALUE;
        int i, t;
        // Each step multiplies t by 3 in GF(2^8) reduced by 283 (0x11B), so pow[i] holds 3^i.
        // Since 3 generates the field, pow[0..254] covers all 255 non-zero bytes.
        for (i = 0, t = 1; i < 256; i++) {
            pow[i] = t;
            t ^= (t << 1) ^ (283 * (t >>> 7));
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly instead of by the
        // loop.
        sbox[0] = (byte) 0x63;
        try {
            for (i = 0; i < 255; i++) {
                // pow[255 - i] is the inverse of pow[i], because 3^255 = 1. The shifts that follow
                // apply the affine transform to that inverse.
                t = pow[(255 - i)];
                t |= (t << 8);
                sbox[pow[i]] = (byte) (0x63 ^ (t ^ (t >> 4) ^ (t >> 5) ^ (t >> 6) ^ (t >> 7)));
            }
            for (i = 0; i < 256; i++) {
                int s = (sbox[i] & 0xff);
                // s2 is s multiplied by 2 in the field. The packed word holds the column bytes 3s,
                // s, s, 2s.
                int s2 = ((s << 1) ^ (283 * (s >>> 7)));
                t = (((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2) & 0xffffffff;
                te0[i] = t;
                // Java masks shift counts, so t >>> -8 equals t >>> 24 and this is a left rotation
                // by 8. The te2 and te3 lines rotate by 16 and 24 in the same way.
                te1[i] = ((t << 8) | (t >>> -8));
                te2[i] = ((t << 16) | (t >>> -16));
                te3[i] = ((t << 24) | (t >>> -24));
            }
            // rcon[i] is 2^i in the field: 1, 2, 4, ... 0x80, then 0x1B. Only the first 10 entries
            // are read for a 16-byte key.
            for (i = 0, t = 1; i < 30; i++) {
                rcon[i] = t;
                t = ((t << 1) ^ (283 * (t >>> 7)));
            }
        } catch (Exception e1) {
        }

        // AES-128 key
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int keyLen, nRounds, nK, n, i2, t2;

        // For a 16-byte key: keyLen = 128 bits, nRounds = 10, nK = 4 words, and n = 44 round-key
        // words.
        keyLen = key.length << 3;
        nRounds = (keyLen >> 5) + 6;
        nK = keyLen >> 5;

        n = ((nRounds + 1) << 2);
        int[] K = new int[n];
        try {
            for (t2 = i2 = 0; i2 < keyLen; i2 += 32, t2++) {
                // The index expression reduces to t2. Each word packs four key bytes
                // little-endian, and only the top byte is left unmasked, since its sign bits shift
                // out.
                K[(t2 >> 2) * 4 + (t2 & 3)] = ((key[(i2 >> 3)] & 0xff) |
                        ((key[(i2 >> 3) + 1] & 0xff) << 8) |
                        ((key[(i2 >> 3) + 2] & 0xff) << 16) |
                        ((key[(i2 >> 3) + 3]) << 24));
            }

            for (i2 = nK; i2 < n; i2++) {
                t2 = K[((i2 - 1) >> 2) * 4 + ((i2 - 1) & 3)];
                // Every nK-th word is rotated, substituted and XORed with a round constant. The nK
                // > 6 branch only applies to 256-bit keys, so it never runs here.
                if (i2 % nK == 0) {
                    t2 = (subWord(sbox, rotateRight(t2, 8)) ^ rcon[(i2 / nK) - 1]);
                } else if (nK > 6 && i2 % nK == 4) {
                    t2 = subWord(sbox, t2);
                }
                // Each new word is the word nK positions back XORed with the transformed previous
                // word, so the words must be filled strictly in order.
                K[(i2 >> 2) * 4 + (i2 & 3)] = K[((i2 - nK) >> 2) * 4 + ((i2 - nK) & 3)] ^ t2;
            }
        } catch (Exception e) {
        }
        int[] iv = {-1669389646, -1461516867, 46983132, -534394313};
        cipherState = new Object[]{sbox, te0, te1, te2, te3, K, iv, null};

        // This must run after cipherState is assigned, because it writes slot 7 of that array.
        findCallerIndex();
    }

    // Stores the index of the first stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int x = -1768538605;
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder s = new StringBuilder();
                try {
                    try {
                        s = s.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        cipherState[7] = 4;
                    }
                } finally {
                    // The check sits in finally, so a frame whose names could not be read is still
                    // tested, against whatever text was appended.
                    if (s.toString().hashCode() == x) {
                        cipherState[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherState[7] = 3;
        }
    }

    // Decodes a string by XOR with an AES keystream seeded from the hash of a stack frame.
    static final String getHeaders(String q) {
        // The state is built lazily on the first call and reused after that.
        if (cipherState == null) {
            initCipherState();
        }

        int nr, b0, b1, b2, b3, x0, x1, x2, x3, x;
        char[] input;

        if (cipherState[7] == null) return q;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Reads the frame at the index stored in slot 7. The keystream therefore depends on which
        // class and method sit at that depth on the current stack, and a call from a different
        // depth yields different characters.
        x = ((String) stackTrace[((int) cipherState[7])].getClassName() + stackTrace[(int) cipherState[7]].getMethodName()).hashCode();

        // The 32-bit frame hash is XORed into all four IV words, forming the first cipher input
        // block.
        x0 = x ^ ((int[]) cipherState[6])[0];
        x1 = x ^ ((int[]) cipherState[6])[1];
        x2 = x ^ ((int[]) cipherState[6])[2];
        x3 = x ^ ((int[]) cipherState[6])[3];

        // A null q throws here. An empty q skips the loop and returns an empty string.
        input = q.toCharArray();

        for (int r, i2 = 0; i2 < input.length; i2++) {
            // Each 128-bit block supplies eight 16-bit values, one per character, so a new block
            // is computed every 8 characters.
            if (i2 % 8 == 0) {
                // Words 0 to 3 of the expanded key are the initial whitening. Each pass of the
                // while loop uses 8 more words, and the loop stops at word 36.
                r = 4;
                b0 = x0 ^ ((int[]) cipherState[5])[0];
                b1 = x1 ^ ((int[]) cipherState[5])[1];
                b2 = x2 ^ ((int[]) cipherState[5])[2];
                b3 = x3 ^ ((int[]) cipherState[5])[3];
                nr = 36;
                // The loop makes four passes of two table rounds each. With the single table round
                // below, that gives the nine full rounds of a 10-round cipher.
                while (r < nr) {
                    x0 = ((int[]) cipherState[1])[b0 & 0xff] ^
                            ((int[]) cipherState[2])[(b1 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(b2 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(b3 >>> 24)] ^ ((int[]) cipherState[5])[r++];

                    x1 = ((int[]) cipherState[1])[b1 & 0xff] ^
                            ((int[]) cipherState[2])[(b2 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(b3 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(b0 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                    x2 = ((int[]) cipherState[1])[b2 & 0xff] ^
                            ((int[]) cipherState[2])[(b3 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(b0 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(b1 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                    x3 = ((int[]) cipherState[1])[b3 & 0xff] ^
                            ((int[]) cipherState[2])[(b0 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(b1 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(b2 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                    b0 = ((int[]) cipherState[1])[x0 & 0xff] ^
                            ((int[]) cipherState[2])[(x1 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(x2 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(x3 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                    b1 = ((int[]) cipherState[1])[x1 & 0xff] ^
                            ((int[]) cipherState[2])[(x2 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(x3 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(x0 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                    b2 = ((int[]) cipherState[1])[x2 & 0xff] ^
                            ((int[]) cipherState[2])[(x3 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(x0 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(x1 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                    b3 = ((int[]) cipherState[1])[x3 & 0xff] ^
                            ((int[]) cipherState[2])[(x0 >> 8) & 0xff] ^
                            ((int[]) cipherState[3])[(x1 >> 16) & 0xff] ^
                            ((int[]) cipherState[4])[(x2 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                }
                // This is the ninth full round, which uses key words 36 to 39.
                x0 = ((int[]) cipherState[1])[b0 & 0xff] ^
                        ((int[]) cipherState[2])[(b1 >> 8) & 0xff] ^
                        ((int[]) cipherState[3])[(b2 >> 16) & 0xff] ^
                        ((int[]) cipherState[4])[(b3 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                x1 = ((int[]) cipherState[1])[b1 & 0xff] ^
                        ((int[]) cipherState[2])[(b2 >> 8) & 0xff] ^
                        ((int[]) cipherState[3])[(b3 >> 16) & 0xff] ^
                        ((int[]) cipherState[4])[(b0 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                x2 = ((int[]) cipherState[1])[b2 & 0xff] ^
                        ((int[]) cipherState[2])[(b3 >> 8) & 0xff] ^
                        ((int[]) cipherState[3])[(b0 >> 16) & 0xff] ^
                        ((int[]) cipherState[4])[(b1 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                x3 = ((int[]) cipherState[1])[b3 & 0xff] ^
                        ((int[]) cipherState[2])[(b0 >> 8) & 0xff] ^
                        ((int[]) cipherState[3])[(b1 >> 16) & 0xff] ^
                        ((int[]) cipherState[4])[(b2 >>> 24)] ^ ((int[]) cipherState[5])[r++];
                // The final round skips the mixing tables and uses the plain S-box with key words
                // 40 to 43. That brings r to 44, exactly the length of K.
                b0 = (((byte[]) cipherState[0])[x0 & 0xff] & 0xff) ^
                        ((((byte[]) cipherState[0])[(x1 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherState[0])[(x2 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherState[0])[(x3 >>> 24)] << 24) ^ ((int[]) cipherState[5])[r++];
                b1 = (((byte[]) cipherState[0])[x1 & 0xff] & 0xff) ^
                        ((((byte[]) cipherState[0])[(x2 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherState[0])[(x3 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherState[0])[(x0 >>> 24)] << 24) ^ ((int[]) cipherState[5])[r++];
                b2 = (((byte[]) cipherState[0])[x2 & 0xff] & 0xff) ^
                        ((((byte[]) cipherState[0])[(x3 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherState[0])[(x0 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherState[0])[(x1 >>> 24)] << 24) ^ ((int[]) cipherState[5])[r++];
                b3 = (((byte[]) cipherState[0])[x3 & 0xff] & 0xff) ^
                        ((((byte[]) cipherState[0])[(x0 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherState[0])[(x1 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherState[0])[(x2 >>> 24)] << 24) ^ ((int[]) cipherState[5])[r++];
                // Each encrypted block becomes the input for the next block, so the keystream runs
                // in output-feedback style and every block depends on all the blocks before it.
                x0 = b0;
                x1 = b1;
                x2 = b2;
                x3 = b3;
            }
            try {
                // Even positions take the high 16 bits of a word and odd positions the low 16
                // bits. The char cast drops everything above bit 15.
                switch (i2 & 7) {
                    case 0:
                        input[i2] = ((char) (x0 >> 16 ^ input[i2]));
                        break;

                    case 1:
                        input[i2] = ((char) (x0 ^ input[i2]));
                        break;

                    case 2:
                        input[i2] = ((char) (x1 >> 16 ^ input[i2]));
                        break;

                    case 3:
                        input[i2] = ((char) (x1 ^ input[i2]));
                        break;

                    case 4:
                        input[i2] = ((char) (x2 >> 16 ^ input[i2]));
                        break;

                    case 5:
                        input[i2] = ((char) (x2 ^ input[i2]));
                        break;

                    case 6:
                        input[i2] = ((char) (x3 >> 16 ^ input[i2]));
                        break;

                    case 7:
                        input[i2] = ((char) (x3 ^ input[i2]));
                        break;
                }
            } catch (Exception e) {
            }
        }
        return new String(input);
    }

    /**
     * This matches rotateRight; it is used only by the second key schedule.
     */
    private static final int rotateRightAlt(int value, int count) {
        return (value >>> count) | (value << (32 - count));
    }

    /**
     * This matches subWord; it is used only by the second key schedule.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        int result = (sbox[14] << 16);
        try {
            return ((sbox[(word >> 24) & 0xff] << 24) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16)
                    | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | (sbox[word & 0xff] & 0xff));
        } catch (Exception e) {
            try {
                return (sbox[(word & 0x7f)] >> 8);
            } catch (Exception e2) {
                return result;
            }
        }
    }

    // Second decoder state, laid out like cipherState.
    private static Object[] cipherStateAlt;

    /**
     * Builds the same tables and key schedule as initCipherState. Only the IV words and the frame
     * hash searched for differ.
     */
    private static final void initCipherStateAlt() {
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        long limit = Long.MAX_VALUE;
        int i, t;
        for (i = 0, t = 1; i < 256; i++) {
            pow[i] = t;
            t ^= (t << 1) ^ (283 * (t >>> 7));
        }
        sbox[0] = (byte) 0x63;
        try {
            for (i = 0; i < 255; i++) {
                t = pow[(255 - i)];
                t |= (t << 8);
                sbox[pow[i]] = (byte) (0x63 ^ (t ^ (t >> 4) ^ (t >> 5) ^ (t >> 6) ^ (t >> 7)));
            }
            for (i = 0; i < 256; i++) {
                int s = (sbox[i] & 0xff);
                int s2 = ((s << 1) ^ (283 * (s >>> 7)));
                t = (((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2) & 0xffffffff;
                te0[i] = t;
                te1[i] = ((t << 8) | (t >>> -8));
                te2[i] = ((t << 16) | (t >>> -16));
                te3[i] = ((t << 24) | (t >>> -24));
            }
            for (i = 0, t = 1; i < 30; i++) {
                rcon[i] = t;
                t = ((t << 1) ^ (283 * (t >>> 7)));
            }
        } catch (Exception e1) {
        }

        // AES-128 key
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int keyLen, nRounds, nK, n, i2, t2;

        keyLen = key.length << 3;
        nRounds = (keyLen >> 5) + 6;
        nK = keyLen >> 5;

        n = ((nRounds + 1) << 2);
        int[] K = new int[n];
        try {
            for (t2 = i2 = 0; i2 < keyLen; i2 += 32, t2++) {
                K[(t2 >> 2) * 4 + (t2 & 3)] = ((key[(i2 >> 3)] & 0xff) |
                        ((key[(i2 >> 3) + 1] & 0xff) << 8) |
                        ((key[(i2 >> 3) + 2] & 0xff) << 16) |
                        ((key[(i2 >> 3) + 3]) << 24));
            }

            for (i2 = nK; i2 < n; i2++) {
                t2 = K[((i2 - 1) >> 2) * 4 + ((i2 - 1) & 3)];
                if (i2 % nK == 0) {
                    t2 = (subWordAlt(sbox, rotateRightAlt(t2, 8)) ^ rcon[(i2 / nK) - 1]);
                } else if (nK > 6 && i2 % nK == 4) {
                    t2 = subWordAlt(sbox, t2);
                }
                K[(i2 >> 2) * 4 + (i2 & 3)] = K[((i2 - nK) >> 2) * 4 + ((i2 - nK) & 3)] ^ t2;
            }
        } catch (Exception e) {
        }
        int[] iv = {678471112, -612429820, 767462936, 659250469};
        cipherStateAlt = new Object[]{sbox, te0, te1, te2, te3, K, iv, null};

        // This must run after cipherStateAlt is assigned, because it writes slot 7 of that array.
        findCallerIndexAlt();
    }

    /**
     * Records the first frame, from index 1 onward, whose class and method names hash to the given
     * constant. If nothing matches, slot 7 stays null.
     */
    private static final void findCallerIndexAlt() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int x = 1342020458;
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder s = new StringBuilder();
                try {
                    try {
                        s = s.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                    } catch (Exception e) {
                        cipherStateAlt[7] = 4;
                    }
                } finally {
                    if (s.toString().hashCode() == x) {
                        cipherStateAlt[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherStateAlt[7] = 3;
        }
    }

    /**
     * Works like getHeaders but uses cipherStateAlt, so its keystream comes from a different IV
     * and frame index.
     */
    static final String _access$000(String q) {
        if (cipherStateAlt == null) {
            initCipherStateAlt();
        }

        int nr, b0, b1, b2, b3, x0, x1, x2, x3, x;
        char[] input;

        if (cipherStateAlt[7] == null) return q;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The key depends on the class and method at the stored stack depth in the current call.
        x = ((String) stackTrace[((int) cipherStateAlt[7])].getClassName() + stackTrace[(int) cipherStateAlt[7]].getMethodName()).hashCode();

        x0 = x ^ ((int[]) cipherStateAlt[6])[0];
        x1 = x ^ ((int[]) cipherStateAlt[6])[1];
        x2 = x ^ ((int[]) cipherStateAlt[6])[2];
        x3 = x ^ ((int[]) cipherStateAlt[6])[3];

        input = q.toCharArray();

        for (int r, i2 = 0; i2 < input.length; i2++) {
            // A new 16-byte block is computed every 8 characters, with 16 bits used per character.
            if (i2 % 8 == 0) {
                r = 4;
                b0 = x0 ^ ((int[]) cipherStateAlt[5])[0];
                b1 = x1 ^ ((int[]) cipherStateAlt[5])[1];
                b2 = x2 ^ ((int[]) cipherStateAlt[5])[2];
                b3 = x3 ^ ((int[]) cipherStateAlt[5])[3];
                nr = 36;
                while (r < nr) {
                    x0 = ((int[]) cipherStateAlt[1])[b0 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(b1 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(b2 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(b3 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    x1 = ((int[]) cipherStateAlt[1])[b1 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(b2 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(b3 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(b0 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    x2 = ((int[]) cipherStateAlt[1])[b2 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(b3 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(b0 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(b1 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    x3 = ((int[]) cipherStateAlt[1])[b3 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(b0 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(b1 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(b2 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    b0 = ((int[]) cipherStateAlt[1])[x0 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(x1 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(x2 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(x3 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    b1 = ((int[]) cipherStateAlt[1])[x1 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(x2 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(x3 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(x0 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    b2 = ((int[]) cipherStateAlt[1])[x2 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(x3 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(x0 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(x1 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                    b3 = ((int[]) cipherStateAlt[1])[x3 & 0xff] ^
                            ((int[]) cipherStateAlt[2])[(x0 >> 8) & 0xff] ^
                            ((int[]) cipherStateAlt[3])[(x1 >> 16) & 0xff] ^
                            ((int[]) cipherStateAlt[4])[(x2 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                }
                x0 = ((int[]) cipherStateAlt[1])[b0 & 0xff] ^
                        ((int[]) cipherStateAlt[2])[(b1 >> 8) & 0xff] ^
                        ((int[]) cipherStateAlt[3])[(b2 >> 16) & 0xff] ^
                        ((int[]) cipherStateAlt[4])[(b3 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                x1 = ((int[]) cipherStateAlt[1])[b1 & 0xff] ^
                        ((int[]) cipherStateAlt[2])[(b2 >> 8) & 0xff] ^
                        ((int[]) cipherStateAlt[3])[(b3 >> 16) & 0xff] ^
                        ((int[]) cipherStateAlt[4])[(b0 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                x2 = ((int[]) cipherStateAlt[1])[b2 & 0xff] ^
                        ((int[]) cipherStateAlt[2])[(b3 >> 8) & 0xff] ^
                        ((int[]) cipherStateAlt[3])[(b0 >> 16) & 0xff] ^
                        ((int[]) cipherStateAlt[4])[(b1 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                x3 = ((int[]) cipherStateAlt[1])[b3 & 0xff] ^
                        ((int[]) cipherStateAlt[2])[(b0 >> 8) & 0xff] ^
                        ((int[]) cipherStateAlt[3])[(b1 >> 16) & 0xff] ^
                        ((int[]) cipherStateAlt[4])[(b2 >>> 24)] ^ ((int[]) cipherStateAlt[5])[r++];
                b0 = (((byte[]) cipherStateAlt[0])[x0 & 0xff] & 0xff) ^
                        ((((byte[]) cipherStateAlt[0])[(x1 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherStateAlt[0])[(x2 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherStateAlt[0])[(x3 >>> 24)] << 24) ^ ((int[]) cipherStateAlt[5])[r++];
                b1 = (((byte[]) cipherStateAlt[0])[x1 & 0xff] & 0xff) ^
                        ((((byte[]) cipherStateAlt[0])[(x2 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherStateAlt[0])[(x3 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherStateAlt[0])[(x0 >>> 24)] << 24) ^ ((int[]) cipherStateAlt[5])[r++];
                b2 = (((byte[]) cipherStateAlt[0])[x2 & 0xff] & 0xff) ^
                        ((((byte[]) cipherStateAlt[0])[(x3 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherStateAlt[0])[(x0 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherStateAlt[0])[(x1 >>> 24)] << 24) ^ ((int[]) cipherStateAlt[5])[r++];
                b3 = (((byte[]) cipherStateAlt[0])[x3 & 0xff] & 0xff) ^
                        ((((byte[]) cipherStateAlt[0])[(x0 >> 8) & 0xff] & 0xff) << 8) ^
                        ((((byte[]) cipherStateAlt[0])[(x1 >> 16) & 0xff] & 0xff) << 16) ^
                        (((byte[]) cipherStateAlt[0])[(x2 >>> 24)] << 24) ^ ((int[]) cipherStateAlt[5])[r++];
                // The block output feeds the next block, so characters must be processed in order
                // from index 0.
                x0 = b0;
                x1 = b1;
                x2 = b2;
                x3 = b3;
            }
            try {
                // Even positions XOR with the high half of a word and odd positions with the low
                // half.
                switch (i2 & 7) {
                    case 0:
                        input[i2] = ((char) (x0 >> 16 ^ input[i2]));
                        break;

                    case 1:
                        input[i2] = ((char) (x0 ^ input[i2]));
                        break;

                    case 2:
                        input[i2] = ((char) (x1 >> 16 ^ input[i2]));
                        break;

                    case 3:
                        input[i2] = ((char) (x1 ^ input[i2]));
                        break;

                    case 4:
                        input[i2] = ((char) (x2 >> 16 ^ input[i2]));
                        break;

                    case 5:
                        input[i2] = ((char) (x2 ^ input[i2]));
                        break;

                    case 6:
                        input[i2] = ((char) (x3 >> 16 ^ input[i2]));
                        break;

                    case 7:
                        input[i2] = ((char) (x3 ^ input[i2]));
                        break;
                }
            } catch (Exception e) {
            }
        }
        return new String(input);
    }
}
