package com.ralnevan.android.utils;

/**
 * Base64 for Crypt, handed on to the JDK's encoder.
 */
public final class Base64 {
	public static byte[] encode(final byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
