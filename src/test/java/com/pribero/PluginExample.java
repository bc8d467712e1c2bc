package com.pribero;

import com.android.vending.billing.StandInPlayStore;
import com.pribero.billing.BillingResultActivity;
import com.pribero.billing.InAppPurchase;
import com.pribero.debug.AndroidDebug;
import com.pribero.protector.AndroidProtector;
import com.pribero.push.AndroidPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in's start: under Robolectric it does Unity's part and calls the plug-in as a game's C# would.
 * Every message sent to Unity is printed. Run with: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample
{
	@Test
	public void Run() throws Exception
	{
		Host.StartUnity();
		
		// the device's part: the app is signed, Play services and the Play Store are installed
		Host.SignApp("example signing certificate".getBytes());
		Host.InstallPlayServices();
		StandInPlayStore pStore = new StandInPlayStore(Host.App());
		pStore.AddItem("gem_10", "$0.99", "10 Gems", "A handful of gems");
		pStore.AddItem("gem_50", "$3.99", "50 Gems", "A bag of gems");
		Host.InstallPlayStore(pStore);
		// crash reports go to this machine, never to the address the code names
		System.setProperty("pribero.ftp.host", "127.0.0.1");
		Thread.UncaughtExceptionHandler pDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		AndroidProtector pProtector = new AndroidProtector();
		System.out.println("AndroidProtector.Initialize() = " + pProtector.Initialize().trim());
		System.out.println("AndroidProtector.IsDebuggerPresent() = " + pProtector.IsDebuggerPresent());
		
		AndroidDebug pDebug = new AndroidDebug();
		pDebug.Initialize();
		pDebug.SetUserID("player42");
		
		InAppPurchase pPurchase = new InAppPurchase();
		pPurchase.Initialize("Shop");
		Host.SentToUnity();
		pPurchase.GetItemInfo("gem_10#gem_50");
		pPurchase.BuyItem("gem_10", 1001, "example payload");
		Host.AnswerPurchaseScreen(Host.LaunchStartedActivity(BillingResultActivity.class), pStore);
		
		AndroidPush pPush = new AndroidPush();
		pPush.Initialize("Push", "1234567890");
		pPush.SetActive(true);
		pPush.ScheduleLocalPush("Energy", "Your energy is full", 60, "energy");
		Host.SentToUnity();
		
		Thread.setDefaultUncaughtExceptionHandler(pDefaultHandler);
	}
}
