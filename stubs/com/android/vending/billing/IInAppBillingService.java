// Stand-in for the interface of the Play Store's in-app billing service, version 3 (an AIDL interface
// that the Play Store app serves): only the calls IabHelper makes. Binder calls stay in this process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int nApiVersion, String szPackageName, String szType) throws RemoteException;

	Bundle getSkuDetails(int nApiVersion, String szPackageName, String szType, Bundle pSkusBundle) throws RemoteException;

	Bundle getBuyIntent(int nApiVersion, String szPackageName, String szSku, String szType, String szDeveloperPayload) throws RemoteException;

	Bundle getPurchases(int nApiVersion, String szPackageName, String szType, String szContinuationToken) throws RemoteException;

	int consumePurchase(int nApiVersion, String szPackageName, String szPurchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder pBinder)
		{
			return pBinder == null ? null : (IInAppBillingService)pBinder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
