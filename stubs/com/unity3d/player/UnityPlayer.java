// Stand-in for the Unity player (UnityPlayer of Unity's Android runtime), which loads this plug-in
// in a real game: it holds the game's activity and prints each message the plug-in sends to Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String szGameObject, String szMethod, String szMessage)
	{
		System.out.println(String.format("UnitySendMessage(%s, %s, %s)", szGameObject, szMethod, szMessage));
	}
}
