/*
 * Static hashing helpers. sha1Hex returns the SHA-1 of a string's default-charset bytes as hex and
 * logs it two ways, while hmacSha1 returns a Base64 HMAC-SHA1, which OAuthSigner uses for
 * signatures.
 */
package com.ralnevan.android.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Crypt {
	public static String sha1Hex(final String s) {
		String hash = null;
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.reset();
			sha1.update(s.getBytes());
			final byte[] sha1hash = sha1.digest();
			// BigInteger(1, …) reads the digest as positive, and %040x pads with zeros. A digest
			// starting with byte 0x00 still gives 40 characters rather than 38.
			hash = String.format("%040x", new BigInteger(1, sha1hash));

			MLog.verbose("Crypt", "sha-1 format  :" + hash);
			MLog.verbose("Crypt", "sha-1 conv hex:" + toHexString(sha1hash));
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Stays null if SHA-1 is unavailable.
		return hash;
	}

	public static String hmacSha1(final String key, final String data) {
		String encoded = "";
		try {
			final SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "HmacSHA1");

			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keyspec);
			byte[] hmac = mac.doFinal(data.getBytes());

			byte[] encodedBase64Bytes = Base64.encode(hmac);
			encoded = new String(encodedBase64Bytes).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure, such as a null key or data, gives the empty string.
		return encoded;
	}

	private static String toHexString(final byte[] array) {
		final StringBuffer hexString = new StringBuffer();
		for (byte b : array) {
			// Each byte becomes two hex digits, for example 0xA3 to "a3". The 0xf mask drops the
			// sign bits of the shifted negative byte.
			hexString.append(Integer.toHexString((b >> 4) & 0xf)).append(Integer.toHexString(b & 0xf));
		}
		return hexString.toString();
	}
}
