/*
 * Builds signed OAuth 1.0 HMAC-SHA1 request parameters. After setCredentials, sign percent-encodes
 * the caller's parameters and adds consumer key, nonce, method, timestamp, token and version. It
 * then builds the base string method&url&params from the sorted map, signs it and stores
 * oauth_signature. buildParameterString then returns the same sorted pairs, signature included,
 * for the request.
 */
package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class OAuthSigner {
	/**
	 * The TreeMap keeps keys sorted, which the base string relies on. Each sign call starts it
	 * afresh, so it holds only the last signed request.
	 */
	private TreeMap<String, String> parameters = new TreeMap<String, String>();
	/**
	 * Must be set before sign; a null value fails at getConsumerKey.
	 */
	private OAuthCredentials credentials;

	public final String buildParameterString() {
		return buildSortedParameterString(parameters);
	}

	public final void setCredentials(final OAuthCredentials credentials) {
		this.credentials = credentials;
	}

	public final void sign(final String httpMethod, final String url, final TreeMap<String, String> postParameters) {
		try {
			// Clearing drops the previous call's pairs, including its old signature.
			this.parameters.clear();
			for (String key : postParameters.keySet()) {
				String value = postParameters.get(key);

				this.parameters.put(percentEncode(key), percentEncode(value));
			}

			// The oauth_ values go through plain URLEncoder rather than percentEncode, so a space
			// in a key or token would become "+".
			this.parameters.put("oauth_consumer_key", URLEncoder.encode(this.credentials.getConsumerKey(),
					"UTF-8"));

			StringBuffer buffer = new StringBuffer(6);
			final String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			SecureRandom rand = new SecureRandom();
			int numChars = 6;
			// 62 characters over 6 places gives 62^6 = 56,800,235,584 possible nonces.
			for (int i = 0; i < numChars; i++) {
				buffer.append(characters.charAt(rand.nextInt(characters.length())));
			}

			this.parameters.put("oauth_nonce", URLEncoder.encode(new String(buffer), "UTF-8"));
			this.parameters.put("oauth_signature_method", URLEncoder.encode("HMAC-SHA1", "UTF-8"));
			// Milliseconds are truncated to whole seconds, so 12999 ms becomes 12.
			final long seconds = TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS);
			this.parameters.put("oauth_timestamp", URLEncoder.encode(Long.toString(seconds), "UTF-8"));
			this.parameters.put("oauth_token", URLEncoder.encode(this.credentials.getToken(), "UTF-8"));
			this.parameters.put("oauth_version", URLEncoder.encode("1.0", "UTF-8"));

			String signatureBase = buildSignatureBaseString(httpMethod, url, this.parameters);

			// The key is consumerSecret&tokenSecret, so with no token secret it ends in "&".
			final String hmac = Crypt.hmacSha1(this.credentials.getConsumerSecret() + "&"
					+ this.credentials.getTokenSecret(), signatureBase);
			// Base64 output can hold "+", "/" and "=", which are encoded here, for example "=" to
			// "%3D". The signature is added after the base string is built, so it is not signed
			// itself.
			this.parameters.put("oauth_signature", URLEncoder.encode(hmac, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * RFC 3986 encoding, as OAuth asks: a space becomes %20 and "*" becomes %2A, while "~" stays.
	 */
	private static String percentEncode(final String value) throws UnsupportedEncodingException {
		// For example "a b*~" becomes "a%20b%2A~".
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String buildSignatureBaseString(final String requestMethod, final String requestUrl,
			final TreeMap<String, String> parameters) {
		String parameterString = buildSortedParameterString(parameters);

		String result = "";

		try {
			result = URLEncoder.encode(requestMethod, "UTF-8");
			result += "&";
			result += URLEncoder.encode(requestUrl, "UTF-8");
			result += "&";
			// The joined string is encoded again, so "=" becomes %3D, "&" becomes %26 and an
			// existing %20 becomes %2520.
			result += URLEncoder.encode(parameterString, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String buildSortedParameterString(final TreeMap<String, String> parameterMap) {
		int i = 0;
		String result = "";
		for (String key : parameterMap.keySet()) {
			// The counter puts "&" only between pairs; an empty map gives "".
			if (i != 0) {
				result += "&";
			}
			result += key;
			result += "=";
			result += parameterMap.get(key);
			i++;
		}

		return result;
	}
}
