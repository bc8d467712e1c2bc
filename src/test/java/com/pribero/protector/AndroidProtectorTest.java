/*
 * Tests AndroidProtector. Initialize returns the Base64 SHA-1 digest of the app's last signing
 * certificate, or ERROR when no signature can be read, and IsDebuggerPresent follows the
 * debuggable flag.
 */
package com.pribero.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.pribero.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AndroidProtectorTest
{
	@Before
	public void StartUnity()
	{
		Host.StartUnity();
	}

	@Test
	public void InitializeReturnsDigestOfLastSigningCertificate() throws Exception
	{
		byte[] pFirst = { 0x30, 0x01, 0x02 };
		byte[] pLast = { 0x30, 0x03, 0x04, 0x05 };
		Host.SignApp(pFirst, pLast);
		
		// Base64.DEFAULT ends its output with a newline, so the comparison is exact here while
		// PluginExample trims the value before printing.
		String szExpected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(pLast), Base64.DEFAULT);
		assertEquals(szExpected, new AndroidProtector().Initialize());
	}

	@Test
	public void InitializeAnswersErrorWhenTheSignatureCannotBeRead()
	{
		// SignApp is not called, so the package has no signatures to read.
		assertEquals("ERROR", new AndroidProtector().Initialize());
	}

	@Test
	public void IsDebuggerPresentFollowsTheDebuggableFlag()
	{
		AndroidProtector pProtector = new AndroidProtector();
		assertFalse(pProtector.IsDebuggerPresent());
		
		// The flag is set on the current activity's ApplicationInfo, the object the check reads.
		UnityPlayer.currentActivity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(pProtector.IsDebuggerPresent());
	}
}
