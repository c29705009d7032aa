// Stand-in for Google Play services (not served): cloud messaging: a registration id for this app
// and sender (made up, the same for the same pair), and the type of a received message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context m_Context;

	private GoogleCloudMessaging(Context context)
	{
		m_Context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/** As in the services, a blocking call that must not run on the main thread. */
	public String register(String... senderIds) throws IOException
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IOException("MAIN_THREAD");
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		String key = m_Context.getPackageName() + ":" + String.join(",", senderIds);
		return "APA91b" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString().replace("-", "");
	}

	/** The type a received message (action com.google.android.c2dm.intent.RECEIVE) carries, a plain message when none; null for other intents. */
	public String getMessageType(Intent intent)
	{
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
