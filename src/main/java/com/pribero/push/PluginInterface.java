/*
 * Forwards a string to the OnRegistrationID method of the Unity game object named by Initialize.
 * Until a non-empty name is set, each string is dropped.
 */
package com.pribero.push;

import com.unity3d.player.UnityPlayer;

public class PluginInterface
{
	public static final String REGISTRATION_ID = "OnRegistrationID";
	
	private static String m_szGameObject = "";
	
	public static void Initialize(String szGameObject)
	{
		m_szGameObject = szGameObject;
	}
	
	public static void SendToUnity(String szParam)
	{
		if(m_szGameObject.length() > 0)
		{
			UnityPlayer.UnitySendMessage(m_szGameObject, REGISTRATION_ID, szParam);
		}
	}
}
