package com.pribero.billingservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it; its JSON must hold the purchase token that consuming needs.
 */
public class Purchase
{
	private String m_szOriginalJson;
	private String m_szSignature;
	private String m_szToken;
	
	public Purchase(String szJsonPurchaseInfo, String szSignature) throws JSONException
	{
		m_szToken = new JSONObject(szJsonPurchaseInfo).getString("purchaseToken");
		m_szOriginalJson = szJsonPurchaseInfo;
		m_szSignature = szSignature;
	}
	
	public String getOriginalJson()
	{
		return m_szOriginalJson;
	}
	
	public String getSignature()
	{
		return m_szSignature;
	}
	
	public String getToken()
	{
		return m_szToken;
	}
}
