// Stand-in for Google Play's in-app billing service interface (API 3), with only the calls that
// IabHelper makes. A binder that lives in this process answers through Stub.asInterface.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, unlike the AIDL-generated Stub, which
			// wraps it in a proxy.
			return local instanceof IInAppBillingService ? (IInAppBillingService)local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
