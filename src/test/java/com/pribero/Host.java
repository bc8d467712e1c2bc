package com.pribero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part under Robolectric, as Unity and the device do it: starts Unity's activity, signs the
 * app, installs Play services and the stand-in Play Store, answers its purchase screen, fires alarms,
 * delivers GCM messages and runs the services that receivers start. What UnityPlayer prints is kept.
 */
public class Host
{
	private static final ByteArrayOutputStream s_Output = new ByteArrayOutputStream();
	private static final AtomicInteger s_nBackgroundTasks = new AtomicInteger();

	static
	{
		final PrintStream pConsole = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			@Override
			public void write(int nByte)
			{
				pConsole.write(nByte);
				s_Output.write(nByte);
			}
		}, true));
	}

	public static Application App()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static UnityPlayerActivity StartUnity()
	{
		s_Output.reset();
		// AsyncTasks still run on a background thread; counting them lets SentToUnity wait for them.
		ShadowPausedAsyncTask.overrideExecutor(pTask ->
		{
			s_nBackgroundTasks.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() ->
			{
				try
				{
					pTask.run();
				}
				finally
				{
					s_nBackgroundTasks.decrementAndGet();
				}
			});
		});
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/**
	 * Everything sent to Unity since StartUnity, once background work and the main looper are done.
	 */
	public static String SentToUnity() throws InterruptedException
	{
		for(int i = 0; i < 500 && s_nBackgroundTasks.get() > 0; i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		return s_Output.toString();
	}

	public static String Message(String szGameObject, String szMethod, String szText)
	{
		return String.format("UnitySendMessage(%s, %s, %s)", szGameObject, szMethod, szText);
	}

	public static void SignApp(byte[]... pCertificates)
	{
		Signature[] pSignatures = new Signature[pCertificates.length];
		for(int i = 0; i < pCertificates.length; i++)
			pSignatures[i] = new Signature(pCertificates[i]);
		shadowOf(App().getPackageManager()).getInternalMutablePackageInfo(App().getPackageName()).signatures = pSignatures;
	}

	public static void InstallPlayServices()
	{
		PackageInfo pInfo = new PackageInfo();
		pInfo.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		shadowOf(App().getPackageManager()).installPackage(pInfo);
	}

	public static void InstallPlayStore(StandInPlayStore pStore)
	{
		shadowOf(App()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(StandInPlayStore.ACTION_BIND).setPackage(StandInPlayStore.PACKAGE_NAME),
				new ComponentName(StandInPlayStore.PACKAGE_NAME, StandInPlayStore.class.getName()), pStore);
	}

	/**
	 * Launches the activity that the code started last, which must be of the given class.
	 */
	public static <T extends Activity> T LaunchStartedActivity(Class<T> pClass)
	{
		Intent pIntent = shadowOf(App()).getNextStartedActivity();
		assertEquals(pClass.getName(), pIntent.getComponent().getClassName());
		return Robolectric.buildActivity(pClass, pIntent).setup().get();
	}

	/**
	 * Shows the purchase screen that pActivity opened to the store and hands its answer back.
	 */
	public static void AnswerPurchaseScreen(Activity pActivity, StandInPlayStore pStore) throws Exception
	{
		Intent pScreen = shadowOf(App()).getNextStartedActivity();
		assertEquals(StandInPlayStore.ACTION_PURCHASE, pScreen.getAction());
		
		Intent pData = new Intent();
		int nResultCode = pStore.AnswerPurchaseScreen(pScreen, pData);
		ReflectionHelpers.callInstanceMethod(Activity.class, pActivity, "onActivityResult",
				ClassParameter.from(int.class, shadowOf(pActivity).getLastIntentSenderRequest().requestCode),
				ClassParameter.from(int.class, nResultCode),
				ClassParameter.from(Intent.class, pData));
	}

	public static ShadowAlarmManager Alarms()
	{
		return shadowOf((AlarmManager)App().getSystemService(Context.ALARM_SERVICE));
	}

	public static void FireNextAlarm()
	{
		Alarms().fireAlarm(Alarms().peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void DeliverGcmMessage(String szFrom, String szKey, String szTitle, String szAlert)
	{
		App().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", szFrom).putExtra("key", szKey).putExtra("title", szTitle).putExtra("alert", szAlert));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the intent service that a receiver started, if any; returns whether one was started.
	 */
	public static <T extends IntentService> boolean RunStartedService(Class<T> pClass)
	{
		Intent pIntent = shadowOf(App()).getNextStartedService();
		if(pIntent == null)
			return false;
		
		assertEquals(pClass.getName(), pIntent.getComponent().getClassName());
		Robolectric.buildIntentService(pClass, pIntent).create().handleIntent();
		return true;
	}
}
