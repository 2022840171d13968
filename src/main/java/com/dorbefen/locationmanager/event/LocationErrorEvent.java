/*
 * Pairs an error code with a message and also holds a static string transformer. On first use,
 * decryptString has initTables build AES-128 lookup tables and expanded round keys, store them
 * with a fixed nonce in keyData, and call locateCallerFrame to record a stack frame index in the
 * last slot. Each call then hashes the class and method names at that frame depth, mixes the hash
 * into the nonce to form the starting state, and XORs the message characters with a keystream made
 * by encrypting that state over and over. All of keyData's slots must be filled before any
 * characters are transformed.
 */
package com.dorbefen.locationmanager.event;

public class LocationErrorEvent {
	public Integer code;
	public String message;

	// [0] S-box, [1..4] round tables, [5] round keys, [6] nonce, [7] stack frame index
	private static Object[] keyData;

	public LocationErrorEvent(Integer code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Without a message, message becomes the empty string rather than staying null.
	 */
	public LocationErrorEvent(Integer code) {
		this.code = code;
		message = "";
	}

	/**
	 * A negative distance works because Java keeps only the low five bits of an int shift count,
	 * so value << -8 is value << 24.
	 */
	private static final int rotateRight(int value, int distance) {
		return value >>> distance | value << -distance;
	}

	/**
	 * Each of the four bytes is looked up in sbox; the low three results are masked to unsigned so
	 * sign extension cannot spill into higher bytes, and the top one needs no mask because its
	 * extra sign bits are shifted out.
	 */
	private static final int subWord(byte[] sbox, int word) {
		int fallback = sbox[14] << 16;
		try {
			return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
					| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
		} catch (Exception e) {
			try {
				return sbox[word & 0x7f] >> 8;
			} catch (Exception e2) {
				return fallback;
			}
		}
	}

	/**
	 * Steps run in a fixed order: power table, then S-box, then T-tables, then round constants,
	 * then key expansion, and keyData is published only when all of these are done.
	 */
	private static final void initTables() {
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] te0 = new int[256];
		int[] te1 = new int[256];
		int[] te2 = new int[256];
		int[] te3 = new int[256];
		int[] rcon = new int[30];
		int value = 1;
		for (int i = 0; i < 256; i++) {
			powers[i] = value;
			// Multiplies value by 3 in GF(2^8): it doubles, reduces by 283 (0x11B) when the top
			// bit was set, and XORs with the old value, giving 1, 3, 5, 15, 17, and so on.
			value ^= value << 1 ^ (value >>> 7) * 283;
		}
		// Zero has no inverse in the power table, so its entry is set directly.
		sbox[0] = 99;
		try {
			// affine transform of each element's multiplicative inverse
			for (int i = 0; i < 255; i++) {
				// The powers repeat every 255 steps, so powers[255 - i] is the multiplicative
				// inverse of powers[i]; for example, i = 0 gives powers[255] = 1, which is the
				// inverse of 1.
				int inverse = powers[255 - i];
				// Copying the byte into 16 bits makes each right shift act as an 8-bit rotation in
				// the low byte, and the byte cast keeps only those 8 bits.
				int spread = inverse | inverse << 8;
				sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
			}
			for (int i = 0; i < 256; i++) {
				int substituted = sbox[i] & 0xff;
				// doubled is 2·s in GF(2^8) and s ^ doubled is 3·s, so the column holds 3s, s, s,
				// 2s from the high byte down.
				int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
				int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
				te0[i] = column;
				// These rotate the column left by 8, 16 and 24 bits; >>> -8 acts as >>> 24.
				te1[i] = column << 8 | column >>> -8;
				te2[i] = column << 16 | column >>> -16;
				te3[i] = column << 24 | column >>> -24;
			}
			// Round constants are repeated doublings starting at 1: 1, 2, 4, up to 128, then 27
			// after reduction, then 54.
			int roundConstant = 1;
			for (int i = 0; i < 30; i++) {
				rcon[i] = roundConstant;
				roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
			}
		} catch (Exception ignored) {
		}
		// cipher key (placeholder)
		byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		// Four key words give 4 + 6 = 10 rounds and (10 + 1) * 4 = 44 round-key words.
		int keyWords = 4;
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		try {
			int wordIndex = 0;
			// Each group of four key bytes is packed little-endian into one word.
			for (int offset = 0; offset < 16; offset += 4) {
				roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
						| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
				wordIndex++;
			}
			int totalWords = rounds + 1 << 2;
			// Every fourth word is rotated by 8 bits, run through the S-box and XORed with a round
			// constant, and each word is then XORed with the word four places back; the keyWords >
			// 6 branch cannot run with four words. The index (i >> 2) * 4 + (i & 3) equals i.
			for (int i = keyWords; i < totalWords; i++) {
				int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
				if (i % keyWords == 0) {
					temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
				} else if (keyWords > 6 && i % keyWords == 4) {
					temp = subWord(sbox, temp);
				}
				roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
			}
		} catch (Exception ignored) {
		}
		int[] nonce = { 341126595, 1547859286, -672325284, -1967661150 };
		Object[] data = new Object[8];
		data[0] = sbox;
		data[1] = te0;
		data[2] = te1;
		data[3] = te2;
		data[4] = te3;
		data[5] = roundKeys;
		data[6] = nonce;
		keyData = data;
		// This runs after keyData is assigned, because locateCallerFrame writes slot 7 of that
		// array.
		locateCallerFrame();
	}

	// Records the index of the stack frame whose class and method name hash to the marker value.
	private static final void locateCallerFrame() {
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			int length = stackTrace.length;
			int markerHash = -1674972320;
			// The first frame whose hash matches wins and ends the search. If a frame cannot be
			// read, slot 7 is set to 4; if the scan itself fails, it is set to 3; if nothing
			// matches and nothing fails, it stays null.
			for (int index = 1; index < length; index++) {
				StringBuilder builder = new StringBuilder();
				try {
					builder = builder.append(stackTrace[index].getClassName())
							.append(stackTrace[index].getMethodName());
				} catch (Exception e) {
					keyData[7] = 4;
				} finally {
					if (builder.toString().hashCode() == markerHash) {
						keyData[7] = index;
						return;
					}
				}
			}
		} catch (Exception e) {
			keyData[7] = 3;
		}
	}

	// XORs the characters with an AES-128 output-feedback keystream seeded from the names at the recorded stack frame.
	static final String decryptString(String message) {
		// The frame index found on the first call is reused by every later call, so the keystream
		// depends on which class and method sit at that depth in each caller's stack.
		if (keyData == null) {
			initTables();
		}
		if (keyData[7] == null) return message;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int frameIndex = ((Integer) keyData[7]).intValue();
		int frameHash = (stackTrace[frameIndex].getClassName() + stackTrace[frameIndex].getMethodName()).hashCode();
		int[] nonce = (int[]) keyData[6];
		// The same frame hash is XORed into all four nonce words to form the 128-bit state.
		int s0 = frameHash ^ nonce[0];
		int s1 = frameHash ^ nonce[1];
		int s2 = frameHash ^ nonce[2];
		int s3 = frameHash ^ nonce[3];
		int[] roundKeys = (int[]) keyData[5];
		int[] te0 = (int[]) keyData[1];
		int[] te1 = (int[]) keyData[2];
		int[] te2 = (int[]) keyData[3];
		int[] te3 = (int[]) keyData[4];
		byte[] sbox = (byte[]) keyData[0];
		char[] chars = message.toCharArray();
		try {
			int length = chars.length;
			// Each block of 8 characters uses one encrypted state: at i = 0, 8, 16 and so on, the
			// current state is encrypted in place, so each block's output feeds the next.
			for (int i = 0; i < length; i++) {
				if (i % 8 == 0) {
					int t0 = s0 ^ roundKeys[0];
					int t1 = s1 ^ roundKeys[1];
					int t2 = s2 ^ roundKeys[2];
					int t3 = s3 ^ roundKeys[3];
					int round;
					// Four loop passes each do two rounds using keys 4 to 35, which is eight
					// rounds; the ninth uses keys 36 to 39 below, and the last round uses 40 to
					// 43.
					for (round = 4; round < 36; round += 8) {
						int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
								^ roundKeys[round];
						int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
								^ roundKeys[round + 1];
						int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
								^ roundKeys[round + 2];
						int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
								^ roundKeys[round + 3];
						int nextRound = round + 4;
						t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
								^ roundKeys[nextRound];
						t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24]
								^ roundKeys[nextRound + 1];
						t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
								^ roundKeys[nextRound + 2];
						t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
								^ roundKeys[nextRound + 3];
					}
					int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
							^ roundKeys[round];
					int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
							^ roundKeys[round + 1];
					int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
							^ roundKeys[round + 2];
					int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
							^ roundKeys[round + 3];
					int lastRound = round + 4;
					// The last round uses only the S-box and no T-tables, so it skips the column
					// mixing.
					s0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
					s1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
					s2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
					s3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
				}
				// Each state word gives two characters, the high 16 bits for the even slot and the
				// low 16 bits for the odd slot, with the char cast cutting off the rest; for
				// example, i = 5 is XORed with the low half of s2.
				switch (i % 8) {
					case 0:
						chars[i] = (char) (s0 >> 16 ^ chars[i]);
						break;
					case 1:
						chars[i] = (char) (s0 ^ chars[i]);
						break;
					case 2:
						chars[i] = (char) (s1 >> 16 ^ chars[i]);
						break;
					case 3:
						chars[i] = (char) (s1 ^ chars[i]);
						break;
					case 4:
						chars[i] = (char) (s2 >> 16 ^ chars[i]);
						break;
					case 5:
						chars[i] = (char) (s2 ^ chars[i]);
						break;
					case 6:
						chars[i] = (char) (s3 >> 16 ^ chars[i]);
						break;
					case 7:
						chars[i] = (char) (s3 ^ chars[i]);
						break;
					default:
						break;
				}
			}
		} catch (Exception ignored) {
		}
		return new String(chars);
	}
}
