/*
 * Holds the region, the server mode and the server block chosen from the settings, set by
 * Ralnevan.initialize. The constructor publishes itself as the shared instance, and getInstance
 * throws until that has happened, which DialogManager uses as an initialization check.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

/**
 * Region, server mode and server addresses that Ralnevan.initialize chose.
 */
public final class RalnevanCore {
	private static RalnevanCore instance = null;

	private final Ralnevan.Region region;
	private final Ralnevan.ServerMode serverMode;
	private final JSONObject server;

	RalnevanCore(Ralnevan.Region region, Ralnevan.ServerMode serverMode, JSONObject settings) {
		this.region = region;
		this.serverMode = serverMode;
		// Selects the entry under servers whose key is the mode's name, SANDBOX or PRODUCTION.
		this.server = settings.optJSONObject("servers").optJSONObject(serverMode.name());
		instance = this;
	}

	public static RalnevanCore getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("Ralnevan is not initialized yet.");
		}
		return instance;
	}

	public Ralnevan.Region getRegion() {
		return this.region;
	}

	public Ralnevan.ServerMode getServerMode() {
		return this.serverMode;
	}

	public String getServerUrl() {
		return this.server.optString("serverUrl");
	}

	public String getIabApiUrl() {
		return this.server.optString("iabApiUrl");
	}
}
