/*
 * Keeps a persistent record of scheduled local pushes in a private SharedPreferences file, one
 * entry per key holding the title and message joined by '|'. PushUtil adds entries when scheduling
 * and reads them back to cancel alarms. Entries are removed when a push is shown or is consumed
 * while the app runs.
 */
package com.pribero.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class LocalPushMgr 
{
	private static String PUSH_PREFS_NAME = "Pribero_LocalPush";
	
	public static boolean AddLocalPush(Context pContext, String szKey, String szTitle, String szMessage)
	{
		try
		{
			SharedPreferences prefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
		
			// Writing an existing key replaces its entry, just as scheduling under that key
			// replaces its alarm. The result is true even when this throws; errors are only
			// logged.
			editor.putString(szKey, szTitle + '|' + szMessage);
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error LocalPushMgr.AddLocalPush : " + e.toString());	
		}
		
		return true;
	}
	
	public static void DeleteLocalPush(Context pContext, String szKey)
	{
		try
		{
			SharedPreferences prefs 		= pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			Map<String, ?> LocalPushList 	= prefs.getAll();
			
			// Scans for an equal key and removes it; an unknown key leaves the file unchanged.
			for (Map.Entry<String, ?> pEntry : LocalPushList.entrySet()) 
			{
				if(szKey.equals(pEntry.getKey()))
				{
					editor.remove(pEntry.getKey());
					break;
				}
			}
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error LocalPushMgr.DeleteLocalPush : " + e.toString());	
		}
	}
	
	public static void DeleteAll(Context pContext)
	{
		try
		{
			SharedPreferences prefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor 	= prefs.edit();
			Map<String, ?> LocalPushList 	= prefs.getAll();
			
			for (Map.Entry<String, ?> pEntry : LocalPushList.entrySet()) 
				editor.remove(pEntry.getKey());
			
			editor.commit();
		}
		catch(Exception e)
		{
			Log.e("Unity", "Error LocalPushMgr.DeleteAll : " + e.toString());	
		}
	}
	
	public static Map<String, ?> GetLocalPushList(Context pContext)
	{
		Map<String, ?> LocalPushList 	= null;
		
		SharedPreferences prefs = pContext.getSharedPreferences(PUSH_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns every stored key with its joined title and message string.
		if(prefs != null)
			LocalPushList = prefs.getAll();
		
		return LocalPushList;
	}
}
