/*
 * Mutable holder for the four OAuth 1.0 values that OAuthSigner reads. Each starts as an empty
 * string, and the setters store whatever is passed, including null.
 */
package com.ralnevan.android.utils;

public final class OAuthCredentials {
	private String consumerKey = "";
	private String consumerSecret = "";
	private String token = "";
	private String tokenSecret = "";

	public final String getConsumerKey() {
		return this.consumerKey;
	}

	public final void setConsumerKey(final String key) {
		this.consumerKey = key;
	}

	public final String getConsumerSecret() {
		return this.consumerSecret;
	}

	public final void setConsumerSecret(final String secret) {
		this.consumerSecret = secret;
	}

	public final String getToken() {
		return this.token;
	}

	public final void setToken(final String token) {
		this.token = token;
	}

	public final String getTokenSecret() {
		return this.tokenSecret;
	}

	public final void setTokenSecret(final String secret) {
		this.tokenSecret = secret;
	}
}
