/*
 * Wraps the Play Store's in-app billing service. startSetup binds the service and tells a listener
 * whether billing works; after that, queryInventory, GetSkuDetails, PurchaseItem and consume call
 * it directly through m_Service. A purchase runs in two halves. PurchaseItem stores the request
 * code and listener, then opens the store's screen, and the hosting activity's onActivityResult
 * passes the answer to handleActivityResult, which matches the code, clears the listener and calls
 * it once. Store answers are read from bundles by GetResponseCode and reported as IabResult codes.
 * dispose unbinds the service and drops all state.
 */
package com.pribero.billingservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for in-app items.
 * startSetup must succeed before any other call.
 */
public class IabHelper
{
	// the store's response codes
	public static final int BILLING_RESPONSE_OK					= 0;
	
	// this helper's own codes
	public static final int HELPER_REMOTE_EXCEPTION			= -1001;
	/**
	 * The helper's own codes are negative, so IabResult.isSuccess, which accepts only 0, reads
	 * each of them as a failure.
	 */
	public static final int HELPER_BAD_RESPONSE				= -1002;
	public static final int HELPER_SEND_INTENT_FAILED		= -1003;
	public static final int HELPER_SERVICE_UNAVAILABLE		= -1004;
	public static final int HELPER_USER_CANCELLED			= -1005;
	
	/**
	 * Passed as the API version argument of every call made to the service.
	 */
	private static final int 	API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String VENDING_PACKAGE = "com.android.vending";
	/**
	 * startSetup pairs this action with VENDING_PACKAGE, because newer Android releases refuse to
	 * bind a service from an implicit intent.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}
	
	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase _Purchase);
	}
	
	private Context							m_Context;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or dispose. Every method
	 * but startSetup and dispose dereferences it unchecked, so callers must wait for the setup
	 * listener first.
	 */
	private IInAppBillingService			m_Service = null;
	private ServiceConnection				m_ServiceConn = null;
	/**
	 * Only one purchase can be pending at a time: PurchaseItem overwrites this code and
	 * m_PurchaseListener, and handleActivityResult clears the listener.
	 */
	private int								m_nPurchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener	m_PurchaseListener = null;
	
	public IabHelper(Context pContext)
	{
		// The application context keeps the binding independent of any activity, so the helper
		// holds no activity reference.
		m_Context = pContext.getApplicationContext();
	}
	
	/**
	 * Binds the store's billing service; the listener hears whether in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener pListener)
	{
		// The connection callbacks run later, on the main thread, so the listener hears success
		// asynchronously. Only a failed bind below calls it before startSetup returns.
		m_ServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				m_Service = IInAppBillingService.Stub.asInterface(service);
				if(m_Service == null)
				{
					pListener.onIabSetupFinished(new IabResult(HELPER_SERVICE_UNAVAILABLE, "Billing service unavailable"));
					return;
				}
				
				try
				{
					int nResponse = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
					// The store's raw code is passed through, so a caller sees exactly why billing
					// was refused, and only 0 counts as success.
					pListener.onIabSetupFinished(new IabResult(nResponse, nResponse == BILLING_RESPONSE_OK ? "Setup successful" : "In-app billing is not supported"));
				}
				catch(RemoteException e)
				{
					pListener.onIabSetupFinished(new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing"));
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// The setup listener is not called again here; later calls see a null service.
				m_Service = null;
			}
		};
		
		Intent pIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		if(!m_Context.bindService(pIntent, m_ServiceConn, Context.BIND_AUTO_CREATE))
		{
			// Cleared so that dispose does not unbind a connection that was never bound.
			m_ServiceConn = null;
			pListener.onIabSetupFinished(new IabResult(HELPER_SERVICE_UNAVAILABLE, "Billing service unavailable on this device"));
		}
	}
	
	/**
	 * The purchases the store holds; null when it refuses to tell. Item details are not kept, so
	 * bQuerySkuDetails asks for nothing more.
	 */
	public Inventory queryInventory(boolean bQuerySkuDetails) throws RemoteException, JSONException
	{
		// The last argument is the continuation token; null asks for the list from its start.
		Bundle pOwned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, null);
		if(GetResponseCode(pOwned) != BILLING_RESPONSE_OK)
			return null;
		
		ArrayList<String> pDataList = pOwned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> pSignatureList = pOwned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		
		List<Purchase> pPurchaseList = new ArrayList<Purchase>();
		// The two lists are paired by index. A Purchase whose JSON lacks purchaseToken throws
		// JSONException, which escapes from this method.
		for(int i = 0; i < pDataList.size(); i++)
		{
			pPurchaseList.add(new Purchase(pDataList.get(i), pSignatureList.get(i)));
		}
		return new Inventory(pPurchaseList);
	}
	
	/**
	 * The store's detail JSON of each known item; null when the store refuses.
	 */
	public ArrayList<String> GetSkuDetails(ArrayList<String> pSkuList) throws RemoteException
	{
		Bundle pQuery = new Bundle();
		pQuery.putStringArrayList("ITEM_ID_LIST", pSkuList);
		
		// Each string in DETAILS_LIST is one item's JSON, which SkuDetails reads; SKUs the store
		// does not know are simply absent from the list.
		Bundle pDetails = m_Service.getSkuDetails(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP, pQuery);
		if(GetResponseCode(pDetails) != BILLING_RESPONSE_OK)
			return null;
		
		return pDetails.getStringArrayList("DETAILS_LIST");
	}
	
	/**
	 * Opens the store's purchase screen from pActivity; its answer comes back to the activity's
	 * onActivityResult, which hands it to handleActivityResult. A failure is returned at once and the
	 * listener is not called.
	 */
	public IabResult PurchaseItem(Activity pActivity, String szSku, int nRequestCode, OnIabPurchaseFinishedListener pListener, String szPayload)
	{
		try
		{
			// szPayload travels to the store and comes back inside the purchase JSON as
			// developerPayload.
			Bundle pBuy = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), szSku, ITEM_TYPE_INAPP, szPayload);
			int nResponse = GetResponseCode(pBuy);
			if(nResponse != BILLING_RESPONSE_OK)
				return new IabResult(nResponse, "Unable to buy item " + szSku);
			
			PendingIntent pBuyIntent = pBuy.getParcelable("BUY_INTENT");
			// Stored before the screen opens, because its answer can reach handleActivityResult at
			// any point afterwards.
			m_nPurchaseRequestCode = nRequestCode;
			m_PurchaseListener = pListener;
			pActivity.startIntentSenderForResult(pBuyIntent.getIntentSender(), nRequestCode, new Intent(), 0, 0, 0);
			
			return new IabResult(BILLING_RESPONSE_OK, "Purchase screen opened");
		}
		catch(IntentSender.SendIntentException e)
		{
			// Clearing the listener makes handleActivityResult ignore any stray answer to this
			// request code.
			m_PurchaseListener = null;
			return new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to open the purchase screen");
		}
		catch(RemoteException e)
		{
			return new IabResult(HELPER_REMOTE_EXCEPTION, "RemoteException while starting the purchase");
		}
	}
	
	/**
	 * Hands the purchase screen's answer to the listener given to PurchaseItem. Returns false when
	 * the result belongs to another request.
	 */
	public boolean handleActivityResult(int nRequestCode, int nResultCode, Intent pData)
	{
		// A null listener means no purchase is pending or its answer was already delivered, so a
		// repeated result returns false.
		if(nRequestCode != m_nPurchaseRequestCode || m_PurchaseListener == null)
			return false;
		
		OnIabPurchaseFinishedListener pListener = m_PurchaseListener;
		// Cleared before calling out, so the listener may start another purchase and a duplicate
		// answer is ignored.
		m_PurchaseListener = null;
		
		// A cancel is checked first, so it is reported as HELPER_USER_CANCELLED even when pData is
		// null.
		if(nResultCode == Activity.RESULT_CANCELED)
		{
			pListener.onIabPurchaseFinished(new IabResult(HELPER_USER_CANCELLED, "User cancelled the purchase"), null);
		}
		else if(pData == null)
		{
			pListener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "No data in the purchase result"), null);
		}
		else if(nResultCode != Activity.RESULT_OK || GetResponseCode(pData.getExtras()) != BILLING_RESPONSE_OK)
		{
			// If the activity result is OK but the extras carry no RESPONSE_CODE, the listener
			// gets HELPER_BAD_RESPONSE (-1002); a store refusal passes through its own code.
			pListener.onIabPurchaseFinished(new IabResult(GetResponseCode(pData.getExtras()), "Purchase failed"), null);
		}
		else
		{
			try
			{
				Purchase _Purchase = new Purchase(pData.getStringExtra("INAPP_PURCHASE_DATA"), pData.getStringExtra("INAPP_DATA_SIGNATURE"));
				pListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_OK, "Purchase successful"), _Purchase);
			}
			catch(JSONException e)
			{
				pListener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Unreadable purchase data"), null);
			}
		}
		// True once the answer is claimed, whatever the listener was told.
		return true;
	}
	
	/**
	 * Throws when the store refuses to consume the purchase.
	 */
	public void consume(Purchase _Purchase) throws RemoteException
	{
		// Needs the token parsed from the purchase JSON. A refusal such as code 8 becomes an
		// IllegalStateException whose message ends "(response: 8)".
		int nResponse = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), _Purchase.getToken());
		if(nResponse != BILLING_RESPONSE_OK)
			throw new IllegalStateException(new IabResult(nResponse, "Error consuming purchase " + _Purchase.getToken()).toString());
	}
	
	/**
	 * Can be called twice: after the first call m_ServiceConn is null, so unbindService is not
	 * repeated.
	 */
	public void dispose()
	{
		if(m_ServiceConn != null)
			m_Context.unbindService(m_ServiceConn);
		
		m_ServiceConn = null;
		m_Service = null;
		m_PurchaseListener = null;
	}
	
	private static int GetResponseCode(Bundle pBundle)
	{
		// Both a null bundle and a missing RESPONSE_CODE key read as HELPER_BAD_RESPONSE.
		return pBundle == null ? HELPER_BAD_RESPONSE : pBundle.getInt("RESPONSE_CODE", HELPER_BAD_RESPONSE);
	}
}
