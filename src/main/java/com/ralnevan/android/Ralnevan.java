/*
 * The SDK's static front. initialize must run first. It stores the activity, reads the connection
 * settings from a bundled JSON asset, and builds RalnevanCore and a PlatformManager with the JP
 * platform and login controller. It then shows the splash view, after which listeners hear
 * onSplashComplete. Listeners, the splash view and the native tick are static state shared by all
 * calls, and a login result flows from the controller through onLoginComplete to every registered
 * listener.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.PortalPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The SDK's entry point for a game: initialization, the splash screen, login and the lifecycle.
 */
public final class Ralnevan {
	public enum Region {
		JP
	}

	public enum ServerMode {
		SANDBOX,
		PRODUCTION
	}

	public enum MarketCode {
		GOOGLE_ANDROID_MARKET,
		RALNEVAN_MARKET
	}

	public interface PlatformListener {
		void onLoginComplete(String userId);

		void onLoginRequired();

		void onLoginCancel();

		void onLoginError(Error error);

		void onSplashComplete();
	}

	private static final String TAG = "Ralnevan";
	private static final String SETTINGS_ASSET = "ralnevan_settings.json";
	private static final long SPLASH_MILLIS = 2000;
	private static final long TICK_MILLIS = 30;

	/**
	 * These ids stay 0 until registerResources is called, and the splash layout is inflated from
	 * its id during initialize, so registration has to come first.
	 */
	private static int splashLayoutId = 0;
	private static int closeDrawableId = 0;
	private static int coinBlueDrawableId = 0;
	private static int coinWhiteDrawableId = 0;

	private static final ArrayList<PlatformListener> listeners = new ArrayList<PlatformListener>();
	private static JSONObject connectionSettings = null;
	private static View splashView = null;
	private static Runnable tick = null;
	private static Handler tickHandler = null;

	public static void registerResources(int splashLayout, int closeDrawable, int coinBlueDrawable, int coinWhiteDrawable) {
		splashLayoutId = splashLayout;
		closeDrawableId = closeDrawable;
		coinBlueDrawableId = coinBlueDrawable;
		coinWhiteDrawableId = coinWhiteDrawable;
	}

	public static int getCoinBlueDrawableId() {
		return coinBlueDrawableId;
	}

	public static int getCoinWhiteDrawableId() {
		return coinWhiteDrawableId;
	}

	public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret,
			String appId, Activity activity) {
		// A new initialization starts a fresh session: earlier listeners and the tick are dropped.
		listeners.clear();
		if (tick != null) {
			// Removing the pending callback stops the loop, since each run reschedules itself;
			// clearing tick lets registerTick start a new one.
			tickHandler.removeCallbacks(tick);
			tick = null;
		}
		ActivityProvider.getInstance().setActivity(activity);
		connectionSettings = readSettings(activity);
		new RalnevanCore(region, serverMode, connectionSettings);
		PlatformManager platformManager = new PlatformManager(
				MarketCode.valueOf(connectionSettings.optString("market")), appId);
		platformManager.setPlatform(new PortalPlatform(activity));
		LoginController.setInstance(new JPLoginController(activity));
		showSplashScreen(activity);
	}

	private static JSONObject readSettings(Activity activity) {
		try (InputStream in = activity.getAssets().open(SETTINGS_ASSET)) {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// asset as one string.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			MLog.errorWithThrowable(TAG, "cannot read " + SETTINGS_ASSET, e);
			// An unreadable or malformed asset is logged and replaced by an empty object.
			return new JSONObject();
		}
	}

	public static JSONObject getConnectionSettings() {
		return connectionSettings;
	}

	private static void showSplashScreen(Activity activity) {
		// Inflating with a null parent gives a view without layout params; addContentView lays it
		// over the existing content at full size.
		splashView = activity.getLayoutInflater().inflate(splashLayoutId, null);
		activity.addContentView(splashView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The view stays in place here; after SPLASH_MILLIS, 2000 ms or two seconds, listeners are
		// told, and removing it is left to hideSplashScreen.
		new Handler(Looper.getMainLooper()).postDelayed(
				() -> notifyListeners(listener -> listener.onSplashComplete()), SPLASH_MILLIS);
	}

	public static void hideSplashScreen() {
		// Covers both a second call and a view that something else already detached.
		if (splashView != null && splashView.getParent() != null) {
			((ViewGroup) splashView.getParent()).removeView(splashView);
		}
		splashView = null;
	}

	public static void addPlatformListener(PlatformListener listener) {
		listeners.add(listener);
	}

	/**
	 * Every listener hears the event, in the order they were added.
	 */
	public static void notifyListeners(Consumer<PlatformListener> event) {
		// Iterating over a copy lets a listener add listeners during its callback without a
		// ConcurrentModificationException; listeners added that way hear only later events.
		for (PlatformListener listener : new ArrayList<PlatformListener>(listeners)) {
			event.accept(listener);
		}
	}

	/**
	 * Keeps the logged-in user, offers any purchase data that did not reach the server, and tells
	 * the listeners.
	 */
	public static void onLoginComplete(String userId) {
		// The user id is stored before listeners run, so isReady already returns true inside their
		// onLoginComplete.
		PlatformManager.getInstance().setUserId(userId);
		PurchaseController.getInstance().resendOrphanedReceipts();
		notifyListeners(listener -> listener.onLoginComplete(userId));
	}

	public static boolean isReady() {
		// Ready means initialize has built the environment and a login has set a user id.
		return RalnevanEnvironment.getInstance() != null && RalnevanEnvironment.getInstance().getUserId() != null;
	}

	public static void checkLoginStatus() {
		try {
			LoginController.getInstance().checkLoginStatus();
		} catch (SDKException e) {
			MLog.errorWithThrowable(TAG, "checkLoginStatus error:", e);
		}
	}

	public static void showLoginDialog() {
		// The cast relies on initialize having installed a JPLoginController.
		try {
			((JPLoginController) LoginController.getInstance()).showLoginDialog();
		} catch (SDKException e) {
			MLog.errorWithThrowable(TAG, "showLoginDialog error:", e);
		}
	}

	/**
	 * Starts the main-thread tick through which the native side answers; later calls change nothing.
	 */
	public static void registerTick() {
		if (tick != null) {
			return;
		}
		tickHandler = new Handler(Looper.getMainLooper());
		tick = new Runnable() {
			@Override
			public void run() {
				JNIProxy.tick();
				// Rescheduling after each native tick gives roughly one call every 30 ms on the
				// main thread until the callback is removed.
				tickHandler.postDelayed(this, TICK_MILLIS);
			}
		};
		tickHandler.post(tick);
	}

	public static void onPause() {
		try {
			LoginController.getInstance().onPause();
		} catch (SDKException e) {
			MLog.errorWithThrowable(TAG, "onPause error:", e);
		}
	}

	public static void onResume() {
		try {
			LoginController.getInstance().onResume();
		} catch (SDKException e) {
			MLog.errorWithThrowable(TAG, "onResume error:", e);
		}
	}

	public static void onStop() {
		// onStop and onRestart call the platform directly, so they must not run before initialize.
		PlatformManager.getInstance().getPlatform().stop();
	}

	public static void onRestart() {
		PlatformManager.getInstance().getPlatform().start();
	}
}
