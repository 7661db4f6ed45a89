/*
 * Extends RalnevanEnvironment with the region's Platform object, which Ralnevan.initialize
 * installs and which the lifecycle and billing code call. Its constructor, through the superclass,
 * replaces the shared instance, so getInstance casts that field back to this type.
 */
package com.ralnevan.android;

import android.view.KeyEvent;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;

/**
 * The environment together with the region's platform.
 */
public final class PlatformManager extends RalnevanEnvironment {

	public interface Platform {
		void start();

		void stop();

		void onBillingSupported(boolean response);

		void openPortalApp(Service.OnDialogComplete complete) throws SDKException;

		void openUserProfile(String url, Service.OnDialogComplete complete) throws SDKException;

		void requestPurchase(String productId, String productName, String cryptedOption, Service.OnDialogComplete complete);
	}

	private Platform platform = null;

	PlatformManager(Ralnevan.MarketCode marketCode, String appId) {
		super(marketCode, appId);
	}

	public static PlatformManager getInstance() {
		// Returns null before initialize; the cast holds because initialize builds the environment
		// as a PlatformManager.
		return (PlatformManager) instance;
	}

	public Platform getPlatform() {
		return this.platform;
	}

	void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public String getGameId() {
		// The game id is the app id passed to initialize.
		return getAppId();
	}

	/**
	 * No key is taken by the platform, so every key goes on to the dialog.
	 */
	public static boolean handleKeyEvent(KeyEvent event) {
		return false;
	}
}
