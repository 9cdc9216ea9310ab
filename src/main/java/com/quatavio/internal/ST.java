/*
 * Decodes a string by Base64-decoding it, XORing each byte with a key that repeats by index modulo
 * its length, and reading the bytes as UTF-8. Null or empty input is returned unchanged.
 */
package com.quatavio.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class ST {

	/*
	 * Repeating XOR key applied to the Base64-decoded bytes.
	 */
	private static final byte[] xorKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

	private ST() {
	}

	public static String d(String value) {
		if (value == null || value.isEmpty()) {
			return value;
		}

		byte[] encodedBytes = Base64.decode(value, Base64.NO_WRAP);
		for (int i = 0; i < encodedBytes.length; i++) {
			encodedBytes[i] = (byte) (encodedBytes[i] ^ xorKey[i % xorKey.length]);
		}
		return new String(encodedBytes, StandardCharsets.UTF_8);
	}
}
