/*
 * Turns the signed data JSON into a list of Purchase objects, one per element of its orders array.
 * Each carries the order id, product id, state and the key taken from the developer payload's own
 * JSON.
 */
package com.ralnevan.android.iab;

import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the orders of Google Play's signed purchase data.
 */
public final class PurchaseDataParser {
	public static final class Purchase {
		public String orderId = null;
		public String productId = null;
		public int purchaseState = 0;
		public String purchaseKey = null;

		@Override
		public String toString() {
			return "Purchase orderId[" + this.orderId + "] productId[" + this.productId + "] purchaseState["
					+ this.purchaseState + "] purchaseKey[" + this.purchaseKey + "]";
		}
	}

	/**
	 * One Purchase per order; the purchase key is the "key" of the developer payload. Malformed data
	 * gives no purchases.
	 */
	public static ArrayList<Purchase> parse(String signedData) {
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// A missing orders array gives an empty list rather than an error.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				Purchase purchase = new Purchase();
				// optString with a null fallback leaves absent fields null instead of empty
				// strings.
				purchase.orderId = order.optString("orderId", null);
				purchase.productId = order.optString("productId", null);
				purchase.purchaseState = order.optInt("purchaseState");
				String payload = order.optString("developerPayload", null);
				// The developer payload is itself a JSON string; one that does not parse jumps to
				// the catch, which discards every purchase already read.
				purchase.purchaseKey = payload == null ? null : new JSONObject(payload).optString("key", null);
				purchases.add(purchase);
			}
		} catch (JSONException | NullPointerException e) {
			MLog.errorWithThrowable("PurchaseDataParser", "malformed purchase data:" + signedData, e);
			purchases.clear();
		}
		return purchases;
	}
}
