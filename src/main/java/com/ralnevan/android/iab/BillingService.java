package com.ralnevan.android.iab;

import android.app.Activity;

/**
 * The in-app billing that PurchaseController hands purchases to.
 */
public interface BillingService {
	void setActivity(Activity activity);

	/**
	 * Returns true when the check could be sent; the answer reaches the registered BillingObserver.
	 */
	boolean checkBillingSupported();

	boolean requestPurchase(String productId, String developerPayload);

	void release();
}
