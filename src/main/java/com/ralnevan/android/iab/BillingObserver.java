package com.ralnevan.android.iab;

import android.app.Activity;
import android.os.Handler;

import com.ralnevan.android.PlatformManager;
import com.ralnevan.android.PurchaseController;

/**
 * Hears the billing answers on its handler's thread and hands them to the platform and to
 * PurchaseController.
 */
public class BillingObserver {
	private final Activity activity;
	private final Handler handler;

	public BillingObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void onBillingSupported(final boolean supported) {
		this.handler.post(() -> PlatformManager.getInstance().getPlatform().onBillingSupported(supported));
	}

	public void onPurchaseStateChange(final String signedData, final String signature) {
		this.handler.post(() -> PurchaseController.getInstance().purchaseStateChanged(signedData, signature));
	}
}
