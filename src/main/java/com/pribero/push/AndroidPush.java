/*
 * Bridges Unity and push messaging. Initialize must run first: it caches the current activity, its
 * context and the sender ID, sets up PluginInterface with the game object name, and records
 * whether Google Play Services is available. SetActive then registers or unregisters with Google
 * Cloud Messaging on a background task, reusing or clearing the ID that PushUtil stores. Each
 * outcome reaches Unity through PluginInterface.SendToUnity, while local scheduling, cancelling
 * and the pause flag go straight to PushUtil.
 */
package com.pribero.push;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class AndroidPush
{
	private GoogleCloudMessaging m_GCM			= null;
	private Activity 			 m_Activity 	= null;
	private Context 			 m_Context 		= null;
	private String				 m_szSenderID	= "";
	
	/**
	 * Mirrors the ID kept in preferences by PushUtil; empty means not registered.
	 */
	private String m_szRegistrationID	= "";
	
	/**
	 * Set once by Initialize; while false, SetActive does nothing.
	 */
	private boolean m_bEnableService = false;
	
	public void Initialize(String szGameObject, String szSenderID)
	{
		m_Activity 		= UnityPlayer.currentActivity;	
		m_Context 		= m_Activity.getApplicationContext();
		m_szSenderID	= szSenderID;
		
		PluginInterface.Initialize(szGameObject);
		
		m_bEnableService = CheckPlayServices();
	}
	
	public void SetActive(boolean bActive) 
	{
		if(m_bEnableService)
		{
			Log.d("unity", "[ANDROID_PUSH] SetActive");
			
			if(bActive)
			{
				Log.d("unity", "[ANDROID_PUSH] SetActive - T");
				RegisterInBackground();
			}
			else
			{
				Log.d("unity", "[ANDROID_PUSH] SetActive - F");
				UnRegisterInBackground();
			}
		}
	}
	
	public void ScheduleLocalPush(String szTitle, String szMessage, int nSecondsLater, String szOverrideKey)
	{
		PushUtil.ScheduleLocalPush(m_Context, szTitle, szMessage, nSecondsLater, szOverrideKey);
	}
	
	public void CancelAllPush()
	{
		PushUtil.CancelAllPush(m_Context);
	}
	
	/**
	 * The static flag is read by PushUtil.IsRunning, so while paused the app counts as not running
	 * and incoming pushes are shown as notifications.
	 */
	public void OnApplicationPause(boolean bPause) 
	{
		PushUtil.m_bIsPaused = bPause;	
	}
		
	/**
	 * True only when Play Services reports SUCCESS; a user-recoverable problem also shows the Play
	 * Services error dialog, and any exception is logged and yields false.
	 */
	private boolean CheckPlayServices() 
	{
		boolean bResult = false;
		try
		{
			int nResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Context);
		    if (nResult != ConnectionResult.SUCCESS) 
		    {
		        if (GooglePlayServicesUtil.isUserRecoverableError(nResult)) 
		        	GooglePlayServicesUtil.getErrorDialog(nResult, m_Activity, 9000).show();
		    }
		    else
		    	bResult = true;
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error AndroidPush.CheckPlayServices : " + e.toString());	
		}
		
	    return bResult;
	}
	
	private void RegisterInBackground()
	{
		Log.d("unity", "[ANDROID_PUSH] RegisterInBackground 1");
		m_szRegistrationID = PushUtil.GetRegistrationID(m_Context);
		Log.d("unity", "[ANDROID_PUSH] RegisterInBackground 2");
	    // A stored ID skips the network call and is reported at once, which also resends it to
	    // Unity.
	    if (m_szRegistrationID.isEmpty() == false)
	    	OnRegister(m_szRegistrationID);
	    else
		{
	    	Log.d("unity", "[ANDROID_PUSH] RegisterInBackground 3");
	    	new AsyncTask<Void, Void, String>() 
	    	{
	    		@Override
	    		protected String doInBackground(Void... params) 
	    		{
	    			String msg = "";
	    			try 
	    			{
	    				Log.d("unity", "[ANDROID_PUSH] RegisterInBackground 4");
	    				// The client is created lazily on the worker thread and kept for later
	    				// register and unregister tasks.
	    				if (m_GCM == null) 
	    					m_GCM = GoogleCloudMessaging.getInstance(m_Context);
	    				
	    				Log.d("unity", "[ANDROID_PUSH] RegisterInBackground 5");
	    				msg = m_GCM.register(m_szSenderID);
	    				Log.d("unity", "[ANDROID_PUSH] RegisterInBackground 6");
	    			} 
	    			catch (Exception ex) 
	    			{
	    				// The Error prefix is what OnRegister uses to tell a failure from a
	    				// registration ID.
	    				msg = "Error :" + ex.getMessage();
	    			}
	    			return msg;
	    		}

	    		// Runs on the UI thread after doInBackground returns.
	    		@Override
	    		protected void onPostExecute(String szMsg) 
	    		{
	    			OnRegister(szMsg);
	    		}
	    	}.execute(null, null, null);
		}
	}
	
	private void UnRegisterInBackground()
	{
		Log.d("unity", "[ANDROID_PUSH] UnRegisterInBackground 1");
		m_szRegistrationID = PushUtil.GetRegistrationID(m_Context);
		Log.d("unity", "[ANDROID_PUSH] UnRegisterInBackground 2");
	    // Nothing stored means nothing to unregister, so success is reported without a network
	    // call.
	    if (m_szRegistrationID.isEmpty())
	    	OnUnRegister("Success");
	    else
		{
	    	Log.d("unity", "[ANDROID_PUSH] UnRegisterInBackground 3");
	    	new AsyncTask<Void, Void, String>() 
	    	{
	    		@Override
	    		protected String doInBackground(Void... params) 
	    		{
	    			String msg = "";
	    			try 
	    			{
	    				Log.d("unity", "[ANDROID_PUSH] UnRegisterInBackground 4");
	    				if (m_GCM == null) 
	    					m_GCM = GoogleCloudMessaging.getInstance(m_Context);

	    				Log.d("unity", "[ANDROID_PUSH] UnRegisterInBackground 5");
	    				m_GCM.unregister();
	    				Log.d("unity", "[ANDROID_PUSH] UnRegisterInBackground 6");
	    				
	    				msg = "Success";
	    			}
	    			catch (Exception ex) 
	    			{
	    				msg = "Error :" + ex.getMessage();
	    			}
	    			return msg;
	    		}

	    		@Override
	    		protected void onPostExecute(String szMsg) 
	    		{
	    			OnUnRegister(szMsg);
	    		}
	    	}.execute(null, null, null);
		}
	}
	
	private void OnRegister(String szMsg)
	{
		// On failure nothing is stored and Unity receives no message.
		if(szMsg.startsWith("Error") == false)
		{
			m_szRegistrationID = szMsg;
			PushUtil.SetRegistrationID(m_Context, m_szRegistrationID);
			
			PluginInterface.SendToUnity(m_szRegistrationID);
		}
	}
	
	private void OnUnRegister(String szMsg)
	{
		// szMsg is not inspected: the stored ID is cleared and an empty string is sent to Unity
		// whether unregistering succeeded or failed.
		m_szRegistrationID = "";
		PushUtil.SetRegistrationID(m_Context, "");
		
		PluginInterface.SendToUnity("");
	}
}
