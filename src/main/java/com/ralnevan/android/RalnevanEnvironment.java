/*
 * Market, app id and user id for the current session. Each construction replaces the shared
 * instance, which PlatformManager reuses through inheritance, and the user id stays null until a
 * login sets it.
 */
package com.ralnevan.android;

/**
 * The market, the game's app id and the logged-in user.
 */
public class RalnevanEnvironment {
	static RalnevanEnvironment instance = null;

	private final Ralnevan.MarketCode marketCode;
	private final String appId;
	private String userId = null;

	RalnevanEnvironment(Ralnevan.MarketCode marketCode, String appId) {
		this.marketCode = marketCode;
		this.appId = appId;
		instance = this;
	}

	public static RalnevanEnvironment getInstance() {
		return instance;
	}

	public Ralnevan.MarketCode getMarketCode() {
		return this.marketCode;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getUserId() {
		return this.userId;
	}

	void setUserId(String userId) {
		this.userId = userId;
	}
}
