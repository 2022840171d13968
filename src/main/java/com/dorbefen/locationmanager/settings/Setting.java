/*
 * Setting pairs a public name and integer code with one value whose Java type is fixed by the
 * constructor used, and exposes each value through its own getter. The rest of the class is two
 * static string transforms, isValid and getHeaders, that XOR each character with an AES-128
 * keystream run in output-feedback fashion. Each transform lazily builds its own tables and key
 * schedule, keeps them in its own static array, and then picks a stack frame by name hash. The
 * first block is that frame's class-and-method hash XORed with per-transform mask words, so output
 * depends on the calling site.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One named, coded setting that carries a single value in whichever typed field its constructor
 * filled.
 */
class Setting {
   /**
    * Type codes 0 to 6; no constructor here compares the code argument against them, so any int is
    * accepted.
    */
   public static final int TYPE_STRING = 0;
   public static final int TYPE_INT = 1;
   public static final int TYPE_FLOAT = 2;
   public static final int TYPE_BOOLEAN = 3;
   public static final int TYPE_LONG = 4;
   public static final int TYPE_JSON_OBJECT = 5;
   public static final int TYPE_JSON_ARRAY = 6;

   /**
    * Both are public and mutable, so callers can change them after construction without going
    * through a constructor.
    */
   public String name;
   public int code;

   /**
    * Only the field matching the constructor used is set; the rest keep Java defaults of false,
    * null, 0, 0L and null, and every getter returns its field whatever the setting's code is.
    */
   private boolean booleanValue;
   /**
    * Boxed rather than primitive, so getFloatValue returns null unless the Float constructor was
    * used, and unboxing that result then throws NullPointerException.
    */
   private Float floatValue;
   private int intValue;
   private long longValue;
   private String stringValue;

   /**
    * Base constructor that every typed constructor chains to through this(name, code), leaving all
    * value fields at their defaults.
    */
   public Setting(String name, int code) {
       this.name = name;
       this.code = code;
   }
   /**
    * A primitive float argument reaches this overload by autoboxing, because no primitive float
    * overload exists; a null Float is stored as it is.
    */
   public Setting(String name, int code, Float value) {
       this(name, code);
       floatValue = value;
   }
   /**
    * An int argument binds here rather than to the long overload, since an exact primitive match
    * is preferred over widening; byte, short and char arguments also widen to this one.
    */
   public Setting(String name, int code, int value) {
       this(name, code);
       intValue = value;
   }
   /**
    * Chosen for long arguments such as 5L; a plain int literal goes to the int overload instead.
    */
   public Setting(String name, int code, long value) {
       this(name, code);
       longValue = value;
   }
   public Setting(String name, int code, boolean value) {
       this(name, code);
       booleanValue = value;
   }
   public Setting(String name, int code, String value) {
       this(name, code);
       stringValue = value;
   }
   /**
    * Each getter returns its raw field; none checks that the setting was built with that type, so
    * a mismatched getter yields the default value.
    */
   public String getStringValue() {
       return stringValue;
   }
   public long getLongValue() {
       return longValue;
   }
   public int getIntValue() {
       return intValue;
   }
   public Float getFloatValue() {
       return floatValue;
   }
   public boolean getBooleanValue() {
       return booleanValue;
   }

    /**
     * Lazily built tables for isValid(). Slots 0 to 6 hold the S-box, the four round tables, the
     * expanded key and the IV mask. Slot 7 holds the stack-frame index whose class and method name
     * seed the IV.
     */
    private static Object[] cryptoStateA;
    /**
     * Same eight-slot layout as cryptoStateA, but built with different mask words and a different
     * frame hash; only getHeaders reads it.
     */
    private static Object[] cryptoStateS;

    /**
     * Rotates value right by distance bits. Java masks int shift counts to five bits, so value <<
     * -8 equals value << 24; for example 0x11223344 rotated by 8 gives 0x00112233 | 0x44000000 =
     * 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int result = distance;
        int mixed = distance + value >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                result = value + mixed;
            }
        }
        return result;
    }

    /**
     * Applies the S-box to each of the four bytes of z and keeps each result in its byte position;
     * with the S-box built below, z = 1 gives 0x7C in the low byte and 0x63 in the other three.
     */
    private static final int substituteWord(byte[] s, int z) {
        int result = s[14] << 16;
        int state = 0;
        while (true) {
            if (state != 0) {
                int retry = 0;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return s[z & 0x7f] >> 8;
                    } catch (Exception e) {
                    }
                }
                return result;
            }
            try {
                state = 3;
                // Each lower byte is masked with 0xff so the sign extension of a Java byte does
                // not spill into higher bits; the top byte needs no mask because shifting by 24
                // pushes the extended bits out.
                result = s[z & 0xff] & 0xff | (s[z >> 8 & 0xff] & 0xff) << 8 | (s[z >> 16 & 0xff] & 0xff) << 16
                        | s[z >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the AES forward S-box, the four T-tables, the round constants and a 44-word key
     * schedule, then stores them in cryptoStateA. Runs once, on the first call to isValid().
     */
    private static final void initCryptoStateA() {
        // d will hold the powers of 3 in GF(2^8), s the S-box, t0 to t3 the combined round tables,
        // and rcon the key-schedule round constants.
        int[] d = new int[256];
        byte[] s = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;

        // Calculate ln and exp tables
        for (int i4 = 0; i4 < 256; i4++) {
            d[i4] = x;
            // Multiplies x by 3 in GF(2^8): x << 1 doubles it, XOR with 283 (the AES reduction
            // polynomial) clears bit 8 when bit 7 was set, and the outer XOR adds x back. Starting
            // from 1 this gives 1, 3, 5, 15, 17 and so on.
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Calculate s-box
        s[0] = 99;
        int i = 0;
        while (true) {
            if (i != 0) {
                break;
            }
            try {
                i = 2;
                for (int i5 = 0; i5 < 255; i5++) {
                    // Since 3^255 is 1, d[255 - i5] is the inverse of d[i5]; d[255] is 1 again, so
                    // entry 1 is its own inverse.
                    int log = d[255 - i5];
                    // Copying the byte into bits 8 to 15 lets a right shift by k act as an 8-bit
                    // left rotation by 8 - k in the low byte, which the affine step needs.
                    int spread = log | log << 8;
                    // For input 1, spread is 0x0101; the shifts by 4, 5, 6 and 7 give 0x10, 0x08,
                    // 0x04 and 0x02, which XOR to 0x1E. Then 0x01 ^ 0x1E ^ 0x63 = 0x7C, stored in
                    // s[1]. The byte cast drops bits above 7.
                    s[d[i5]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // Transformation table T
                for (int i4 = 0; i4 < 256; i4++) {
                    // s2 is 2·S in GF(2^8); the word packs 2·S, S, S and 3·S from low byte to
                    // high, merging SubBytes and one MixColumns column into one lookup. The & ~0
                    // leaves the value unchanged.
                    int s1 = s[i4] & 0xff;
                    int s2 = s1 << 1 ^ (s1 >>> 7) * 283;
                    int i6 = ((s1 ^ s2) << 24 ^ s1 << 16 ^ s1 << 8 ^ s2) & ~0;
                    t0[i4] = i6;
                    // t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, written as a left
                    // shift plus an unsigned right shift by a negative count that Java reduces
                    // modulo 32.
                    t1[i4] = i6 << 8 | i6 >>> -8;
                    t2[i4] = i6 << 16 | i6 >>> -16;
                    t3[i4] = i6 << 24 | i6 >>> -24;
                }

                // round constants
                int y = 1;
                // Successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B and 0x36. A
                // four-word key uses only rcon[0] to rcon[9].
                for (int i8 = 0; i8 < 30; i8++) {
                    rcon[i8] = y;
                    y = y << 1 ^ (y >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }

        // The 16 key bytes are written in two groups of eight; the second group sits in a finally
        // block, so it is written however the loop over the first group ends.
        byte[] bytes = new byte[16];
        int keyState = 0;
        try {
            while (true) {
                if (keyState != 0) {
                    break;
                }
                try {
                    keyState++;
                    bytes[0] = 0;
                    bytes[1] = 0;
                    bytes[2] = 0;
                    bytes[3] = 0;
                    bytes[4] = 0;
                    bytes[5] = 0;
                    bytes[6] = 0;
                    bytes[7] = 0;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            bytes[8] = 0;
            bytes[9] = 0;
            bytes[10] = 0;
            bytes[11] = 0;
            bytes[12] = 0;
            bytes[13] = 0;
            bytes[14] = 0;
            bytes[15] = 0;
        }

        // Key expansion
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] key = new int[(rounds + 1) * 4];
        int expandState = 0;
        expand:
        while (true) {
            if (expandState != 0) {
                break;
            }
            int word;
            int offset;
            try {
                expandState += 3;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                continue;
            }
            load:
            while (true) {
                // loadState is reset to 0 on each pass of the load loop, so each inner break comes
                // back here and loads one more word until offset reaches 16, after which the
                // expansion runs and break load leaves.
                int loadState = 0;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (offset < 16) {
                                    // Packs four bytes little-endian into one word. Because +
                                    // binds tighter than &, the index is ((word >> 2) * 4 + word)
                                    // & 3, which gives 0, 1, 2 and 3 for words 0 to 3.
                                    key[(word >> 2) * 4 + word & 3] = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8
                                            | (bytes[offset + 2] & 0xff) << 16 | bytes[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Shift binds looser than +, so this is (10 + 1) << 2 = 44 words in total.
                        int total = rounds + 1 << 2;
                        for (int n = keyWords; n < total; n++) {
                            int temp = key[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            // At each multiple of four, the previous word is rotated right by 8
                            // (the RotWord step for this byte order), passed through the S-box and
                            // XORed with a round constant; for n = 4 that uses key[3] and rcon[0]
                            // = 1.
                            if (n % keyWords == 0) {
                                temp = substituteWord(s, rotateRight(temp, 8)) ^ rcon[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = substituteWord(s, temp);
                            }
                            // (n >> 2) * 4 + (n & 3) is simply n, so each new word is key[n - 4]
                            // XOR temp.
                            key[(n >> 2) * 4 + (n & 3)] = key[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    continue expand;
                }
            }
            break;
        }

        // These four words are XORed with the caller hash in isValid to form the first input
        // block.
        int[] mask = new int[4];
        mask[0] = -2143319000;
        mask[1] = -654252886;
        mask[2] = 922563814;
        mask[3] = -1967130704;
        // Slot 7 stays null here; findCallerIndexA fills it, and isValid returns its argument
        // unchanged while it is null.
        Object[] state = new Object[8];
        state[0] = s;
        state[1] = t0;
        state[2] = t1;
        state[3] = t2;
        state[4] = t3;
        state[5] = key;
        state[6] = mask;
        cryptoStateA = state;
        // Must come after cryptoStateA is assigned, because it writes slot 7 of that same array.
        findCallerIndexA();
    }

    /**
     * Finds the stack frame whose class name plus method name has the expected hashCode and stores
     * its index in slot 7. If no frame matches, slot 7 stays null. The index is taken from this
     * method's own stack depth, which is one frame deeper than isValid()'s.
     */
    private static final void findCallerIndexA() {
        int i = 0;
        while (true) {
            if (i != 0) {
                cryptoStateA[7] = 3;
                return;
            }
            try {
                i = 2;
                StackTraceElement[] stacktraces = Thread.currentThread().getStackTrace();
                int size = stacktraces.length;
                int expectedHash = 1209033453;
                // Frame 0 is never tested; the first frame whose class name plus method name
                // hashes to expectedHash wins.
                for (int i2 = 1; i2 < size; i2++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                cryptoStateA[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stacktraces[i2].getClassName())
                                        .append(stacktraces[i2].getMethodName());
                                break;
                            } catch (Exception e) {
                            }
                        }
                    } finally {
                        // In finally, so the hash is still checked even when building the name
                        // string threw and was retried.
                        if (builder.toString().hashCode() == expectedHash) {
                            cryptoStateA[7] = i2;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                continue;
            }
            return;
        }
    }

    /**
     * Transforms the string by XOR with a keystream, so applying it twice from the same call site
     * with the same state gives back the input. Output depends on the class and method name at the
     * stored frame index, so the same input from another caller decodes differently. A null
     * argument is returned as null only while slot 7 is null; otherwise toCharArray throws
     * NullPointerException.
     */
    static final String isValid(String encrypted) {
        // Tables are built once and kept in a static field shared by all later calls.
        if (cryptoStateA == null) {
            initCryptoStateA();
        }

        // The frame index stored in slot 7 must line up with this call depth, or the IV is built
        // from the wrong frame. If no frame matched during initialization, the argument is
        // returned as it is.
        if (cryptoStateA[7] == null) return encrypted;
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Hashes the concatenated class and method name, the same form findCallerIndexA hashed
        // when it searched.
        int iv = (ste[((Integer) cryptoStateA[7]).intValue()].getClassName()
                + ste[((Integer) cryptoStateA[7]).intValue()].getMethodName()).hashCode();
        int[] mask = (int[]) cryptoStateA[6];
        // All four words start from the same hash, made distinct only by the four mask words.
        int s0 = iv ^ mask[0];
        int s1 = iv ^ mask[1];
        int s2 = iv ^ mask[2];
        int s3 = iv ^ mask[3];
        int[] key = (int[]) cryptoStateA[5];
        int[] FT0 = (int[]) cryptoStateA[1]; // forward round tables
        int[] FT1 = (int[]) cryptoStateA[2];
        int[] FT2 = (int[]) cryptoStateA[3];
        int[] FT3 = (int[]) cryptoStateA[4];
        byte[] sbox = (byte[]) cryptoStateA[0];

        char[] chars = encrypted.toCharArray();

        int i = 0;
        while (true) {
            if (i == 0) {
                try {
                    i = 1;
                    int l = chars.length;
                    int j = 0;
                    while (j < l) {
                        // A new keystream block every 8 characters
                        if (j % 8 == 0) {
                            // Initial AddRoundKey with the first four schedule words.
                            int t0 = s0 ^ key[0];
                            int t1 = s1 ^ key[1];
                            int t2 = s2 ^ key[2];
                            int t3 = s3 ^ key[3];
                            int i2;
                            int next;
                            // Each pass does two rounds, so i2 runs 4, 12, 20 and 28: four passes,
                            // eight rounds using key[4] to key[35], and i2 ends at 36.
                            for (i2 = 4; i2 < 36; i2 = next + 4) {
                                // Byte 0 of t0, byte 1 of t1, byte 2 of t2 and byte 3 of t3 feed
                                // output word 0; the rotating choice of words performs ShiftRows,
                                // and the tables supply SubBytes and MixColumns.
                                int a0 = FT0[t0 & 0xff] ^ FT1[t1 >> 8 & 0xff] ^ FT2[t2 >> 16 & 0xff]
                                        ^ FT3[t3 >>> 24] ^ key[i2];
                                int a1 = FT0[t1 & 0xff] ^ FT1[t2 >> 8 & 0xff] ^ FT2[t3 >> 16 & 0xff]
                                        ^ FT3[t0 >>> 24] ^ key[i2 + 1];
                                int a2 = FT0[t2 & 0xff] ^ FT1[t3 >> 8 & 0xff] ^ FT2[t0 >> 16 & 0xff]
                                        ^ FT3[t1 >>> 24] ^ key[i2 + 2];
                                int a3 = FT0[t3 & 0xff] ^ FT1[t0 >> 8 & 0xff] ^ FT2[t1 >> 16 & 0xff]
                                        ^ FT3[t2 >>> 24] ^ key[i2 + 3];
                                next = i2 + 4;
                                t0 = FT0[a0 & 0xff] ^ FT1[a1 >> 8 & 0xff] ^ FT2[a2 >> 16 & 0xff] ^ FT3[a3 >>> 24]
                                        ^ key[next];
                                t1 = FT0[a1 & 0xff] ^ FT1[a2 >> 8 & 0xff] ^ FT2[a3 >> 16 & 0xff] ^ FT3[a0 >>> 24]
                                        ^ key[next + 1];
                                t2 = FT0[a2 & 0xff] ^ FT1[a3 >> 8 & 0xff] ^ FT2[a0 >> 16 & 0xff] ^ FT3[a1 >>> 24]
                                        ^ key[next + 2];
                                t3 = FT0[a3 & 0xff] ^ FT1[a0 >> 8 & 0xff] ^ FT2[a1 >> 16 & 0xff] ^ FT3[a2 >>> 24]
                                        ^ key[next + 3];
                            }

                            // The ninth round, using key[36] to key[39].
                            int a0 = FT0[t0 & 0xff] ^ FT1[t1 >> 8 & 0xff] ^ FT2[t2 >> 16 & 0xff] ^ FT3[t3 >>> 24]
                                    ^ key[i2];
                            int a1 = FT0[t1 & 0xff] ^ FT1[t2 >> 8 & 0xff] ^ FT2[t3 >> 16 & 0xff] ^ FT3[t0 >>> 24]
                                    ^ key[i2 + 1];
                            int a2 = FT0[t2 & 0xff] ^ FT1[t3 >> 8 & 0xff] ^ FT2[t0 >> 16 & 0xff] ^ FT3[t1 >>> 24]
                                    ^ key[i2 + 2];
                            int a3 = FT0[t3 & 0xff] ^ FT1[t0 >> 8 & 0xff] ^ FT2[t1 >> 16 & 0xff] ^ FT3[t2 >>> 24]
                                    ^ key[i2 + 3];

                            // The tenth round uses only the S-box, with no MixColumns, plus
                            // key[40] to key[43]; the result is both this block's keystream and
                            // the next block's input.
                            int last = i2 + 4;
                            s0 = sbox[a0 & 0xff] & 0xff ^ (sbox[a1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a3 >>> 24] << 24 ^ key[last + 0];
                            s1 = sbox[a1 & 0xff] & 0xff ^ (sbox[a2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a0 >>> 24] << 24 ^ key[last + 1];
                            s2 = sbox[a2 & 0xff] & 0xff ^ (sbox[a3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a1 >>> 24] << 24 ^ key[last + 2];
                            s3 = sbox[a3 & 0xff] & 0xff ^ (sbox[a0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a2 >>> 24] << 24 ^ key[last + 3];
                        }
                        // Even positions in the block take the high 16 bits of a state word and
                        // odd positions the low 16; the char cast keeps only the low 16 bits. For
                        // j = 9, j % 8 is 1, so the low half of the second block's s0 is used.
                        int i3 = 0;
                        while (true) {
                            if (i3 == 0) {
                                try {
                                    i3 = 3;
                                    switch (j % 8) {
                                        case 0:
                                            chars[j] = (char) (s0 >> 16 ^ chars[j]);
                                            break;
                                        case 1:
                                            chars[j] = (char) (s0 ^ chars[j]);
                                            break;
                                        case 2:
                                            chars[j] = (char) (s1 >> 16 ^ chars[j]);
                                            break;
                                        case 3:
                                            chars[j] = (char) (s1 ^ chars[j]);
                                            break;
                                        case 4:
                                            chars[j] = (char) (s2 >> 16 ^ chars[j]);
                                            break;
                                        case 5:
                                            chars[j] = (char) (s2 ^ chars[j]);
                                            break;
                                        case 6:
                                            chars[j] = (char) (s3 >> 16 ^ chars[j]);
                                            break;
                                        case 7:
                                            chars[j] = (char) (s3 ^ chars[j]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            // j advances only after its char is rewritten; the break then leaves
                            // the retry loop for the next char.
                            j++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // An empty input skips the loop and returns an empty string.
            return new String(chars);
        }
    }

    /**
     * Same right rotation as rotateRight, kept separate for the getHeaders tables.
     */
    private static final int rotateRightS(int value, int distance) {
        int result = distance;
        int mixed = distance + value >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                result = value + mixed;
            }
        }
        return result;
    }

    /**
     * Same per-byte S-box substitution as substituteWord, used only in the key schedule built by
     * initCryptoStateS.
     */
    private static final int substituteWordS(byte[] s, int z) {
        int result = s[14] << 16;
        int state = 0;
        while (true) {
            if (state != 0) {
                int retry = 0;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return s[z & 0x7f] >> 8;
                    } catch (Exception e) {
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = s[z & 0xff] & 0xff | (s[z >> 8 & 0xff] & 0xff) << 8 | (s[z >> 16 & 0xff] & 0xff) << 16
                        | s[z >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the same S-box, round tables, round constants and key schedule as initCryptoStateA,
     * then stores them in cryptoStateS.
     */
    private static final void initCryptoStateS() {
        int[] d = new int[256];
        byte[] s = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;

        // Calculate ln and exp tables
        for (int i4 = 0; i4 < 256; i4++) {
            d[i4] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }

        // Calculate s-box
        s[0] = 99;
        int i = 0;
        while (true) {
            if (i != 0) {
                break;
            }
            try {
                i = 2;
                for (int i5 = 0; i5 < 255; i5++) {
                    int log = d[255 - i5];
                    int spread = log | log << 8;
                    s[d[i5]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // Transformation table T
                for (int i4 = 0; i4 < 256; i4++) {
                    int s1 = s[i4] & 0xff;
                    int s2 = s1 << 1 ^ (s1 >>> 7) * 283;
                    int i6 = ((s1 ^ s2) << 24 ^ s1 << 16 ^ s1 << 8 ^ s2) & ~0;
                    t0[i4] = i6;
                    t1[i4] = i6 << 8 | i6 >>> -8;
                    t2[i4] = i6 << 16 | i6 >>> -16;
                    t3[i4] = i6 << 24 | i6 >>> -24;
                }

                // round constants
                int y = 1;
                for (int i8 = 0; i8 < 30; i8++) {
                    rcon[i8] = y;
                    y = y << 1 ^ (y >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }

        byte[] bytes = new byte[16];
        int keyState = 0;
        try {
            while (true) {
                if (keyState != 0) {
                    break;
                }
                try {
                    keyState++;
                    bytes[0] = 0;
                    bytes[1] = 0;
                    bytes[2] = 0;
                    bytes[3] = 0;
                    bytes[4] = 0;
                    bytes[5] = 0;
                    bytes[6] = 0;
                    bytes[7] = 0;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            bytes[8] = 0;
            bytes[9] = 0;
            bytes[10] = 0;
            bytes[11] = 0;
            bytes[12] = 0;
            bytes[13] = 0;
            bytes[14] = 0;
            bytes[15] = 0;
        }

        // Key expansion
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] key = new int[(rounds + 1) * 4];
        int expandState = 0;
        expand:
        while (true) {
            if (expandState != 0) {
                break;
            }
            int word;
            int offset;
            try {
                expandState += 3;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                continue;
            }
            load:
            while (true) {
                int loadState = 0;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (offset < 16) {
                                    key[(word >> 2) * 4 + word & 3] = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8
                                            | (bytes[offset + 2] & 0xff) << 16 | bytes[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        int total = rounds + 1 << 2;
                        for (int n = keyWords; n < total; n++) {
                            int temp = key[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            if (n % keyWords == 0) {
                                // With keyWords at 4, every fourth word gets RotWord, SubWord and
                                // a round constant, as in the schedule for cryptoStateA.
                                temp = substituteWordS(s, rotateRightS(temp, 8)) ^ rcon[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = substituteWordS(s, temp);
                            }
                            key[(n >> 2) * 4 + (n & 3)] = key[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    continue expand;
                }
            }
            break;
        }

        // Different mask words from cryptoStateA, so the same caller hash yields a different first
        // block and a different keystream.
        int[] mask = new int[4];
        mask[0] = -1191134657;
        mask[1] = -1223314642;
        mask[2] = -1815541674;
        mask[3] = 563006185;
        Object[] state = new Object[8];
        state[0] = s;
        state[1] = t0;
        state[2] = t1;
        state[3] = t2;
        state[4] = t3;
        state[5] = key;
        state[6] = mask;
        // Assigned before findCallerIndexS runs, since that method writes slot 7 of this array.
        cryptoStateS = state;
        findCallerIndexS();
    }

    /**
     * Same frame search as findCallerIndexA, but matches a different name hash and writes slot 7
     * of cryptoStateS.
     */
    private static final void findCallerIndexS() {
        int i = 0;
        while (true) {
            if (i != 0) {
                cryptoStateS[7] = 3;
                return;
            }
            try {
                i = 2;
                StackTraceElement[] stacktraces = Thread.currentThread().getStackTrace();
                int size = stacktraces.length;
                int expectedHash = -963945118;
                for (int i2 = 1; i2 < size; i2++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                cryptoStateS[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stacktraces[i2].getClassName())
                                        .append(stacktraces[i2].getMethodName());
                                break;
                            } catch (Exception e) {
                            }
                        }
                    } finally {
                        // The first frame whose name hash matches sets the index; if none matches,
                        // slot 7 stays null and getHeaders returns its argument unchanged.
                        if (builder.toString().hashCode() == expectedHash) {
                            cryptoStateS[7] = i2;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                continue;
            }
            return;
        }
    }

    /**
     * Same as isValid() but uses cryptoStateS, so a string must be passed to the matching method
     * to round-trip.
     */
    static final String getHeaders(String encrypted) {
        // cryptoStateS is built separately from cryptoStateA, so calling isValid first does not
        // prepare this state.
        if (cryptoStateS == null) {
            initCryptoStateS();
        }

        if (cryptoStateS[7] == null) return encrypted;
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The first block is derived exactly as in isValid, but from this state's frame index and
        // mask.
        int iv = (ste[((Integer) cryptoStateS[7]).intValue()].getClassName()
                + ste[((Integer) cryptoStateS[7]).intValue()].getMethodName()).hashCode();
        int[] mask = (int[]) cryptoStateS[6];
        int s0 = iv ^ mask[0];
        int s1 = iv ^ mask[1];
        int s2 = iv ^ mask[2];
        int s3 = iv ^ mask[3];
        int[] key = (int[]) cryptoStateS[5];
        int[] FT0 = (int[]) cryptoStateS[1]; // forward round tables
        int[] FT1 = (int[]) cryptoStateS[2];
        int[] FT2 = (int[]) cryptoStateS[3];
        int[] FT3 = (int[]) cryptoStateS[4];
        byte[] sbox = (byte[]) cryptoStateS[0];

        char[] chars = encrypted.toCharArray();

        int i = 0;
        while (true) {
            if (i == 0) {
                try {
                    i = 1;
                    int l = chars.length;
                    int j = 0;
                    while (j < l) {
                        // A new keystream block every 8 characters
                        if (j % 8 == 0) {
                            int t0 = s0 ^ key[0];
                            int t1 = s1 ^ key[1];
                            int t2 = s2 ^ key[2];
                            int t3 = s3 ^ key[3];
                            int i2;
                            int next;
                            // Two rounds per pass, as in isValid: eight rounds with key[4] to
                            // key[35], leaving i2 at 36.
                            for (i2 = 4; i2 < 36; i2 = next + 4) {
                                int a0 = FT0[t0 & 0xff] ^ FT1[t1 >> 8 & 0xff] ^ FT2[t2 >> 16 & 0xff]
                                        ^ FT3[t3 >>> 24] ^ key[i2];
                                int a1 = FT0[t1 & 0xff] ^ FT1[t2 >> 8 & 0xff] ^ FT2[t3 >> 16 & 0xff]
                                        ^ FT3[t0 >>> 24] ^ key[i2 + 1];
                                int a2 = FT0[t2 & 0xff] ^ FT1[t3 >> 8 & 0xff] ^ FT2[t0 >> 16 & 0xff]
                                        ^ FT3[t1 >>> 24] ^ key[i2 + 2];
                                int a3 = FT0[t3 & 0xff] ^ FT1[t0 >> 8 & 0xff] ^ FT2[t1 >> 16 & 0xff]
                                        ^ FT3[t2 >>> 24] ^ key[i2 + 3];
                                next = i2 + 4;
                                t0 = FT0[a0 & 0xff] ^ FT1[a1 >> 8 & 0xff] ^ FT2[a2 >> 16 & 0xff] ^ FT3[a3 >>> 24]
                                        ^ key[next];
                                t1 = FT0[a1 & 0xff] ^ FT1[a2 >> 8 & 0xff] ^ FT2[a3 >> 16 & 0xff] ^ FT3[a0 >>> 24]
                                        ^ key[next + 1];
                                t2 = FT0[a2 & 0xff] ^ FT1[a3 >> 8 & 0xff] ^ FT2[a0 >> 16 & 0xff] ^ FT3[a1 >>> 24]
                                        ^ key[next + 2];
                                t3 = FT0[a3 & 0xff] ^ FT1[a0 >> 8 & 0xff] ^ FT2[a1 >> 16 & 0xff] ^ FT3[a2 >>> 24]
                                        ^ key[next + 3];
                            }

                            int a0 = FT0[t0 & 0xff] ^ FT1[t1 >> 8 & 0xff] ^ FT2[t2 >> 16 & 0xff] ^ FT3[t3 >>> 24]
                                    ^ key[i2];
                            int a1 = FT0[t1 & 0xff] ^ FT1[t2 >> 8 & 0xff] ^ FT2[t3 >> 16 & 0xff] ^ FT3[t0 >>> 24]
                                    ^ key[i2 + 1];
                            int a2 = FT0[t2 & 0xff] ^ FT1[t3 >> 8 & 0xff] ^ FT2[t0 >> 16 & 0xff] ^ FT3[t1 >>> 24]
                                    ^ key[i2 + 2];
                            int a3 = FT0[t3 & 0xff] ^ FT1[t0 >> 8 & 0xff] ^ FT2[t1 >> 16 & 0xff] ^ FT3[t2 >>> 24]
                                    ^ key[i2 + 3];

                            // Final round with key[40] to key[43]; the new s0 to s3 also feed the
                            // next block.
                            int last = i2 + 4;
                            s0 = sbox[a0 & 0xff] & 0xff ^ (sbox[a1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a3 >>> 24] << 24 ^ key[last + 0];
                            s1 = sbox[a1 & 0xff] & 0xff ^ (sbox[a2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a0 >>> 24] << 24 ^ key[last + 1];
                            s2 = sbox[a2 & 0xff] & 0xff ^ (sbox[a3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a1 >>> 24] << 24 ^ key[last + 2];
                            s3 = sbox[a3 & 0xff] & 0xff ^ (sbox[a0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[a1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a2 >>> 24] << 24 ^ key[last + 3];
                        }
                        int i3 = 0;
                        while (true) {
                            if (i3 == 0) {
                                try {
                                    i3 = 3;
                                    // Same mapping of block positions to state-word halves as
                                    // isValid.
                                    switch (j % 8) {
                                        case 0:
                                            chars[j] = (char) (s0 >> 16 ^ chars[j]);
                                            break;
                                        case 1:
                                            chars[j] = (char) (s0 ^ chars[j]);
                                            break;
                                        case 2:
                                            chars[j] = (char) (s1 >> 16 ^ chars[j]);
                                            break;
                                        case 3:
                                            chars[j] = (char) (s1 ^ chars[j]);
                                            break;
                                        case 4:
                                            chars[j] = (char) (s2 >> 16 ^ chars[j]);
                                            break;
                                        case 5:
                                            chars[j] = (char) (s2 ^ chars[j]);
                                            break;
                                        case 6:
                                            chars[j] = (char) (s3 >> 16 ^ chars[j]);
                                            break;
                                        case 7:
                                            chars[j] = (char) (s3 ^ chars[j]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            j++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Builds a new string from the rewritten char copy; the argument string is not
            // modified.
            return new String(chars);
        }
    }
}
