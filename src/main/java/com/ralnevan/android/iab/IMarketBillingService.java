/*
 * Defines the binder protocol for one call. The Proxy writes the interface token, a presence flag
 * and the request bundle into a parcel and transacts. The Stub's onTransact reads them back in the
 * same order, calls sendBillingRequest and writes the reply the same way. asInterface returns the
 * object itself when the binder lives in this process and wraps it in a Proxy otherwise.
 */
package com.ralnevan.android.iab;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Google Play's in-app billing service, version 2: one call that takes a request bundle and gives
 * a response bundle, over the binder that binding the market's billing service returns.
 */
public interface IMarketBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
	/**
	 * This is the only transaction code; Stub hands any other code to Binder's default handling.
	 */
	int TRANSACTION_SEND_BILLING_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * The service side: a local service is used directly, a remote one through a Proxy.
	 */
	abstract class Stub extends Binder implements IMarketBillingService {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_SEND_BILLING_REQUEST) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			// An int flag precedes each bundle, 1 when present and 0 for null, matching what Proxy
			// writes; the read order must match the write order exactly.
			Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
			Bundle response = sendBillingRequest(request);
			// writeNoException comes first, so the caller's readException finds no error before it
			// reads the result.
			reply.writeNoException();
			reply.writeInt(response != null ? 1 : 0);
			if (response != null) {
				response.writeToParcel(reply, 0);
			}
			return true;
		}
	}

	final class Proxy implements IMarketBillingService {
		private final IBinder remote;

		Proxy(IBinder remote) {
			this.remote = remote;
		}

		@Override
		public IBinder asBinder() {
			return this.remote;
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(request != null ? 1 : 0);
				if (request != null) {
					request.writeToParcel(data, 0);
				}
				this.remote.transact(TRANSACTION_SEND_BILLING_REQUEST, data, reply, 0);
				// readException rethrows an exception the service reported before the result flag
				// is read.
				reply.readException();
				return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
			} finally {
				// Both parcels return to the pool even when transact throws.
				reply.recycle();
				data.recycle();
			}
		}
	}
}
