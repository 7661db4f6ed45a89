/*
 * Holds at most one BillingObserver, and register replaces any earlier one. Billing code calls the
 * package-private methods, and an answer that arrives while none is registered is dropped.
 */
package com.ralnevan.android.iab;

/**
 * The one BillingObserver that hears the billing answers.
 */
public final class BillingObserverRegistry {
	private static BillingObserver observer = null;

	public static void register(BillingObserver billingObserver) {
		observer = billingObserver;
	}

	public static void unregister() {
		observer = null;
	}

	static void billingSupported(boolean supported) {
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}

	static void purchaseStateChanged(String signedData, String signature) {
		if (observer != null) {
			observer.onPurchaseStateChange(signedData, signature);
		}
	}
}
