/*
 * Gives Unity callers two integrity checks: a Base64 SHA digest of the app's signing certificate,
 * or "ERROR" on any failure, and a flag for an attached debugger or a debuggable build.
 */
package com.pribero.protector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class AndroidProtector
{
	public final String Initialize() 
	{
		String szResult = "";
		
		try 
		{
			Context pContext = UnityPlayer.currentActivity.getApplicationContext();
			
			PackageInfo pPackageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
			
			// With several signatures, each pass overwrites szResult, so only the last one's
			// digest is returned; an empty array leaves the empty string.
			for (Signature signature : pPackageInfo.signatures) 
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				
				szResult = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} 
		catch (Exception e) 
		{
			szResult = "ERROR";
		}

		return szResult;
	}
	
	public boolean IsDebuggerPresent()
	{
		return Debug.isDebuggerConnected() || 0 != (UnityPlayer.currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}
}
