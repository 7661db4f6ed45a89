package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView for the SDK's pages, with JavaScript on.
 */
public class SdkWebView extends WebView {
	public SdkWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
