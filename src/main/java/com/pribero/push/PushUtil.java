/*
 * Holds shared helpers for both push paths: the stored GCM registration ID, a foreground check,
 * building and posting notifications, and scheduling or cancelling local pushes through
 * AlarmManager. Local pushes are alarm broadcasts to GCMBroadcastReceiver, recorded in
 * LocalPushMgr under a key whose hash is the PendingIntent request code, which lets CancelAllPush
 * rebuild and cancel them. The static m_bIsPaused, set by AndroidPush, is read by IsRunning, which
 * RegisterPush and the receiver use to suppress notifications while the app is in front.
 */
package com.pribero.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

public class PushUtil 
{
	/**
	 * True while Unity reports the app paused; IsRunning then answers false.
	 */
	public static boolean m_bIsPaused = false;
	
	@SuppressWarnings("deprecation")
	public static boolean IsRunning(Context pContext)
	{
		boolean bRunning = false;

		try
		{
			ActivityManager pActivityManager = (ActivityManager)pContext.getSystemService(Context.ACTIVITY_SERVICE);
			if (pActivityManager != null)
			{
				// getRunningTasks is deprecated, hence the suppression; any task whose base
				// activity belongs to this package counts, but only while not paused.
				List<ActivityManager.RunningTaskInfo> TaskList = pActivityManager.getRunningTasks(Integer.MAX_VALUE);
	    
				String szPackageName = pContext.getPackageName();

				for (ActivityManager.RunningTaskInfo pTask : TaskList)
				{
					if (szPackageName.equalsIgnoreCase(pTask.baseActivity.getPackageName()) && m_bIsPaused == false)
					{
					 	bRunning = true;
					 	break;
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error PushUtil.IsRunning : " + e.toString());	
		}
		
		return bRunning;
	}
	
	/**
	 * Returns the stored ID or the empty string, never null, also when reading fails.
	 */
	public static final String GetRegistrationID(Context pContext) 
	{
		String szID = "";
		try
		{
			SharedPreferences pPrefs = pContext.getSharedPreferences("Pribero_PushRegID", Context.MODE_PRIVATE );
			szID = pPrefs.getString("RegistrationID", "");	
			if(szID == null)
				szID =  "";
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error PushUtil.GetRegistrationID : " + e.toString());	
			szID = "";
		}
		
		return szID;
	}
	
	public static void SetRegistrationID(Context pContext, String szID) 
	{	
		try
		{
			SharedPreferences prefs = pContext.getSharedPreferences("Pribero_PushRegID", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("RegistrationID", szID);
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error PushUtil.SetRegistrationID : " + e.toString());	
		}
	}
	
	public static void RegisterPush(Context pContext, String szKey, String szTitle, String szMessage, boolean bIsLocal)
	{
		// Nothing is shown for a null or empty message, while the app runs in front, or when no
		// registration ID is stored; the last check applies to local pushes too.
		if( pContext == null || 
			szMessage == null || 
			szMessage.isEmpty() || 
			PushUtil.IsRunning(pContext) == true || 
			PushUtil.GetRegistrationID(pContext).length() <= 0)
			return;
		
		try
		{
			int	nIcon = R.drawable.app_icon;
			Bitmap LargeIcon = BitmapFactory.decodeResource(pContext.getResources(), nIcon);
			
			long lWhen = System.currentTimeMillis();
			
			// Tapping brings the Unity activity forward, reusing an existing instance rather than
			// stacking a new one, and hands it the push fields as string extras, with Push_IsLocal
			// as the text True or False.
			Intent pNotificationIntent = new Intent(pContext, UnityPlayerActivity.class);
			pNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pNotificationIntent.putExtra("Push_Key", 		szKey);
			pNotificationIntent.putExtra("Push_Title", 		szTitle);
			pNotificationIntent.putExtra("Push_Message",	szMessage);
			pNotificationIntent.putExtra("Push_IsLocal",	bIsLocal == true ? "True" : "False");
			
			// Construct the PendingIntent, which uses the notification intent above; the notification ID
			// as request code gives each notification its own extras
			PendingIntent pContentIntent = PendingIntent.getActivity(pContext, (int) lWhen, pNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder pBuilder = new NotificationCompat.Builder(pContext);
			
			pBuilder.setContentIntent(pContentIntent);
			pBuilder.setSmallIcon(nIcon);
			pBuilder.setLargeIcon(LargeIcon);
			pBuilder.setContentTitle(szTitle);
			pBuilder.setContentText(szMessage);
			pBuilder.setWhen(lWhen);
			pBuilder.setAutoCancel(true);
			pBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(szMessage));
			
			Notification pNotification = pBuilder.build();
			pNotification.defaults |= Notification.DEFAULT_SOUND;
			pNotification.defaults |= Notification.DEFAULT_VIBRATE;

			NotificationManager pNotificationManager = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The same truncated timestamp is the notification ID, so successive notifications are
			// posted separately rather than replacing one another.
			if(pNotificationManager != null)
				pNotificationManager.notify((int) lWhen, pNotification);
			
			// A shown local push is no longer pending, so its record is removed.
			if(bIsLocal == true && szKey != null)
				LocalPushMgr.DeleteLocalPush(pContext, szKey);
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error PushUtil.RegisterPush : " + e.toString());	
		}
	}
	
	public static void ScheduleLocalPush(Context pContext, String szTitle, String szMessage, int nSecondsLater, String szOverrideKey)
	{
		try
		{
			AlarmManager pAlarmManager = (AlarmManager)pContext.getSystemService(Context.ALARM_SERVICE);
			if(pAlarmManager != null)
			{
				// E.g. nSecondsLater 60 sets the alarm 60000 ms after now, and without an override
				// key the key is that time in milliseconds as decimal text.
				long lTime 	 	 = System.currentTimeMillis() + (nSecondsLater * 1000);
				String szLocalID = String.format("%d", lTime);
				
				if(szOverrideKey != null && szOverrideKey.length() > 0)
					szLocalID = szOverrideKey;
					
				Intent pIntent = new Intent(pContext, GCMBroadcastReceiver.class);
				pIntent.putExtra("from",	"Pribero_Local_Push");
				pIntent.putExtra("title",	szTitle);
				pIntent.putExtra("alert",	szMessage);
				pIntent.putExtra("key",		szLocalID);
				
				// One PendingIntent a key: a schedule under the same key replaces that key's alarm and text.
				PendingIntent pPendingIntent = PendingIntent.getBroadcast(pContext, szLocalID.hashCode(), pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								
				// RTC uses wall-clock time and does not wake the device; the record is stored only
				// after the alarm is set.
				pAlarmManager.set(AlarmManager.RTC, lTime, pPendingIntent);
				LocalPushMgr.AddLocalPush(pContext, szLocalID, szTitle, szMessage);
			}
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error PushUtil.ScheduleLocalPush : " + e.toString());	
		}
	}
	
	public static void CancelAllPush(Context pContext)
	{
		try
		{
			AlarmManager pAlarmManager = (AlarmManager)pContext.getSystemService(Context.ALARM_SERVICE);
			if(pAlarmManager != null)
			{
				Map<String, ?> LocalPushList = LocalPushMgr.GetLocalPushList(pContext);
				if(LocalPushList != null)
				{
					String[] szSplit;
					
					for (Map.Entry<String, ?> pEntry : LocalPushList.entrySet()) 
					{
						// Rebuilds the intent ScheduleLocalPush used, with the same target and
						// the key's request code, so the matching alarm can be looked up and cancelled.
						szSplit = pEntry.getValue().toString().split("|");
						
						Intent pIntent = new Intent(pContext, GCMBroadcastReceiver.class);
						pIntent.putExtra("from",	"Pribero_Local_Push");
						pIntent.putExtra("title",	szSplit[0]);
						pIntent.putExtra("alert",	szSplit[1]);
						pIntent.putExtra("key",		pEntry.getKey());
						
						// Extras take no part in PendingIntent matching, so the receiver class and
						// the key's hash decide which alarm is found.
						PendingIntent pPendingIntent = PendingIntent.getBroadcast(pContext, pEntry.getKey().hashCode(), pIntent, 0);
						
						pAlarmManager.cancel(pPendingIntent);
						pPendingIntent.cancel();
					}
					// Records are cleared only after every alarm in the list has been cancelled.
					LocalPushMgr.DeleteAll(pContext);
				}
			} 
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error PushUtil.CancelAllPush : " + e.toString());	
		}
	}
}
