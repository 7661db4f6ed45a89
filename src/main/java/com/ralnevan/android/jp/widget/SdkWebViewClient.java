/*
 * Loads pages into the given WebView and catches navigations to the ngcore scheme, passing each
 * known path to an abstract handler that a subclass supplies. load applies the optional cookie
 * clearing, portrait lock and timeout before it loads the URL. stopLoading cancels a pending
 * timeout, and so do onPageFinished and the view's detachment, which calls stopLoading. The saved
 * orientation is state shared by load and stopLoading: load saves it only while it is null, and
 * stopLoading restores it and clears it. Timeouts are posted to a Handler on the main looper.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlParams;

/**
 * Loads the SDK's pages with an optional timeout and portrait lock, and turns each URL in the SDK's
 * own scheme into a call of its handler.
 */
public abstract class SdkWebViewClient extends WebViewClient {
	/** The SDK's own scheme, the one that UrlParams.parseUrl rewrites to http. */
	public static final String SCHEME = "ngcore";

	/**
	 * Called when a load runs past its timeout while the view is still attached to a window; see
	 * onTimeout.
	 */
	public interface TimeoutListener {
		void onTimeout();
	}

	private final WebView webView;
	/**
	 * Tied to the main looper, so the timeout task runs on the UI thread whatever thread called
	 * load.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable is kept so that removeCallbacks finds and cancels the exact task that
	 * postDelayed queued.
	 */
	private final Runnable timeoutTask = () -> onTimeout();
	private boolean clearCookie = false;
	private boolean fixPortrait = false;
	/**
	 * Milliseconds, as passed to postDelayed; zero or below means no timeout is posted.
	 */
	private int timeout = 0;
	private TimeoutListener timeoutListener = null;
	/**
	 * The activity's orientation from before the portrait lock; null means nothing is locked, and
	 * that keeps a second load from saving the portrait value itself.
	 */
	private Integer savedOrientation = null;

	public SdkWebViewClient(WebView webView) throws SDKException {
		this.webView = webView;
		// A page whose dialog closes, however it closes, stops as stopLoading does.
		webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				// Detaching stops the page, cancels its timeout and restores the orientation, so a
				// dismissed dialog cannot fire the timeout listener later.
				stopLoading();
			}
		});
	}

	public void setClearCookie(boolean clearCookie) {
		this.clearCookie = clearCookie;
	}

	public void setFixPortrait(boolean fixPortrait) {
		this.fixPortrait = fixPortrait;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTimeoutListener(TimeoutListener listener) {
		this.timeoutListener = listener;
	}

	public void load(String url) {
		if (this.clearCookie) {
			// With a null callback nothing is told when the removal finishes.
			CookieManager.getInstance().removeAllCookies(null);
		}
		Activity activity = activity();
		// Only the first locked load saves: a landscape activity that loads twice keeps landscape
		// saved, not the portrait that the first load set.
		if (this.fixPortrait && activity != null && this.savedOrientation == null) {
			this.savedOrientation = activity.getRequestedOrientation();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Cancels the timeout of any earlier load, so each load gets the full time; with a timeout
		// of 10000, a reload at 4000 ms moves the deadline to 14000 ms.
		this.handler.removeCallbacks(this.timeoutTask);
		if (this.timeout > 0) {
			this.handler.postDelayed(this.timeoutTask, this.timeout);
		}
		this.webView.loadUrl(url);
	}

	/**
	 * Stops the page and its timeout, and gives the activity its orientation back.
	 */
	public void stopLoading() {
		this.handler.removeCallbacks(this.timeoutTask);
		this.webView.stopLoading();
		Activity activity = activity();
		// When the context is not an activity nothing is restored, but the saved value is still
		// cleared below.
		if (this.savedOrientation != null && activity != null) {
			activity.setRequestedOrientation(this.savedOrientation);
		}
		this.savedOrientation = null;
	}

	private Activity activity() {
		Context context = this.webView.getContext();
		// Any context that is not an Activity gives null, which turns off orientation handling.
		return context instanceof Activity ? (Activity) context : null;
	}

	/**
	 * Only a page that is still shown times out; a closed or cancelled dialog's page does not.
	 */
	private void onTimeout() {
		// The page is stopped even when the listener is not told.
		this.webView.stopLoading();
		if (this.timeoutListener != null && this.webView.isAttachedToWindow()) {
			this.timeoutListener.onTimeout();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// A finished page cancels the timeout; a page that never finishes lets the timeout task
		// run.
		this.handler.removeCallbacks(this.timeoutTask);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Any other scheme returns false, so the WebView loads it itself.
		if (!url.startsWith(SCHEME + ":")) {
			return false;
		}
		String command = Uri.parse(url).getPath();
		Bundle params = UrlParams.parseUrl(url);
		try {
			if ("/login".equals(command)) {
				// The login handler gets the whole URL instead of the parsed params.
				handleLogin(url);
			} else if ("/restoreSession".equals(command)) {
				handleRestoreSession(params.getString("refresh_token"));
			} else if ("/showMessage".equals(command)) {
				handleShowMessage(params.getString("message"));
			} else if ("/showErrorMessage".equals(command)) {
				handleShowErrorMessage(params.getString("message"));
			} else if ("/openDashboard".equals(command)) {
				handleOpenDashboard(params.getString("dispatch"));
			} else if ("/openUrl".equals(command)) {
				handleOpenUrl(params.getString("url"));
			} else if ("/billing".equals(command)) {
				// Billing gets the whole query string instead of a single parsed value.
				handleBillingCommand(Uri.parse(url).getQuery());
			} else {
				MLog.warning("SdkWebViewClient", "unknown command:" + url);
			}
		} catch (SDKException e) {
			// A failing handler is only logged, and the URL still counts as handled.
			MLog.errorWithThrowable("SdkWebViewClient", "command failed:" + url, e);
		}
		// Every URL in the SDK's scheme, unknown commands included, is consumed here, so the
		// WebView never tries to load it.
		return true;
	}

	protected abstract void handleLogin(String url) throws SDKException;

	protected abstract void handleRestoreSession(String refreshToken) throws SDKException;

	protected abstract void handleShowMessage(String message) throws SDKException;

	protected abstract void handleShowErrorMessage(String message) throws SDKException;

	protected abstract void handleOpenDashboard(String dispatch) throws SDKException;

	protected abstract void handleOpenUrl(String url) throws SDKException;

	protected abstract void handleBillingCommand(String param) throws SDKException;
}
