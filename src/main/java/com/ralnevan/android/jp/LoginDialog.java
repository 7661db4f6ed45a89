/*
 * Shows a login page in a title-less dialog that holds a WebView sized in dp for the screen
 * orientation, and reports cancels, load errors and timeouts to native code as JSON naming a
 * JNIProxy method ordinal. Callers build the dialog from an Activity and then call showPage.
 * showPage applies the LoginOptions (timeout, show, cookie clearing, portrait fix) to the inner
 * LoginWebViewClient and then loads the URL. The client keeps a few SDK paths inside the WebView,
 * sends other links to an external app, and forwards its handle callbacks to the LoginController
 * singleton; billing commands are only logged.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LoginOptions;
import com.ralnevan.android.PlatformManager;
import com.ralnevan.android.jp.widget.SdkWebView;
import com.ralnevan.android.jp.widget.SdkWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

public final class LoginDialog extends android.app.Dialog { 

	private LinearLayout layout = null;
	private WebView webView = null;
	private LoginWebViewClient webViewClient = null;
	private boolean webViewAdded = false;
	
	private boolean portrait = false;	// サイズ切替用フラグ

	public LoginDialog(Context context)
			throws SDKException {
		super(context);
		// The context must be an Activity, because the cast throws otherwise; the WebView is then
		// built on that owner Activity.
		setOwnerActivity((Activity)context);
		webView = new SdkWebView(getOwnerActivity());
		webViewClient = new LoginWebViewClient(webView);
		webView.setWebViewClient(webViewClient);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// This must run before addContentView below, because Android rejects window features
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// set Dialog size
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		MLog.verbose("JPLoginDialog", "display scale=" + scale);

		float[] size = portraitSize;
		// Width below height counts as portrait, so a square screen takes the landscape size.
		if (d.getWidth() < d.getHeight()) {
			// portrait
			size = portraitSize;
		} else {
			// landscape
			size = landscapeSize;
		}
		// Converts dp to pixels, rounding to the nearest pixel: at density 1.5 the landscape
		// 440x280 becomes 660x420, and at density 1.33, 280 dp gives 372.4, which rounds to 372.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int)((size[0] * scale) + 0.5f),
				(int)((size[1] * scale) + 0.5f));
		addContentView(layout, params);
		
		// 表示モードの影響を受けて表示切替
		if (d.getWidth() < d.getHeight()) {
			// portrait
			portrait = true;
		} else {
			// landscape
			portrait = false;
		}
		
		// onCancelListnerをセットする
		// Reports a cancel to native code by sending only the method ordinal. A serialization
		// failure is logged and nothing is sent.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface df) {
				try {
					JSONObject params = new JSONObject();
					// Native code tells calls apart by the enum ordinal, so reordering
					// NativeFunctions changes which handler receives this call.
					params.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_CANCEL.ordinal());	
					JNIProxy.callNative(params.toString());
				} catch (Exception e) {
					MLog.errorWithThrowable("JPLoginDialog", "json serialize error:", e);
				}		
			}	
		});
	}
	
	/**
	 * Each pair is width then height in dp; the portrait pair is the landscape pair swapped.
	 */
	private static float landscapeSize[] = { 440.0f, 280.0f };
	private static float portraitSize[] = { 280.0f, 440.0f };

	/**
	 * With a null loginOptions nothing is reconfigured, and the URL loads with whatever timeout,
	 * cookie and portrait settings the client already holds.
	 */
	public void showPage(String url, LoginOptions loginOptions) {
		if (loginOptions != null) { 
			// ロード開始処理
			if (loginOptions.useTimeout) {
				this.setTimeout(10000);
			} else {
				this.setTimeout(0);
			}
			
			// 表示
			if (loginOptions.show) {
				// The first show() runs onCreate, which creates layout, so the WebView can only be
				// added after it; webViewAdded stops it being added again on later calls.
				show();
				if (!this.webViewAdded) {
					layout.addView(this.webView);
					this.webViewAdded = true;
				}
			}
			
			// cookie消去
			boolean shouldClearCookie = loginOptions.clearCookie;
			if (this.webViewClient != null) {
				this.webViewClient.setClearCookie(shouldClearCookie);
			}
			
			// 縦向き制限
			boolean shouldFixPortrait = loginOptions.fixPortrait;
			if (this.webViewClient != null) {
				this.webViewClient.setFixPortrait(shouldFixPortrait);
			}
		}
		// The page loads even when show is false, and then it stays off screen.
		this.webViewClient.load(url);	// 画面表示処理
	}
	
	/**
	 * Passes the timeout to the client and, for positive values only, registers a listener that
	 * logs the stalled URL and sends a code-500 error through sendError.
	 */
	private void setTimeout(int timeout) {
		if (this.webViewClient != null) {
			this.webViewClient.setTimeout(timeout);
			// タイムアウト処理の情報設定
			if (timeout > 0) {
				final LoginDialog dialog = this;
				this.webViewClient.setTimeoutListener(new SdkWebViewClient.TimeoutListener() {
					@Override
					public void onTimeout() {
						MLog.error("JPLoginDialog", "WebView is timeout!:" + (dialog.webView != null ? dialog.webView.getUrl() : ""));
						Error error = new Error();
						error.setCode(500);
						error.setDescription("Error.  Request timeout.");
						if (dialog.webViewClient != null) {
							dialog.webViewClient.sendError(error);
						}
					}
				});
			}
		}
	}
	
	public WebView getWebView() {
		return this.webView;
	}

	/**
	 * 画面のロードを停止する
	 */
	public void stopLoading() {
		if (this.webViewClient != null) {
			this.webViewClient.stopLoading();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The search key and any key that PlatformManager claims are consumed here and never reach
		// the dialog or the WebView.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ||
           PlatformManager.handleKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public final class LoginWebViewClient extends SdkWebViewClient {
		public LoginWebViewClient(WebView webview) throws SDKException {
			super(webview);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Calls a page-side function chosen by the orientation recorded in onCreate, so the
			// loaded page must define layout_portrait and layout_landscape.
			if (portrait) {
				view.loadUrl("javascript:layout_portrait();");
			} else {
				view.loadUrl("javascript:layout_landscape();");
			}
		}
		
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// Load errors carry the WebView's own code and description, unlike the fixed 500 used
			// for timeouts.
			Error error = new Error();
			error.setCode(errorCode);
			error.setDescription(description);
			sendError(error);
		}
		
		// Dispatch error to the native function for handling.
		public void sendError(final Error error) {
			// A failure while building the JSON or calling native code is logged and swallowed, so
			// callers never see it.
			try {
				JSONObject params = new JSONObject();
				params.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
				params.put("error", error.toJson());
				JNIProxy.callNative(params.toString());
			} catch (Exception e) {
				MLog.errorWithThrowable("JPLoginDialog", "json serialize error:", e);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = super.shouldOverrideUrlLoading(view, url);
			if (!handled) {
				Uri uri = Uri.parse(url);
				String path = uri.getPath();
				// A link with no path, such as a mail or telephone link, opens outside.
				if ("/_lg".equals(path)  || 
					"/_logout".equals(path) || 
					"/_sdk_auth".equals(path) || 
					"/_sdk_chk2".equals(path) ||
					"/_sdk_chk_and_auth".equals(path)) {
					handled = false;
				} else {
					handled = true;
					MLog.debug("JPLoginDialog", 
							"show url in default browser:" + url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					view.getContext().startActivity(intent);
				}
			}
			return handled;
		}
		
		@Override
		protected void handleLogin(String url) throws SDKException {
			// DashBoard起動(WebViewに対するログイン)
			LoginController.getInstance().startLogin(url);
		}
		
		@Override
		protected void handleShowMessage(String url) throws SDKException {
			// エラーメッセージ表示
			LoginController.getInstance().showMessage(url);
		}
		
		@Override
		protected void handleRestoreSession(String refreshToken) throws SDKException {
			LoginController.getInstance().restoreSession(refreshToken);
		}
		
		@Override
		protected void handleOpenDashboard(String dispatch) throws SDKException {
			// Portalアプリ起動
			LoginController.getInstance().openDashboard();
		}
		
		@Override
		protected void handleShowErrorMessage(String message) throws SDKException {
			// エラーメッセージ表示
			LoginController.getInstance().showErrorMessage(message);
		}
		
		@Override
		protected void handleOpenUrl(String url) throws SDKException {
			LoginController.getInstance().openUrl(url);
		}
		
		@Override
		protected void handleBillingCommand(String param) throws SDKException {
			MLog.warning("JPLoginDialog", "Cannot handle in-app billing command:" + param);
		}
	}
}
