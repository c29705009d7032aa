// Stand-in for Google Play services (not served): an OAuth token for an account and scope (made up,
// the same for the same account and scope); as in the services, not to be asked for on the main thread.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		if (accountName == null || accountName.isEmpty())
			throw new IllegalArgumentException("Account name cannot be null or empty");
		return "ya29." + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8"));
	}
}
