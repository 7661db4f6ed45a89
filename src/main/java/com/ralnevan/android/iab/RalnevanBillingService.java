/*
 * setActivity must come first: it keeps the activity used for binding and registers the broadcast
 * receiver, and release undoes both. Requests are bundles from makeRequest. send runs a request at
 * once on a bound service, or queues it and starts a bind, and onServiceConnected drains the queue
 * in order. run passes the answer to CHECK_BILLING_SUPPORTED to the registry and, for an accepted
 * purchase, starts the screen from the returned PURCHASE_INTENT; the purchase outcome arrives
 * later as the broadcast.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.ralnevan.android.utils.MLog;

import java.util.LinkedList;

/**
 * Talks to Google Play's in-app billing, version 2: binds the market's billing service, sends its
 * request bundles, and hands the answers and the PURCHASE_STATE_CHANGED broadcast to
 * BillingObserverRegistry.
 */
public final class RalnevanBillingService implements BillingService, ServiceConnection {
	private static final String TAG = "RalnevanBillingService";
	public static final String ACTION_BIND = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
	public static final String EXTRA_SIGNATURE = "inapp_signature";
	private static final int RESULT_OK = 0;
	/**
	 * A missing response code or a failed call counts as RESULT_ERROR.
	 */
	private static final int RESULT_ERROR = 6;

	private Activity activity = null;
	private IMarketBillingService service = null;
	/**
	 * True from a successful bindService call until disconnect or release; it keeps send from
	 * binding again while a connection is pending.
	 */
	private boolean binding = false;
	/**
	 * Requests made before the connection exists, run in arrival order once it does.
	 */
	private final LinkedList<Bundle> pendingRequests = new LinkedList<Bundle>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BillingObserverRegistry.purchaseStateChanged(intent.getStringExtra(EXTRA_SIGNED_DATA),
					intent.getStringExtra(EXTRA_SIGNATURE));
		}
	};

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
		// The market app broadcasts purchase results, so the receiver is registered as exported.
		activity.registerReceiver(this.receiver, new IntentFilter(ACTION_PURCHASE_STATE_CHANGED),
				Context.RECEIVER_EXPORTED);
	}

	private Bundle makeRequest(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", this.activity.getPackageName());
		return request;
	}

	@Override
	public boolean checkBillingSupported() {
		return send(makeRequest("CHECK_BILLING_SUPPORTED"));
	}

	@Override
	public boolean requestPurchase(String productId, String developerPayload) {
		Bundle request = makeRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		request.putString("DEVELOPER_PAYLOAD", developerPayload);
		return send(request);
	}

	/**
	 * Sends at once when bound; otherwise keeps the request until the service is connected.
	 */
	private boolean send(Bundle request) {
		if (this.service != null) {
			run(request);
			return true;
		}
		// When bindService returns false, the request stays queued and send returns false; a later
		// send tries to bind again.
		this.pendingRequests.add(request);
		if (!this.binding) {
			Intent intent = new Intent(ACTION_BIND).setPackage("com.android.vending");
			this.binding = this.activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		return this.binding;
	}

	private void run(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		// Starting from RESULT_ERROR means an exception or a null response is reported as a
		// failure.
		int responseCode = RESULT_ERROR;
		Bundle response = null;
		try {
			response = this.service.sendBillingRequest(request);
			responseCode = response.getInt("RESPONSE_CODE", RESULT_ERROR);
		} catch (Exception e) {
			MLog.errorWithThrowable(TAG, "billing request failed:" + method, e);
		}
		MLog.debug(TAG, method + " answered " + responseCode);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			// Any code other than 0 reports billing as unsupported.
			BillingObserverRegistry.billingSupported(responseCode == RESULT_OK);
		} else if (responseCode == RESULT_OK) {
			// response is not null here: responseCode can equal RESULT_OK only after a response
			// was read.
			PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
			if (purchaseIntent != null) {
				try {
					// Zero flags and an empty fill-in intent start the sender as the service built
					// it.
					this.activity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
				} catch (Exception e) {
					MLog.errorWithThrowable(TAG, "cannot start the purchase screen", e);
				}
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		this.service = IMarketBillingService.Stub.asInterface(binder);
		while (!this.pendingRequests.isEmpty()) {
			run(this.pendingRequests.poll());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.service = null;
		// Clearing binding lets the next send bind afresh; requests sent in the meantime wait in
		// the queue.
		this.binding = false;
	}

	@Override
	public void release() {
		if (this.binding) {
			this.activity.unbindService(this);
		}
		this.activity.unregisterReceiver(this.receiver);
		this.service = null;
		this.binding = false;
	}
}
