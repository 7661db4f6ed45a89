/*
 * The login controller for the JP region, built around one lazily created LoginDialog and a
 * private preferences file holding the user id and session. Both startLogin, from an auth string,
 * and restoreSession, from a given session, end in completeLogin. completeLogin saves the values,
 * closes the dialog and calls Ralnevan.onLoginComplete. checkLoginStatus reports a saved login or
 * asks listeners to log in, and the lifecycle methods pass pause, resume and destroy on to the
 * dialog's WebView.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.DialogManager;
import com.ralnevan.android.Error;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.PlatformManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanCore;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlParams;

/**
 * Login for the JP region: one LoginDialog on the server's pages, and the session kept in
 * preferences so that a new start finds it.
 */
public final class JPLoginController extends LoginController {
	private static final String TAG = "JPLoginController";
	private static final String PREFS_NAME = "RalnevanNativeSdkSession";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_SESSION = "session";

	private final Activity activity;
	private LoginDialog dialog = null;

	public JPLoginController(Activity activity) {
		this.activity = activity;
	}

	private SharedPreferences prefs() {
		return this.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Created on first use and kept until onDestroy or reset drops it, so every page opens in the
	 * same dialog.
	 */
	private LoginDialog dialog() throws SDKException {
		if (this.dialog == null) {
			this.dialog = new LoginDialog(this.activity);
		}
		return this.dialog;
	}

	public void showLoginDialog() throws SDKException {
		// The four LoginOptions flags, in order, ask for a timeout, a shown dialog, kept cookies
		// and a fixed portrait orientation.
		dialog().showPage(RalnevanCore.getInstance().getServerUrl() + "/_lg", new LoginOptions(true, true, false, true));
	}

	/**
	 * Keeps the user and session, closes the dialog and tells the listeners.
	 */
	private void completeLogin(String userId, String session) {
		// commit writes synchronously, so the values are on disk before listeners run; a null
		// value is stored as a removed key.
		prefs().edit().putString(KEY_USER_ID, userId).putString(KEY_SESSION, session).commit();
		close();
		Ralnevan.onLoginComplete(userId);
	}

	@Override
	public void startLogin(String auth) throws SDKException {
		// UrlParams.parseUrl turns the auth string into a bundle, from which the user_id and
		// session values are read.
		Bundle params = UrlParams.parseUrl(auth);
		completeLogin(params.getString(KEY_USER_ID), params.getString(KEY_SESSION));
	}

	@Override
	public void restoreSession(String session) throws SDKException {
		// Only the session comes from the caller; the user id is whatever the preferences still
		// hold, possibly null.
		completeLogin(prefs().getString(KEY_USER_ID, null), session);
	}

	@Override
	public void checkLoginStatus() throws SDKException {
		final String userId = prefs().getString(KEY_USER_ID, null);
		// Both values must be stored; if either is missing, listeners hear onLoginRequired
		// instead.
		if (userId != null && prefs().getString(KEY_SESSION, null) != null) {
			Ralnevan.onLoginComplete(userId);
		} else {
			Ralnevan.notifyListeners(listener -> listener.onLoginRequired());
		}
	}

	/**
	 * A result with an error status reaches the listeners as a login error; others are logged.
	 */
	@Override
	public void handleResult(String type, String result, int statusCode) {
		MLog.debug(TAG, "result " + type + ":" + statusCode + ":" + result);
		// Statuses of 400 and above become an Error carrying the status and raw result: 401
		// reaches onLoginError, while 302 is only logged.
		if (statusCode >= 400) {
			final Error error = new Error(statusCode, result);
			Ralnevan.notifyListeners(listener -> listener.onLoginError(error));
		}
	}

	@Override
	public void logout() throws SDKException {
		// The preferences are cleared before the logout page loads, so checkLoginStatus reports a
		// login required from then on, whatever the page does.
		prefs().edit().clear().commit();
		dialog().showPage(RalnevanCore.getInstance().getServerUrl() + "/_logout", null);
	}

	@Override
	public void showMessage(String message) {
		showAlert("", message);
	}

	@Override
	public void showErrorMessage(String errorMsg) {
		showAlert("エラー", errorMsg);
	}

	private void showAlert(String title, String message) {
		try {
			// The empty listener means OK only closes the alert.
			DialogManager.getInstance().showAlertDialog(title, message, "OK", () -> { });
		} catch (SDKException e) {
			MLog.errorWithThrowable(TAG, "showing alert dialog error:", e);
		}
	}

	@Override
	public void openDashboard() throws SDKException {
		PlatformManager.getInstance().getPlatform().openPortalApp(() -> { });
	}

	@Override
	public void openUrl(String url) {
		this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void close() {
		if (this.dialog != null) {
			// Loading stops before dismissal; the dialog object is kept, so a later showPage
			// reuses it.
			this.dialog.stopLoading();
			this.dialog.dismiss();
		}
	}

	@Override
	public void cancel() {
		if (this.dialog != null) {
			this.dialog.cancel();
		}
	}

	@Override
	public void onPause() {
		if (this.dialog != null) {
			this.dialog.getWebView().onPause();
		}
	}

	@Override
	public void onResume() {
		if (this.dialog != null) {
			this.dialog.getWebView().onResume();
		}
	}

	@Override
	public void onDestroy() {
		if (this.dialog != null) {
			this.dialog.dismiss();
			// The WebView is destroyed after the dialog is dismissed, and the reference is then
			// dropped, so the next use builds a new dialog.
			this.dialog.getWebView().destroy();
			this.dialog = null;
		}
	}

	@Override
	public void reset() {
		close();
		// reset closes and forgets the dialog without destroying its WebView.
		this.dialog = null;
	}
}
