package com.pribero.billingservice;

import java.util.List;

/**
 * The purchases the store still holds for this app.
 */
public class Inventory
{
	private List<Purchase> m_PurchaseList;
	
	Inventory(List<Purchase> pPurchaseList)
	{
		m_PurchaseList = pPurchaseList;
	}
	
	public List<Purchase> getAllPurchases()
	{
		return m_PurchaseList;
	}
}
