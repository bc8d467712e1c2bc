/*
 * Tests AndroidPush: registration with and without Play services, unregistering, local pushes
 * scheduled as alarms, replacement by key, foreground suppression, cancelling and remote GCM
 * messages. A fired alarm or a delivered message starts GCMIntentService, which Host runs by hand.
 * AssertShown then finds the notification by title and checks that its tap intent opens
 * UnityPlayerActivity with the push's key, title, text and whether it is local.
 */
package com.pribero.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pribero.Host;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushTest
{
	@Before
	public void StartUnity()
	{
		Host.StartUnity();
	}

	private AndroidPush Initialize(boolean bWithPlayServices)
	{
		// Without Play services, AndroidPush shows an error dialog and push stays off.
		if(bWithPlayServices)
			Host.InstallPlayServices();
		
		AndroidPush pPush = new AndroidPush();
		pPush.Initialize("Push", "1234567890");
		return pPush;
	}

	/**
	 * Push as a game has it once registered: notifications need a stored registration ID.
	 */
	private AndroidPush InitializeRegistered() throws Exception
	{
		AndroidPush pPush = Initialize(true);
		pPush.SetActive(true);
		// Draining the output here keeps the registration message out of the test's own checks.
		Host.SentToUnity();
		return pPush;
	}

	private static List<Notification> Notifications()
	{
		return shadowOf((NotificationManager)Host.App().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Checks that a notification shows this push and that its tap opens Unity with it.
	 */
	private static void AssertShown(String szKey, String szTitle, String szMessage, String szIsLocal)
	{
		for(Notification pNotification : Notifications())
		{
			// Notifications are matched by title, so the order in which they were posted does not
			// matter.
			if(!szTitle.equals(pNotification.extras.getString(Notification.EXTRA_TITLE)))
				continue;
			
			assertEquals(szMessage, pNotification.extras.getString(Notification.EXTRA_TEXT));
			Intent pTap = shadowOf(pNotification.contentIntent).getSavedIntent();
			assertEquals(UnityPlayerActivity.class.getName(), pTap.getComponent().getClassName());
			assertEquals(szKey, pTap.getStringExtra("Push_Key"));
			assertEquals(szTitle, pTap.getStringExtra("Push_Title"));
			assertEquals(szMessage, pTap.getStringExtra("Push_Message"));
			assertEquals(szIsLocal, pTap.getStringExtra("Push_IsLocal"));
			return;
		}
		// Reached only when no notification carries the title.
		fail("no notification titled " + szTitle);
	}

	@Test
	public void WithoutPlayServicesTheErrorDialogShowsAndPushStaysOff() throws Exception
	{
		AndroidPush pPush = Initialize(false);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		
		pPush.SetActive(true);
		// No ID is sent and none is stored when Play services are missing.
		assertFalse(Host.SentToUnity().contains("OnRegistrationID"));
		assertEquals("", PushUtil.GetRegistrationID(Host.App()));
	}

	@Test
	public void SetActiveRegistersThenReusesTheStoredID() throws Exception
	{
		Initialize(true).SetActive(true);
		String szSent = Host.SentToUnity();
		String szID = PushUtil.GetRegistrationID(Host.App());
		// The stored ID begins with the package name and the sender ID given to Initialize.
		assertTrue(szID, szID.startsWith("com.pribero.push:1234567890:"));
		assertTrue(szSent.contains(Host.Message("Push", "OnRegistrationID", szID)));
		
		// A second session with the same stored ID sends that ID again and does not replace it.
		Host.StartUnity();
		Initialize(true).SetActive(true);
		assertTrue(Host.SentToUnity().contains(Host.Message("Push", "OnRegistrationID", szID)));
		assertEquals(szID, PushUtil.GetRegistrationID(Host.App()));
	}

	@Test
	public void SetActiveFalseUnregisters() throws Exception
	{
		AndroidPush pPush = InitializeRegistered();
		
		pPush.SetActive(false);
		// Unregistering sends an empty ID to Unity and clears the stored one.
		assertTrue(Host.SentToUnity().contains(Host.Message("Push", "OnRegistrationID", "")));
		assertEquals("", PushUtil.GetRegistrationID(Host.App()));
	}

	@Test
	public void LocalPushesUnderTwoKeysEachFireWithTheirOwnText() throws Exception
	{
		AndroidPush pPush = InitializeRegistered();
		pPush.ScheduleLocalPush("Energy", "Your energy is full", 60, "energy");
		pPush.ScheduleLocalPush("Chest", "A chest is ready", 120, "chest");
		// Different keys give separate alarms: two here.
		assertEquals(2, Host.Alarms().getScheduledAlarms().size());
		
		Host.FireNextAlarm();
		assertTrue(Host.RunStartedService(GCMIntentService.class));
		AssertShown("energy", "Energy", "Your energy is full", "True");
		
		Host.FireNextAlarm();
		assertTrue(Host.RunStartedService(GCMIntentService.class));
		AssertShown("chest", "Chest", "A chest is ready", "True");
		// The first notification is still shown after the second one posts.
		AssertShown("energy", "Energy", "Your energy is full", "True");
		
		assertEquals(2, Notifications().size());
		// Each fired push is removed from LocalPushMgr's record.
		assertTrue(LocalPushMgr.GetLocalPushList(Host.App()).isEmpty());
	}

	@Test
	public void ScheduleUnderTheSameKeyReplacesThePush() throws Exception
	{
		AndroidPush pPush = InitializeRegistered();
		pPush.ScheduleLocalPush("Energy", "Half full", 60, "energy");
		pPush.ScheduleLocalPush("Energy", "Full", 120, "energy");
		// Scheduling under the same key replaces the alarm, so one is left and it shows the later
		// text.
		assertEquals(1, Host.Alarms().getScheduledAlarms().size());
		
		Host.FireNextAlarm();
		assertTrue(Host.RunStartedService(GCMIntentService.class));
		AssertShown("energy", "Energy", "Full", "True");
	}

	@Test
	public void InTheForegroundNothingShowsUntilTheAppIsPaused() throws Exception
	{
		AndroidPush pPush = InitializeRegistered();
		
		ActivityManager.RunningTaskInfo pTask = new ActivityManager.RunningTaskInfo();
		pTask.baseActivity = new ComponentName(Host.App(), UnityPlayerActivity.class);
		// A running task whose base activity is UnityPlayerActivity makes the app count as in the
		// foreground.
		shadowOf((ActivityManager)Host.App().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(pTask));
		
		pPush.ScheduleLocalPush("Energy", "Your energy is full", 60, "energy");
		Host.FireNextAlarm();
		// In the foreground a fired push starts no service and shows nothing, yet it is still
		// removed from the record.
		assertFalse(Host.RunStartedService(GCMIntentService.class));
		assertTrue(Notifications().isEmpty());
		assertTrue(LocalPushMgr.GetLocalPushList(Host.App()).isEmpty());
		
		// Pausing lets the next push show even though the foreground task is still set; unpausing
		// at the end restores that state.
		pPush.OnApplicationPause(true);
		pPush.ScheduleLocalPush("Chest", "A chest is ready", 60, "chest");
		Host.FireNextAlarm();
		assertTrue(Host.RunStartedService(GCMIntentService.class));
		AssertShown("chest", "Chest", "A chest is ready", "True");
		pPush.OnApplicationPause(false);
	}

	@Test
	public void CancelAllPushLeavesNoAlarmAndNoRecord() throws Exception
	{
		AndroidPush pPush = Initialize(true);
		pPush.ScheduleLocalPush("Energy", "Your energy is full", 60, "energy");
		pPush.ScheduleLocalPush("Chest", "A chest is ready", 120, "chest");
		
		pPush.CancelAllPush();
		// No alarm and no record remain after CancelAllPush.
		assertTrue(Host.Alarms().getScheduledAlarms().isEmpty());
		assertTrue(LocalPushMgr.GetLocalPushList(Host.App()).isEmpty());
	}

	@Test
	public void RemoteMessageShowsItsTitleAndAlert() throws Exception
	{
		InitializeRegistered();
		Host.DeliverGcmMessage("1234567890", "event", "Event", "The weekend event has begun");
		assertTrue(Host.RunStartedService(GCMIntentService.class));
		// A remote message uses its key, title and alert, with IsLocal "False".
		AssertShown("event", "Event", "The weekend event has begun", "False");
	}
}
