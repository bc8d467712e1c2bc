package com.pribero.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.android.vending.billing.StandInPlayStore;
import com.pribero.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
	/**
	 * The stand-in store with a user who pays: the one way the paid branches are reached.
	 */
	static class PaidPlayStore extends StandInPlayStore
	{
		PaidPlayStore(Context pContext) throws Exception
		{
			super(pContext);
		}

		@Override
		protected boolean IsPaid()
		{
			return true;
		}
	}

	/**
	 * Captures JSON, SIGNATURE and VERIFY from a successful OnBuyResult. Since . does not match a
	 * newline, each group stays within its own line.
	 */
	private static final Pattern BUY_RESULT = Pattern.compile("OnBuyResult, RESULT=0\nJSON=(.*)\nSIGNATURE=(.*)\nVERIFY=(.*)\\)");

	private StandInPlayStore m_Store;

	@Before
	public void StartUnity()
	{
		// A fresh start also clears the captured output, so each test sees only its own messages.
		Host.StartUnity();
	}

	private void InstallStore(StandInPlayStore pStore) throws Exception
	{
		m_Store = pStore;
		m_Store.AddItem("gem_10", "$0.99", "10 Gems", "A handful of gems");
		m_Store.AddItem("gem_50", "$3.99", "50 Gems", "A bag of gems");
		Host.InstallPlayStore(m_Store);
	}

	private InAppPurchase Initialize() throws Exception
	{
		InAppPurchase pPurchase = new InAppPurchase();
		pPurchase.Initialize("Shop");
		// SentToUnity waits for background tasks and the main looper, so the asynchronous setup
		// result is already captured.
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnInitResult", "RESULT=0")));
		return pPurchase;
	}

	/**
	 * BuyItem as Unity calls it, then the purchase screen answers; returns the activity it opened.
	 */
	private BillingResultActivity Buy(InAppPurchase pPurchase, String szSku) throws Exception
	{
		// Request code 1001 and payload-7; PaidPurchaseIsReportedThenConsumed finds the payload
		// again in the purchase JSON.
		pPurchase.BuyItem(szSku, 1001, "payload-7");
		BillingResultActivity pActivity = Host.LaunchStartedActivity(BillingResultActivity.class);
		// When BuyItem fails at once, the activity finishes itself and no purchase screen was
		// started, so answering it would fail Host's check of the next started intent.
		if(!pActivity.isFinishing())
			Host.AnswerPurchaseScreen(pActivity, m_Store);
		return pActivity;
	}

	@Test
	public void InitializeSetsUpBilling() throws Exception
	{
		InstallStore(new StandInPlayStore(Host.App()));
		Initialize();
		// A new store holds no purchases, so setup reports none.
		assertFalse(Host.SentToUnity().contains("OnBuyResult"));
	}

	@Test
	public void InitializeFailsWithoutTheStore() throws Exception
	{
		// No store is installed here, so bindService fails and the setup failure surfaces as
		// RESULT=-3.
		InAppPurchase pPurchase = new InAppPurchase();
		pPurchase.Initialize("Shop");
		
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnInitResult", "RESULT=-3")));
		assertTrue(pPurchase.GetLastErrorMessage(), pPurchase.GetLastErrorMessage().contains("Billing service unavailable"));
	}

	@Test
	public void GetItemInfoReportsEachItem() throws Exception
	{
		InstallStore(new StandInPlayStore(Host.App()));
		Initialize().GetItemInfo("gem_10#gem_50");
		
		String szSent = Host.SentToUnity();
		assertTrue(szSent, szSent.contains(Host.Message("Shop", "OnItemInfo", "RESULT=0\nSKU=gem_10\nPRICE=$0.99\nTITLE=10 Gems\nDESC=A handful of gems")));
		assertTrue(szSent, szSent.contains(Host.Message("Shop", "OnItemInfo", "RESULT=0\nSKU=gem_50\nPRICE=$3.99\nTITLE=50 Gems\nDESC=A bag of gems")));
	}

	@Test
	public void BuyItemCancelledByTheUser() throws Exception
	{
		InstallStore(new StandInPlayStore(Host.App()));
		BillingResultActivity pActivity = Buy(Initialize(), "gem_10");
		
		// The helper's HELPER_USER_CANCELLED code, -1005, is passed on as BILLING_RESULT beside
		// RESULT=-4.
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnBuyResult", "RESULT=-4\nBILLING_RESULT=-1005")));
		assertTrue(pActivity.isFinishing());
	}

	@Test
	public void BuyItemOfAnUnknownItemFailsAndCloses() throws Exception
	{
		InstallStore(new StandInPlayStore(Host.App()));
		BillingResultActivity pActivity = Buy(Initialize(), "no_such_item");
		
		// The store refuses the buy intent with code 4, so PurchaseItem returns it without opening
		// a screen; Unity gets RESULT=-5 and the activity closes.
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnBuyResult", "RESULT=-5\nBILLING_RESULT=4")));
		assertTrue(pActivity.isFinishing());
	}

	@Test
	public void PaidPurchaseIsReportedThenConsumed() throws Exception
	{
		InstallStore(new PaidPlayStore(Host.App()));
		InAppPurchase pPurchase = Initialize();
		BillingResultActivity pActivity = Buy(pPurchase, "gem_50");
		assertTrue(pActivity.isFinishing());
		
		Matcher pResult = BUY_RESULT.matcher(Host.SentToUnity());
		assertTrue(pResult.find());
		assertTrue(pResult.group(1), pResult.group(1).contains("\"productId\":\"gem_50\""));
		assertTrue(pResult.group(1), pResult.group(1).contains("\"developerPayload\":\"payload-7\""));
		assertFalse(pResult.group(2).isEmpty());
		// VERIFY is the JSON and the signature joined by "-_-".
		assertEquals(pResult.group(1) + "-_-" + pResult.group(2), pResult.group(3));
		
		pPurchase.ConsumeItem(pResult.group(1), pResult.group(2));
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnConsumeResult", "RESULT=0")));
		
		// the store no longer holds it
		pPurchase.ConsumeItem(pResult.group(1), pResult.group(2));
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnConsumeResult", "RESULT=-1")));
		assertTrue(pPurchase.GetLastErrorMessage(), pPurchase.GetLastErrorMessage().contains("response: 8"));
	}

	@Test
	public void InitializeReportsPurchasesTheStoreStillHolds() throws Exception
	{
		InstallStore(new PaidPlayStore(Host.App()));
		InAppPurchase pFirst = Initialize();
		Buy(pFirst, "gem_10");
		// Disposing and restarting Unity stands for a new session; the store still holds the
		// unconsumed purchase.
		pFirst.Dispose();
		Host.StartUnity();
		
		InAppPurchase pPurchase = Initialize();
		Matcher pHeld = BUY_RESULT.matcher(Host.SentToUnity());
		assertTrue(pHeld.find());
		assertTrue(pHeld.group(1), pHeld.group(1).contains("'productId':'gem_10'"));
		
		pPurchase.ConsumeItem(pHeld.group(1), pHeld.group(2));
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnConsumeResult", "RESULT=0")));
	}

	@Test
	public void ConsumeItemWithMalformedJsonFails() throws Exception
	{
		InstallStore(new StandInPlayStore(Host.App()));
		InAppPurchase pPurchase = Initialize();
		// The Purchase constructor cannot parse this JSON, so consumption fails before reaching
		// the store.
		pPurchase.ConsumeItem("{not json", "signature");
		
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnConsumeResult", "RESULT=-1")));
		assertFalse(pPurchase.GetLastErrorMessage().isEmpty());
	}

	@Test
	public void CallsBeforeInitializeAndAfterDisposeAnswerNotInitialized() throws Exception
	{
		InstallStore(new StandInPlayStore(Host.App()));
		InAppPurchase pPurchase = Initialize();
		// An instance that was never initialized answers RESULT=-2, and the assertion expects it
		// under Shop, the name the first instance was given.
		new InAppPurchase().ConsumeItem("{}", "");
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnConsumeResult", "RESULT=-2")));
		
		pPurchase.Dispose();
		// The single unbind comes from IabHelper.dispose.
		assertEquals(1, shadowOf(Host.App()).getUnboundServiceConnections().size());
		pPurchase.BuyItem("gem_10", 1001, "");
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnBuyResult", "RESULT=-2")));
		pPurchase.GetItemInfo("gem_10");
		assertTrue(Host.SentToUnity().contains(Host.Message("Shop", "OnItemInfo", "RESULT=-2")));
	}
}
