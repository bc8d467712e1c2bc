// Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging), which no registry here serves
// and whose server can't be reached: registration IDs are made on the device for this app and sender.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context m_Context;

	private GoogleCloudMessaging(Context pContext)
	{
		m_Context = pContext;
	}

	public static GoogleCloudMessaging getInstance(Context pContext)
	{
		return new GoogleCloudMessaging(pContext.getApplicationContext());
	}

	public String register(String szSenderID) throws IOException
	{
		if(szSenderID == null || szSenderID.isEmpty())
			throw new IOException("INVALID_SENDER");
		
		return String.format("%s:%s:%s", m_Context.getPackageName(), szSenderID, UUID.randomUUID());
	}

	public void unregister() throws IOException
	{
	}

	/**
	 * Null for an intent that is not a GCM message; otherwise its message_type, "gcm" for a plain message.
	 */
	public String getMessageType(Intent pIntent)
	{
		if(!ACTION_RECEIVE.equals(pIntent.getAction()))
			return null;
		
		String szType = pIntent.getStringExtra("message_type");
		return szType == null ? "gcm" : szType;
	}
}
