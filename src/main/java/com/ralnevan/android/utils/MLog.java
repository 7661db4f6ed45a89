/*
 * Wraps android.util.Log with one static switch per level, all true at start. Each logging method
 * writes only while its level's switch is true. The debug and verbose setters also send the native
 * side a JSON string {"method": ordinal, "enabled": flag} through JNIProxy.callNative. The info,
 * warning and error switches are private and no method here changes them, so they stay on.
 */
package com.ralnevan.android.utils;

import android.util.Log;

import com.ralnevan.android.JNIProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log wrapper that can be directly enabled / disabled in the SDK.
 */
public final class MLog {
	/**
	 * These static flags are shared by every caller in the process and are read and written
	 * without synchronization.
	 */
	private static boolean verboseEnabled = true;
	private static boolean debugEnabled = true;
	private static boolean infoEnabled = true;
	private static boolean warningEnabled = true;
	private static boolean errorEnabled = true;
	
	public static void verbose(final String tag, final String message) {
		if( verboseEnabled ) {
			Log.v(tag, message);
		}
	}
	
	public static void verboseWithThrowable(final String tag, final String message, final Throwable t) {
		if( verboseEnabled ) {
			Log.v(tag, message, t);
		}
	}

	public static void debug(final String tag, final String message) {
		if( debugEnabled ) {
			Log.d(tag, message);
		}
	}

	public static void info(final String tag, final String message) {
		if( infoEnabled ) {
			Log.i(tag, message);
		}
	}
	
	public static void warning(final String tag, final String message) {
		if( warningEnabled ) {
			Log.w(tag, message);
		}
	}
	
	public static void warningWithThrowable(final String tag, final String message, final Throwable t) {
		if( warningEnabled ) {
			Log.w(tag, message, t);
		}
	}
	
	public static void error(final String tag, final String message) {
		if( errorEnabled ) {
			Log.e(tag, message);
		}
	}

	public static void errorWithThrowable(final String tag, final String message, final Throwable t) {
		if( errorEnabled ) {
			Log.e(tag, message, t);
		}
	}

	public static void setDebugLogEnabled(final boolean enabled) {
		// The Java flag changes before the JSON is built, so it takes effect even if serialization
		// fails and native is never told.
		debugEnabled = enabled;

		try {
			// build json
			final JSONObject jsonObj = new JSONObject();
			// The native side gets the enum ordinal, so reordering NativeFunctions changes the
			// number sent for this call.
			jsonObj.put("method", JNIProxy.NativeFunctions.SET_DEBUG_LOG_ENABLED.ordinal());

			jsonObj.put("enabled", enabled);

			// send it to native
			JNIProxy.callNative(jsonObj.toString());
		}
		catch (final JSONException e1) {
			// The error is logged at verbose level, so it is dropped when verbose logging is off.
			MLog.verboseWithThrowable("MLog", "json serialize error:", e1);
		}
	}

	public static void setVerboseLogEnabled(final boolean enabled) {
		// As with debug, the flag is set before the native notice is attempted.
		verboseEnabled = enabled;
		try {
			// build json
			final JSONObject jsonObj = new JSONObject();
			jsonObj.put("method", JNIProxy.NativeFunctions.SET_VERBOSE_LOG_ENABLED.ordinal());

			jsonObj.put("enabled", enabled);

			// send it to native
			JNIProxy.callNative(jsonObj.toString());
		}
		catch (final JSONException e1) {
			MLog.verboseWithThrowable("MLog", "json serialize error:", e1);
		}
	}
}
