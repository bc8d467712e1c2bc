package com.pribero.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives both remote messages and alarms set by PushUtil.ScheduleLocalPush; the alarms are
 * marked by from="Pribero_Local_Push".
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context pContext, Intent pIntent) 
	{
		try
		{
			// Every extra is logged before any filtering.
			Log.e("Unity", String.format("++++ GCMBroadcastReceiver : %d", System.currentTimeMillis()));
						
			Bundle extras = pIntent.getExtras();
			for (String key : extras.keySet()) 
			{
		        Object value = extras.get(key);
		        Log.e("Unity", String.format("   %s : %s", key, value.toString()));
			}
			
			String szMessageFrom = pIntent.getStringExtra("from");				
			// Broadcasts with no sender are ignored entirely.
			if (szMessageFrom == null || szMessageFrom.isEmpty())
				return;
			
			boolean bIsLocalPush = false;
			
			if("Pribero_Local_Push".equals(szMessageFrom))
				bIsLocalPush = true;
			
			// While the app runs in front, nothing is shown; a local push still has its stored
			// record removed, so CancelAllPush no longer tracks it.
			if (PushUtil.IsRunning(pContext) == true) 
			{
				if(bIsLocalPush)
				{
					String szKey = pIntent.getStringExtra("key");
					if (szKey != null && szKey.length() > 0)
						LocalPushMgr.DeleteLocalPush(pContext, szKey);
				}
				
				Log.e("Unity", "    Cancel Running");
			}
			else
			{
				ComponentName comp = new ComponentName(pContext.getPackageName(), GCMIntentService.class.getName());
				// startWakefulService holds a wake lock until GCMIntentService calls
				// completeWakefulIntent.
				startWakefulService(pContext, pIntent.setComponent(comp));
				setResultCode(Activity.RESULT_OK);
			}
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error GCMBroadcastReceiver.onReceive : " + e.toString());	
		}
	}
}
