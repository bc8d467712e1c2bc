/*
 * Runs on the IntentService worker thread for each intent that GCMBroadcastReceiver forwards.
 * Message intents become notifications through PushUtil.RegisterPush, and the receiver's wake lock
 * is released.
 */
package com.pribero.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService
{	
	public GCMIntentService() 
	{
		super("GCMIntentService");	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		try
		{
			Log.e("Unity", "+++ onHandleIntent");
			
			boolean bIsLocalPush = false;
			
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging pGCM = GoogleCloudMessaging.getInstance(this);
			// Null for intents that are not GCM messages, such as the alarm intents built by
			// PushUtil.ScheduleLocalPush, so those take the first branch.
			String szMessageType = pGCM.getMessageType(intent);
			
			String szFrom = intent.getStringExtra("from");
			if("Pribero_Local_Push".equals(szFrom))
				bIsLocalPush = true;
	    
			if(szMessageType == null)
			{
				// A non-GCM intent without the local-push marker is only acknowledged.
				if(bIsLocalPush)
				{
					String szKey 	 = intent.getStringExtra("key");	
					String szTitle   = intent.getStringExtra("title");	
					String szMessage = intent.getStringExtra("alert");	
					
					OnMessage(szKey, szTitle, szMessage, bIsLocalPush);	
				}
				
				// Each branch must call completeWakefulIntent, or the wake lock taken by the
				// receiver stays held.
				GCMBroadcastReceiver.completeWakefulIntent(intent);
			}
			else
			{
				if (extras.isEmpty() == false)  // has effect of unparcelling Bundle 
				{		
					if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(szMessageType)) 
					{
		                OnDeletedMessages(extras.toString());
					}		
					else if ("gcm".equals(szMessageType)) 
					{
						String szKey 	 = intent.getStringExtra("key");	
						String szTitle   = intent.getStringExtra("title");	
						String szMessage = intent.getStringExtra("alert");	
						
						OnMessage(szKey, szTitle, szMessage, bIsLocalPush);	
					} 
					else if (szMessageType != null)
					{
						OnError(szMessageType);
					}
				}
				
				GCMBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error GCMIntentService.onHandleIntent : " + e.toString());	
		}
	}
	
	private void OnDeletedMessages(String szMessage)
	{
		
	}
	
	private void OnError(String szError)
	{
		
	}
	
	/**
	 * Passes the application context; RegisterPush itself decides whether anything is shown.
	 */
	private void OnMessage(String szID, String szTitle, String szMessage, boolean bIsLocalPush)
	{
		Context pContext = getApplicationContext();
		PushUtil.RegisterPush(pContext, szID, szTitle, szMessage, bIsLocalPush);	
	}
}
