/*
 * Hosts the Ralnevan SDK for a Unity app. onCreate looks up one layout and three drawable resource
 * ids by name, registers them, initializes the SDK with region, server mode and app credentials,
 * and then sets initialized_. onStart adds one platform listener that forwards login events to
 * UnityProxy, then asks the SDK for the login status. The pause, resume, stop and restart
 * callbacks reach the SDK only after initialization has finished. New intents go straight to
 * UnityProxy.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.Ralnevan;

public class RalnevanUnitySDKActivity extends Activity {
	// ===========================================================
	// Constants
	// ===========================================================
	private final static String TAG = "RalnevanUnitySDKSampleActivity";

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean initialized_ = false;
	private boolean listenerAdded_ = false;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sample code of how to register resources
		final Resources res = this.getResources();
		// getIdentifier returns 0 when no resource has the given name and type, so a missing
		// layout or drawable reaches registerResources as id 0.
		Ralnevan.registerResources(
				res.getIdentifier("ralnevan_splash", "layout", this.getPackageName()),
				res.getIdentifier("ralnevan_close", "drawable", this.getPackageName()),
				res.getIdentifier("ralnevan_coin_blue", "drawable", this.getPackageName()),
				res.getIdentifier("ralnevan_coin_white", "drawable", this.getPackageName()));

		Ralnevan.initialize(
				Ralnevan.Region.JP,
				Ralnevan.ServerMode.PRODUCTION,
				"sdk_app_id:" + "YOUR_APP_ID",
				"YOUR_CONSUMER_SECRET",
				"YOUR_APP_ID",
				this);
		// The flag is set only after initialize returns, so if initialize throws, the later
		// lifecycle callbacks skip the SDK calls.
		this.initialized_ = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is added once for this activity, so a restart does not add another one.
		if (!this.listenerAdded_) {
			this.listenerAdded_ = true;
			Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {
				// Both flags belong to this one listener and are never reset, so splash and login
				// may finish in either order.
				boolean mLoginCompleted = false;
				boolean mSplashCompleted = false;
				/*
				 * Call in case of user invoked login.
				 */
				public void onLoginComplete(String userId) {
					UnityProxy.LoginProxyLoginComplete(userId);
					mLoginCompleted = true;
				
					checkOnComplete();
				}

				/*
				 * Call in case of login required.
				 */
				public void onLoginRequired() {
					UnityProxy.LoginProxyLoginRequired();
				
					// When login is required, Unity is told first and the SDK login dialog is
					// shown right after.
					Ralnevan.showLoginDialog();
				}

				/*
				 * Call in case of login canceled.
				 */
				public void onLoginCancel() {
					UnityProxy.LoginProxyLoginCancel();
				}

				/*
				 * Call in case of login error.
				 */
				@Override
				public void onLoginError(final com.ralnevan.android.Error error) {
					UnityProxy.LoginProxyLoginError(error);
				}

				@Override
				public void onSplashComplete() {
					//Hide splash screen
				
			        Log.e(TAG, "splash complete!.");
		        
					Ralnevan.hideSplashScreen();
				
					mSplashCompleted = true;
				
					checkOnComplete();
				}
			
				// registerTick runs when the second of the two completions arrives. A later login
				// or splash completion calls it again, because both flags stay true.
				private void checkOnComplete() {
					if (mLoginCompleted && mSplashCompleted) {
				        Ralnevan.registerTick();
					}
				}
			});

		}

		// This runs on every start, including restarts, so login callbacks can fire again on the
		// one listener.
		Ralnevan.checkLoginStatus();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Lifecycle calls that arrive before onCreate has finished initializing are not forwarded.
		if (this.initialized_) {
			Ralnevan.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.initialized_) {
			Ralnevan.onResume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (this.initialized_) {
			Ralnevan.onStop();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		if (this.initialized_) {
			Ralnevan.onRestart();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// getIntent() keeps returning the launching intent, because setIntent is not called here.
		UnityProxy.handleIntent(intent);
	}
}
