package com.pribero.billingservice;

/**
 * The outcome of a billing call: the store's response code (0 is success) or one of IabHelper's own
 * negative codes, with a message.
 */
public class IabResult
{
	private int 	m_nResponse;
	private String	m_szMessage;
	
	public IabResult(int nResponse, String szMessage)
	{
		m_nResponse = nResponse;
		m_szMessage = szMessage;
	}
	
	public int getResponse()
	{
		return m_nResponse;
	}
	
	public boolean isSuccess()
	{
		return m_nResponse == IabHelper.BILLING_RESPONSE_OK;
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
	
	@Override
	public String toString()
	{
		return String.format("IabResult: %s (response: %d)", m_szMessage, m_nResponse);
	}
}
