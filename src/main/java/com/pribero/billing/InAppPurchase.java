/*
 * Bridges Unity to in-app billing. Most operations report their outcome by sending a formatted
 * string to the Unity handler through PluginInterface instead of returning it. Initialize must
 * succeed first: GetItemInfo, BuyItem and ConsumeItem answer NO_INITIALIZED until the setup
 * callback sets m_bInitialized. A purchase runs inside BillingResultActivity, which gets this
 * object's helper and listener through static fields, and the listener reports the outcome under
 * BUY. After setup, purchases still held from earlier sessions are re-sent under BUY, and
 * ConsumeItem takes that JSON and signature back to consume one.
 */
package com.pribero.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pribero.billingservice.IabHelper;
import com.pribero.billingservice.IabResult;
import com.pribero.billingservice.Inventory;
import com.pribero.billingservice.Purchase;
import com.pribero.billingservice.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchase {

	private IabHelper		m_Helper;
	
	private Activity		m_UnityActivity = null;
	private Context			m_Context = null;

	/**
	 * Set only by a successful setup callback and cleared by Dispose, so it also covers the time
	 * while setup is still running.
	 */
	boolean					m_bInitialized = false;
	
	/**
	 * Initialize, BuyItem and ConsumeItem clear this on entry, but GetItemInfo does not, so an
	 * older message can remain after it.
	 */
	private String 			m_szLastErrorMessage = "";
	
	/**
	 * Sorts a failed purchase into user-cancelled or billing error and reports the raw response
	 * code with it; a success with no Purchase object is reported as plain ERROR.
	 */
	IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase _Purchase)
		{	
    		if(result.isFailure())
    		{
    			String szResult;
    			
    			if(1 == result.getResponse() ||		// user cancelled (billing response)
    			   IabHelper.HELPER_USER_CANCELLED == result.getResponse())
    			{
    				szResult = String.format(PluginInterface.PARAM_BILLING_RESULT, PluginInterface.ERROR_USER_CANCELLED, result.getResponse());
    			}
    			else
    			{
    				szResult = String.format(PluginInterface.PARAM_BILLING_RESULT, PluginInterface.ERROR_BILLING, result.getResponse());
    			}
    			
        		m_szLastErrorMessage = result.toString();
        		PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
    		}
    		else if(_Purchase != null)
			{
				String szPurchaseJson = _Purchase.getOriginalJson();
				String szSignature = _Purchase.getSignature();
				// Unity receives the JSON and signature joined by "-_-", e.g. {...} and sig give
				// {...}-_-sig.
				String szVerifyData = _Purchase.getOriginalJson() + "-_-" + szSignature;
				
				String szResult = String.format(PluginInterface.PARAM_BUY_RESULT, PluginInterface.SUCCESS, szPurchaseJson, szSignature, szVerifyData);
				PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
			}
    		else
    		{
    			m_szLastErrorMessage = "Purchase is null";
    			String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.ERROR);
				PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
    		}
		}
	};
	
	public void Initialize(String szHandlerName)
	{
		m_szLastErrorMessage = "";
		
		// A repeat call reports success at once without running setup again or changing the
		// handler name.
		if(m_bInitialized && m_Helper != null)
		{
			String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS);
			PluginInterface.SendToUnity(PluginInterface.INITIALIZE, szResult);
		}
		else
		{
			m_UnityActivity = UnityPlayer.currentActivity;
			m_Context = m_UnityActivity.getApplicationContext();
			
			// The handler name must be stored before any reply, because SendToUnity drops messages
			// while it is empty.
			PluginInterface.Initialize(szHandlerName);

			m_Helper = new IabHelper(m_Context);

			m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isSuccess())
					{
						m_bInitialized = true;
							
						String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS);
						PluginInterface.SendToUnity(PluginInterface.INITIALIZE, szResult);
					    								
						// report purchases still owned from earlier sessions
						ConsumeInventory();
					}
					else
					{
						m_szLastErrorMessage = result.toString();
						
						String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.ERROR);
						PluginInterface.SendToUnity(PluginInterface.INITIALIZE, szResult);
					}
				}
			});
		}
	}

	/**
	 * Sends one BUY success message per owned purchase. If the query throws, including when the
	 * helper is null, nothing is sent.
	 */
	public void ConsumeInventory()
	{
		Inventory inventory = null;
		
        try
        {
        	inventory = m_Helper.queryInventory(true);
        } 
        catch (Exception e)
        {
        
        }
		
		if(inventory != null)
		{
			List<Purchase> InvenItemList = inventory.getAllPurchases();
			
	        for(int i=0;i<InvenItemList.size();i++)
	        {
				Purchase _Purchase = InvenItemList.get(i);
				
				String 	szPurchaseJson = _Purchase.getOriginalJson();
				// Double quotes become single quotes, e.g. {"a":1} becomes {'a':1}; ConsumeItem
				// swaps them back before parsing.
				szPurchaseJson = szPurchaseJson.replace('"', '\'');
				
				String 	szSignature = _Purchase.getSignature();
				
				String szVerifyData = _Purchase.getOriginalJson() + "-_-" + szSignature;
				szVerifyData = szVerifyData.replace("\"", "\'");
				
				String szResult = String.format(PluginInterface.PARAM_BUY_RESULT, PluginInterface.SUCCESS, szPurchaseJson, szSignature, szVerifyData);
				PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
			}
			
			return;
		}
	}
	
	/**
	 * Names arrive joined by '#', e.g. "gem_10#gem_50" yields two lookups. Each detail found goes
	 * to Unity as its own ITEM_INFO message, so Unity gets one message per item rather than one
	 * list.
	 */
	public void GetItemInfo(String szItemNames)
	{
		if(m_bInitialized && m_Helper != null) 
		{
			try 
			{
				// A trailing '#' adds no empty name, but an empty input yields one empty name.
				String[] szList = szItemNames.split("#");
				
				ArrayList<String> pNameList = new ArrayList<String>();

				for(int i=0;i<szList.length;i++)
				{
					pNameList.add(szList[i]);
				}
				
			  	ArrayList<String> pInfoList = m_Helper.GetSkuDetails(pNameList);
				if(pInfoList != null)
				{
					for(String thisResponse : pInfoList)
	                {
						SkuDetails pInfo = new SkuDetails(thisResponse);

						String szResult = String.format(PluginInterface.PARAM_ITEM_INFO, 
								PluginInterface.SUCCESS, 
								pInfo.getSku(),
								pInfo.getPrice(),
								pInfo.getTitle(),
								pInfo.getDescription());
						
						PluginInterface.SendToUnity(PluginInterface.ITEM_INFO, szResult);
					}
				}
				else 
				{
					String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.ERROR);
					PluginInterface.SendToUnity(PluginInterface.ITEM_INFO, szResult);
				}
			} 
			catch(Exception e) 
			{
				m_szLastErrorMessage = e.getMessage();
				
				String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION);
				PluginInterface.SendToUnity(PluginInterface.ITEM_INFO, szResult);
			}
		} 
		else 
		{
			String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED);
			PluginInterface.SendToUnity(PluginInterface.ITEM_INFO, szResult);
		}
	}
	
	/**
	 * Only starts the purchase; its result reaches Unity later, through either
	 * BillingResultActivity or the purchase listener.
	 */
	public void BuyItem(String szItemName, int nRequestCode, String szBillingLog)
	{
		m_szLastErrorMessage = "";
		
		if(m_bInitialized && m_Helper != null)
		{
			try
			{
				// The activity is started with a bare Intent, so these static fields are its only
				// inputs and must be written before startActivity.
				BillingResultActivity.m_Helper = m_Helper;
				BillingResultActivity.m_szItemName = szItemName;
				BillingResultActivity.m_szBillingLog = szBillingLog;
				BillingResultActivity.m_nRequestCode = nRequestCode;
				BillingResultActivity.m_PurchaseFinishedListener = m_PurchaseFinishedListener;
				
				UnityPlayer.currentActivity.startActivity(new Intent(
			    		UnityPlayer.currentActivity.getApplicationContext(), BillingResultActivity.class));
			}
			catch(Exception e)
			{
				m_szLastErrorMessage = e.getMessage();
				
				String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION);
				PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
			}
		}
		else
		{
			String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED);
			PluginInterface.SendToUnity(PluginInterface.BUY, szResult);
		}
	}
	
	/**
	 * Sends one CONSUME message: EXCEPTION if the purchase cannot be rebuilt from the JSON and
	 * signature or if consuming throws, otherwise SUCCESS.
	 */
	public void ConsumeItem(String szJsonPurchaseInfo, String szSignature)
	{
		m_szLastErrorMessage = "";
		
		Purchase _Purchase = null;
		
		if(m_bInitialized && m_Helper != null)
		{
			szJsonPurchaseInfo = szJsonPurchaseInfo.replace('\'', '"');
			
	    	try
	    	{
	        	_Purchase = new Purchase(szJsonPurchaseInfo, szSignature);
	    	}
	    	catch(Exception e)
	    	{
	    		_Purchase = null;
	    		m_szLastErrorMessage = e.getMessage();

	    		String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION);
	    		PluginInterface.SendToUnity(PluginInterface.CONSUME, szResult);
	    	}
	    	
	    	// Stays null after a parse failure, which has already been reported, so consume is
	    	// skipped.
	    	if(_Purchase != null)
	    	{
	    		try
	    		{
			    	m_Helper.consume(_Purchase);
			    	
			    	String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.SUCCESS);
					PluginInterface.SendToUnity(PluginInterface.CONSUME, szResult);
	    		}
				catch(Exception e)
				{
					m_szLastErrorMessage = e.getMessage();
					
					String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.EXCEPTION);
					PluginInterface.SendToUnity(PluginInterface.CONSUME, szResult);
				}
	    	}
			
		}
		else
		{
			String szResult = String.format(PluginInterface.PARAM_RESULT, PluginInterface.NO_INITIALIZED);
			PluginInterface.SendToUnity(PluginInterface.CONSUME, szResult);
		}
	}
	
	public final String GetLastErrorMessage()
	{
		return m_szLastErrorMessage;
	}

	/**
	 * Resets the initialized flag as well, so the next Initialize runs a full setup with a new
	 * helper.
	 */
	public void Dispose()
	{
		if(m_Helper != null)
		{
			m_Helper.dispose();
			m_Helper = null;
		}
		
		m_bInitialized = false;
	}
}
