/*
 * Runs one purchase in its own full-screen activity, which is passed to the helper to start the
 * purchase flow and later hands the flow's result back to the helper. InAppPurchase.BuyItem fills
 * the static fields and then starts this activity, and onCreate reads them, so they must be set
 * first.
 */
package com.pribero.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.pribero.billingservice.IabHelper;
import com.pribero.billingservice.IabResult;

public class BillingResultActivity extends Activity
{
	public static IabHelper 								m_Helper = null;
	public static String 									m_szItemName = "";
	public static String 									m_szBillingLog = "";
	public static int										m_nRequestCode = -1;
	public static IabHelper.OnIabPurchaseFinishedListener 	m_PurchaseFinishedListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//전체화면 설정
		Window win = getWindow(); 
		// Window features must be requested before any content is added, so this runs before the
		// purchase starts.
		win.requestFeature(Window.FEATURE_NO_TITLE);
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // 결제 진행
		IabResult result = m_Helper.PurchaseItem(this,
				m_szItemName,
				m_nRequestCode,
				m_PurchaseFinishedListener,
				m_szBillingLog);
		
		// On success the activity stays open until a result with the stored request code arrives;
		// on failure nothing else would close it.
		if(result.isFailure())
		{
			String szResult = String.format(PluginInterface.PARAM_BILLING_RESULT, PluginInterface.ERROR_BILLING, result.getResponse());
    		PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
    		finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(m_Helper != null)
		{
			m_Helper.handleActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		// Results with any other request code leave the activity open.
		if(m_nRequestCode == requestCode)
		{
			finish();
		}
	}
}
