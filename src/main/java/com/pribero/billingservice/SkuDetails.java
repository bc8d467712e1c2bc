/*
 * Reads one item's detail JSON from GetSkuDetails and exposes four of its fields.
 */
package com.pribero.billingservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's details, read from the JSON the store answers.
 */
public class SkuDetails
{
	private JSONObject m_Json;
	
	public SkuDetails(String szJson) throws JSONException
	{
		m_Json = new JSONObject(szJson);
	}
	
	public String getSku()
	{
		// optString returns an empty string when the key is absent, so these getters never throw.
		return m_Json.optString("productId");
	}
	
	public String getPrice()
	{
		return m_Json.optString("price");
	}
	
	public String getTitle()
	{
		return m_Json.optString("title");
	}
	
	public String getDescription()
	{
		return m_Json.optString("description");
	}
}
