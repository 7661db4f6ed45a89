/*
 * Declares the abstract contract for a login flow and keeps one shared controller in a static
 * slot; setInstance must run before getInstance, which otherwise throws SDKException.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class LoginController {

	/**
	 * Stays null until setInstance is called, and is shared by every caller.
	 */
	private static LoginController instance = null;

	public static LoginController getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("LoginController is not initialized yet.");
		}
		return instance;
	}

	/**
	 * Replaces any earlier controller without a check; passing null makes later getInstance calls
	 * throw again.
	 */
	public static void setInstance(LoginController controller) {
		instance = controller;
	}

	public abstract void startLogin(String auth) throws SDKException;

	public abstract void handleResult(String type, String result, int statusCode);

	public abstract void logout() throws SDKException;

	public abstract void restoreSession(String session) throws SDKException;

	public abstract void checkLoginStatus() throws SDKException;

	public abstract void showMessage(String message);

	public abstract void openDashboard() throws SDKException;

	public abstract void openUrl(String url);

	public abstract void close();

	public abstract void showErrorMessage(String errorMsg);

	public abstract void cancel();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onDestroy();

	public abstract void reset();

}
