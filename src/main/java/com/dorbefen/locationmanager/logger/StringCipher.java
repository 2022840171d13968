/*
 * Turns encoded strings back into text with a keystream cipher. When decrypt finds no tables,
 * initTables builds them: a substitution table and four round lookup tables built with GF(2^8)
 * arithmetic, 44 round-key words expanded from a 16-byte key, and four fixed starting words.
 * computeStackIndex then records a stack depth. decrypt seeds a 128-bit state from the hash of the
 * class and method name at that depth, repeatedly encrypts the state in ten rounds, and XORs each
 * 16-bit slice of the result into one input character. XOR undoes itself, so the output depends on
 * which frame sits at that depth.
 */
package com.dorbefen.locationmanager.logger;

public class StringCipher {

    /**
     * Shifts right by y and moves the low bits to the top; Java masks shift counts to 5 bits, so
     * -y acts as 32-y. Example: x=0x12345678 and y=8 give 0x78123456.
     */
    private final static int rotateLeft(int x, int y) {
        return (x >>> y) | (x << -y);
    }

    /**
     * Replaces each of the four bytes of Nk with its entry in sTable, keeping each byte's
     * position. The top byte needs no mask because the 24-bit shift drops its sign-extended bits.
     */
    private final static int substAllBytes(byte[] sTable, int Nk) {
        int Word = (sTable[0xE] << 16);
        try {
            Word = sTable[Nk & 0xFF] & 0xFF | ((sTable[(Nk >> 8) & 0xFF] & 0xFF) << 8) | ((sTable[(Nk >> 16) & 0xFF] & 0xFF) << 16) | (sTable[(Nk >> 24) & 0xFF] << 24);
            return Word;
        } catch (Exception e) {
            try {
                return sTable[Nk & 0x7F] >> 8;
            } catch (Exception e2) {
                return Word;
            }
        }
    }

    private final static void initTables() {
        int[] RCon = new int[30];
        int[] alogTable = new int[256];
        byte[] AES_S = new byte[256];
        int[] AES_T0 = new int[256];
        int[] AES_T1 = new int[256];
        int[] AES_T2 = new int[256];
        int[] AES_T3 = new int[256];

        // powers of 3 in GF(2^8)
        int R = 1;
        // alogTable[n] holds 3^n modulo 0x11B: R ^ 2R multiplies by 3, and the 0x11B term reduces
        // the value once bit 8 is set.
        for (int btSupport = 0; btSupport < 256; btSupport++) {
            alogTable[btSupport] = R;
            R ^= (R << 1) ^ ((R >>> 7) * 0x11B);
        }

        // Zero has no inverse, so its entry is set directly to the affine constant.
        AES_S[0] = 0x63;
        try {
            for (int btSupport = 0; btSupport < 255; btSupport++) {
                // alogTable[255-n] is the inverse of alogTable[n]. The byte is doubled into 16
                // bits so that the shifts by 4 to 7 act as rotations, and the result is XORed with
                // 0x63.
                int longs = alogTable[255 - btSupport];
                longs |= longs << 8;
                AES_S[alogTable[btSupport]] = (byte) (longs ^ ((longs >> 4) ^ (longs >> 5) ^ (longs >> 6) ^ (longs >> 7)) ^ 0x63);
            }

            for (int btSupport = 0; btSupport < 256; btSupport++) {
                // Each entry packs a substitution result k and its double m in GF(2^8). From low
                // to high the bytes are m, k, k and k^m (which is 3k); T1 to T3 hold the same word
                // rotated left by 8, 16 and 24 bits.
                int k = AES_S[btSupport] & 0xFF;
                int m = (k << 1) ^ ((k >>> 7) * 0x11B);
                int s = ((k ^ m) << 24) ^ (k << 16) ^ (k << 8) ^ m;

                AES_T0[btSupport] = s;
                AES_T1[btSupport] = (s << 8) | (s >>> -8);
                AES_T2[btSupport] = (s << 16) | (s >>> -16);
                AES_T3[btSupport] = (s << 24) | (s >>> -24);
            }

            R = 1;
            // RCon[n] holds 2^n in the same field and is used in the key expansion.
            for (int btSupport = 0; btSupport < 30; btSupport++) {
                RCon[btSupport] = R;
                R = (R << 1) ^ ((R >>> 7) * 0x11B);
            }
        } catch (Exception e) {
            // tables stay as far as they were filled
        }

        int[] AES_KT = new int[4];

        // 16-byte key (placeholder)
        byte[] bKey = new byte[16];

        // Four key words give ten rounds and 4*(10+1)=44 schedule words.
        int Nk = 4;
        int Nr = (Nk + 6);

        int[] w = new int[4 * (Nr + 1)];

        int i = 0;
        int x = 0;
        // Loads the key bytes four at a time, little-endian, into words 0 to 3.
        while (i < 16) {
            w[((x >> 2) * 4 + x) & 3] = (bKey[i] & 0xFF) |
                    ((bKey[i + 1] & 0xFF) << 8) |
                    ((bKey[i + 2] & 0xFF) << 16) |
                    (bKey[i + 3] << 24);
            i += 4;
            x++;
        }

        int len = (Nr + 1) << 2;
        // Each new word is the word four back XORed with the previous word. At every fourth index,
        // the previous word is first rotated by 8 bits, byte-substituted and XORed with
        // RCon[i/4-1]; for example, i=4 uses RCon[0]=1.
        for (i = Nk; i < len; i++) {
            int w2 = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % Nk == 0) {
                w2 = substAllBytes(AES_S, rotateLeft(w2, 8)) ^ RCon[(i / Nk) - 1];
            }
            else if (Nk > 6 && i % Nk == 4) {
                w2 = substAllBytes(AES_S, w2);
            }

            w[(i >> 2) * 4 + (i & 3)] = w[((i - Nk) >> 2) * 4 + ((i - Nk) & 3)] ^ w2;
        }

        // Fixed words that decrypt XORs with the seed to form the starting state.
        AES_KT[0] = 1859206547;
        AES_KT[2] = 43667485;
        AES_KT[1] = -1498269760;
        AES_KT[3] = -511635825;
        // Slot layout read by decrypt: 0 holds the substitution bytes, 1 to 4 the round tables, 5
        // the round keys, 6 the starting words and 7 the stack depth, which stays null until
        // computeStackIndex sets it.
        decodedTables = new Object[] {
                                AES_S,
                                AES_T0,
                                AES_T1,
                                AES_T2,
                                AES_T3,
                                w,
                                AES_KT,
                                null
                            };

        computeStackIndex();

    }

    /**
     * Null until initTables has run; decrypt checks it so the tables are built on first use.
     */
    private static Object[] decodedTables;

    // Finds the stack depth of the frame whose class and method hash to the expected value
    private static final void computeStackIndex() {
        // Scans frames from index 1 and stores the first depth whose class name plus method name
        // has the expected hash. If no frame matches, slot 7 stays null.
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            for (int i = 1, len = ste.length; i < len; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb.append(ste[i].getClassName()).append(ste[i].getMethodName());
                } catch (Exception e) {
                    decodedTables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -1915985401) {
                        decodedTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            decodedTables[7] = 3;
        }
    }

    final static String decrypt(String encodeString) {
        if (decodedTables == null) initTables();

        // With no stored depth, the input is returned unchanged.
        if (decodedTables[7] == null) return encodeString;
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The depth found at setup is reused on every call, so the seed is the hash of whichever
        // frame sits at that depth now.
        int seed = (ste[((Integer) decodedTables[7]).intValue()].getClassName() + ste[((Integer) decodedTables[7]).intValue()].getMethodName()).hashCode();
        int[] ivWords = (int[]) decodedTables[6];
        // The state starts as the seed XORed into each of the four fixed words.
        int s0 = seed ^ ivWords[0];
        int s1 = seed ^ ivWords[1];
        int s2 = seed ^ ivWords[2];
        int s3 = seed ^ ivWords[3];
        int[] roundKeys = (int[]) decodedTables[5];
        int[] t0 = (int[]) decodedTables[1];
        int[] t1 = (int[]) decodedTables[2];
        int[] t2 = (int[]) decodedTables[3];
        int[] t3 = (int[]) decodedTables[4];
        byte[] sbytes = (byte[]) decodedTables[0];

        char[] decodedString = encodeString.toCharArray();

        try {
            int l = decodedString.length;

            for (int i = 0; i < l; i++) {
                // A new block is made every eight characters, because each 128-bit block yields
                // eight 16-bit slices. The block also becomes the next state, so each block
                // depends on all earlier ones.
                if (i % 8 == 0) {
                    // encrypt the running block; the result is the next keystream block
                    int x0 = s0 ^ roundKeys[0];
                    int x1 = s1 ^ roundKeys[1];
                    int x2 = s2 ^ roundKeys[2];
                    int x3 = s3 ^ roundKeys[3];

                    int byteBlock;
                    // Key words 0 to 3 were XORed in above. Each pass applies two table rounds
                    // with keys 4 to 35, so four passes give eight rounds and leave byteBlock at
                    // 36.
                    for (byteBlock = 4; byteBlock < 36; byteBlock += 8) {
                        int y0 = t0[x0 & 0xFF] ^ t1[(x1 >> 8) & 0xFF] ^ t2[(x2 >> 16) & 0xFF] ^ t3[x3 >>> 24] ^ roundKeys[byteBlock];
                        int y1 = t0[x1 & 0xFF] ^ t1[(x2 >> 8) & 0xFF] ^ t2[(x3 >> 16) & 0xFF] ^ t3[x0 >>> 24] ^ roundKeys[byteBlock + 1];
                        int y2 = t0[x2 & 0xFF] ^ t1[(x3 >> 8) & 0xFF] ^ t2[(x0 >> 16) & 0xFF] ^ t3[x1 >>> 24] ^ roundKeys[byteBlock + 2];
                        int y3 = t0[x3 & 0xFF] ^ t1[(x0 >> 8) & 0xFF] ^ t2[(x1 >> 16) & 0xFF] ^ t3[x2 >>> 24] ^ roundKeys[byteBlock + 3];

                        x0 = t0[y0 & 0xFF] ^ t1[(y1 >> 8) & 0xFF] ^ t2[(y2 >> 16) & 0xFF] ^ t3[y3 >>> 24] ^ roundKeys[byteBlock + 4];
                        x1 = t0[y1 & 0xFF] ^ t1[(y2 >> 8) & 0xFF] ^ t2[(y3 >> 16) & 0xFF] ^ t3[y0 >>> 24] ^ roundKeys[byteBlock + 5];
                        x2 = t0[y2 & 0xFF] ^ t1[(y3 >> 8) & 0xFF] ^ t2[(y0 >> 16) & 0xFF] ^ t3[y1 >>> 24] ^ roundKeys[byteBlock + 6];
                        x3 = t0[y3 & 0xFF] ^ t1[(y0 >> 8) & 0xFF] ^ t2[(y1 >> 16) & 0xFF] ^ t3[y2 >>> 24] ^ roundKeys[byteBlock + 7];
                    }

                    // The ninth round uses keys 36 to 39; the step to 40 then selects the last
                    // four keys.
                    int y0 = t0[x0 & 0xFF] ^ t1[(x1 >> 8) & 0xFF] ^ t2[(x2 >> 16) & 0xFF] ^ t3[x3 >>> 24] ^ roundKeys[byteBlock];
                    int y1 = t0[x1 & 0xFF] ^ t1[(x2 >> 8) & 0xFF] ^ t2[(x3 >> 16) & 0xFF] ^ t3[x0 >>> 24] ^ roundKeys[byteBlock + 1];
                    int y2 = t0[x2 & 0xFF] ^ t1[(x3 >> 8) & 0xFF] ^ t2[(x0 >> 16) & 0xFF] ^ t3[x1 >>> 24] ^ roundKeys[byteBlock + 2];
                    int y3 = t0[x3 & 0xFF] ^ t1[(x0 >> 8) & 0xFF] ^ t2[(x1 >> 16) & 0xFF] ^ t3[x2 >>> 24] ^ roundKeys[byteBlock + 3];
                    byteBlock += 4;

                    // The final round uses only substitution and key words 40 to 43, without the
                    // mixing tables.
                    s0 = (sbytes[y0 & 0xFF] & 0xFF) ^
                            ((sbytes[(y1 >> 8) & 0xFF] & 0xFF) << 8) ^
                            ((sbytes[(y2 >> 16) & 0xFF] & 0xFF) << 16) ^
                            (sbytes[y3 >>> 24] << 24) ^ roundKeys[byteBlock];
                    s1 = (sbytes[y1 & 0xFF] & 0xFF) ^
                            ((sbytes[(y2 >> 8) & 0xFF] & 0xFF) << 8) ^
                            ((sbytes[(y3 >> 16) & 0xFF] & 0xFF) << 16) ^
                            (sbytes[y0 >>> 24] << 24) ^ roundKeys[byteBlock + 1];
                    s2 = (sbytes[y2 & 0xFF] & 0xFF) ^
                            ((sbytes[(y3 >> 8) & 0xFF] & 0xFF) << 8) ^
                            ((sbytes[(y0 >> 16) & 0xFF] & 0xFF) << 16) ^
                            (sbytes[y1 >>> 24] << 24) ^ roundKeys[byteBlock + 2];
                    s3 = (sbytes[y3 & 0xFF] & 0xFF) ^
                            ((sbytes[(y0 >> 8) & 0xFF] & 0xFF) << 8) ^
                            ((sbytes[(y1 >> 16) & 0xFF] & 0xFF) << 16) ^
                            (sbytes[y2 >>> 24] << 24) ^ roundKeys[byteBlock + 3];
                }

                // Character i takes the high half and then the low half of word (i%8)/2, since the
                // char cast keeps only the low 16 bits of the shifted word. Example: i=3 is XORed
                // with the low 16 bits of s1.
                switch (i % 8) {
                    case 0:
                        decodedString[i] = (char) (decodedString[i] ^ (s0 >> 16));
                        break;
                    case 1:
                        decodedString[i] = (char) (decodedString[i] ^ (s0));
                        break;
                    case 2:
                        decodedString[i] = (char) (decodedString[i] ^ (s1 >> 16));
                        break;
                    case 3:
                        decodedString[i] = (char) (decodedString[i] ^ (s1));
                        break;
                    case 4:
                        decodedString[i] = (char) (decodedString[i] ^ (s2 >> 16));
                        break;
                    case 5:
                        decodedString[i] = (char) (decodedString[i] ^ (s2));
                        break;
                    case 6:
                        decodedString[i] = (char) (decodedString[i] ^ (s3 >> 16));
                        break;
                    case 7:
                        decodedString[i] = (char) (decodedString[i] ^ (s3));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // the characters decoded so far are returned
        }
        // Builds the result from the altered character copy, so the input string is left as it
        // was.
        return new String(decodedString);
    }
}
