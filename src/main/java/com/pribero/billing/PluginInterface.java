/*
 * Holds the callback names, result codes and message formats shared with the Unity side, and sends
 * messages to the one handler object named at initialization. A message is newline-separated
 * KEY=value lines; for example, PARAM_RESULT with ERROR gives "RESULT=-3". Zero means success and
 * failures are negative.
 */
package com.pribero.billing;

import com.unity3d.player.UnityPlayer;

public class PluginInterface
{
	public static final String ITEM_INFO 	= "OnItemInfo";
	public static final String BUY			= "OnBuyResult";
	public static final String CONSUME		= "OnConsumeResult";
	public static final String INITIALIZE	= "OnInitResult";
	
	public static final int SUCCESS			= 0;
	public static final int NO_INITIALIZED	= -2;
	public static final int EXCEPTION		= -1;
	public static final int ERROR			= -3;
	public static final int ERROR_USER_CANCELLED = -4;
	public static final int ERROR_BILLING = -5;
	
	public static final String PARAM_RESULT = "RESULT=%d";
	public static final String PARAM_BILLING_RESULT = "RESULT=%d\nBILLING_RESULT=%d";
	public static final String PARAM_BUY_RESULT = "RESULT=%d\nJSON=%s\nSIGNATURE=%s\nVERIFY=%s";
	public static final String PARAM_ITEM_INFO 	= "RESULT=%d\nSKU=%s\nPRICE=%s\nTITLE=%s\nDESC=%s";
	
	private static String m_szGameObject = "";
	
	public static void Initialize(String szGameObject)
	{
		m_szGameObject = szGameObject;
	}
	
	public static void SendToUnity(String szFunction, String szParam)
	{
		// Messages sent before Initialize names a handler, or after it names an empty one, are
		// dropped without notice.
		if(m_szGameObject.length() > 0)
		{
			UnityPlayer.UnitySendMessage(m_szGameObject, szFunction, szParam);
		}
	}
}
