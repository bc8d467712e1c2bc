// Stand-in for Google Play services' GooglePlayServicesUtil, which no registry here serves:
// Play services count as available when their package (com.google.android.gms) is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context pContext)
	{
		try
		{
			// Checks only that the package is installed, unlike Google's, which also checks its
			// version and whether it is enabled.
			pContext.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int nErrorCode)
	{
		return nErrorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int nErrorCode, Activity pActivity, int nRequestCode)
	{
		return new AlertDialog.Builder(pActivity)
				.setTitle("Google Play services")
				.setMessage(String.format("This app needs Google Play services, which are missing from this device (error %d).", nErrorCode))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
