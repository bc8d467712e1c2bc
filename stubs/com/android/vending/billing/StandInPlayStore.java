// Stand-in for the Play Store's in-app billing service, version 3: a billing host, which is not rebuilt.
// Whoever installs it fills its item catalogue. It answers unpaid: its purchase screen answers that the
// user cancelled, so it holds no purchase and refuses every consume.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInPlayStore extends IInAppBillingService.Stub
{
	public static final String PACKAGE_NAME = "com.android.vending";
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_Context;
	/**
	 * Generated afresh for each instance, so purchase signatures won't verify against the app's
	 * public key, unlike the Play Store, which signs with the key registered for the app.
	 */
	private final KeyPair m_SigningKey;
	private final Map<String, JSONObject> m_Catalogue = new LinkedHashMap<String, JSONObject>();
	// purchase token -> { purchase JSON, signature }
	private final Map<String, String[]> m_Purchases = new LinkedHashMap<String, String[]>();

	public StandInPlayStore(Context pContext) throws GeneralSecurityException
	{
		m_Context = pContext;
		
		KeyPairGenerator pGenerator = KeyPairGenerator.getInstance("RSA");
		pGenerator.initialize(2048);
		m_SigningKey = pGenerator.generateKeyPair();
	}

	public void AddItem(String szSku, String szPrice, String szTitle, String szDescription) throws JSONException
	{
		m_Catalogue.put(szSku, new JSONObject().put("productId", szSku).put("type", "inapp")
				.put("price", szPrice).put("title", szTitle).put("description", szDescription));
	}

	/**
	 * Whether the user pays on the purchase screen: never, in this stand-in.
	 */
	protected boolean IsPaid()
	{
		return false;
	}

	/**
	 * The purchase screen that a buy intent opens: puts the user's answer into pData and returns the
	 * activity result code.
	 */
	public int AnswerPurchaseScreen(Intent pScreen, Intent pData) throws GeneralSecurityException, JSONException
	{
		if(!IsPaid())
		{
			pData.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return Activity.RESULT_CANCELED;
		}
		
		String szToken = UUID.randomUUID().toString();
		String szJson = new JSONObject().put("orderId", UUID.randomUUID().toString())
				.put("packageName", pScreen.getStringExtra("packageName"))
				.put("productId", pScreen.getStringExtra("productId"))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", pScreen.getStringExtra("developerPayload"))
				.put("purchaseToken", szToken).toString();
		
		Signature pSigner = Signature.getInstance("SHA1withRSA");
		pSigner.initSign(m_SigningKey.getPrivate());
		pSigner.update(szJson.getBytes());
		String szSignature = Base64.encodeToString(pSigner.sign(), Base64.NO_WRAP);
		
		m_Purchases.put(szToken, new String[] { szJson, szSignature });
		pData.putExtra("RESPONSE_CODE", RESULT_OK);
		pData.putExtra("INAPP_PURCHASE_DATA", szJson);
		pData.putExtra("INAPP_DATA_SIGNATURE", szSignature);
		return Activity.RESULT_OK;
	}

	@Override
	public int isBillingSupported(int nApiVersion, String szPackageName, String szType)
	{
		// Accepts only the "inapp" type, unlike the Play Store, which also supports "subs" for
		// subscriptions.
		return nApiVersion >= 3 && "inapp".equals(szType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int nApiVersion, String szPackageName, String szType, Bundle pSkusBundle)
	{
		ArrayList<String> pDetails = new ArrayList<String>();
		for(String szSku : pSkusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if(m_Catalogue.containsKey(szSku))
				pDetails.add(m_Catalogue.get(szSku).toString());
		}
		
		Bundle pResponse = Response(RESULT_OK);
		pResponse.putStringArrayList("DETAILS_LIST", pDetails);
		return pResponse;
	}

	@Override
	public Bundle getBuyIntent(int nApiVersion, String szPackageName, String szSku, String szType, String szDeveloperPayload)
	{
		if(!m_Catalogue.containsKey(szSku))
			return Response(RESULT_ITEM_UNAVAILABLE);
		
		Intent pScreen = new Intent(ACTION_PURCHASE).setPackage(PACKAGE_NAME)
				.putExtra("packageName", szPackageName)
				.putExtra("productId", szSku)
				.putExtra("developerPayload", szDeveloperPayload);
		
		Bundle pResponse = Response(RESULT_OK);
		pResponse.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, pScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return pResponse;
	}

	@Override
	public Bundle getPurchases(int nApiVersion, String szPackageName, String szType, String szContinuationToken)
	{
		ArrayList<String> pDataList = new ArrayList<String>();
		ArrayList<String> pSignatureList = new ArrayList<String>();
		// Ignores the type and continuation token, and adds no INAPP_PURCHASE_ITEM_LIST to the
		// reply, unlike the Play Store, which also lists the SKUs.
		for(String[] pPurchase : m_Purchases.values())
		{
			pDataList.add(pPurchase[0]);
			pSignatureList.add(pPurchase[1]);
		}
		
		Bundle pResponse = Response(RESULT_OK);
		pResponse.putStringArrayList("INAPP_PURCHASE_DATA_LIST", pDataList);
		pResponse.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", pSignatureList);
		return pResponse;
	}

	@Override
	public int consumePurchase(int nApiVersion, String szPackageName, String szPurchaseToken)
	{
		return m_Purchases.remove(szPurchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle Response(int nResponseCode)
	{
		Bundle pResponse = new Bundle();
		pResponse.putInt("RESPONSE_CODE", nResponseCode);
		return pResponse;
	}
}
