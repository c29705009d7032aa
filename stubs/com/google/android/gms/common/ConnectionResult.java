// Stand-in for Google Play services (not served): the outcome of a connection; only a sign-in
// requirement has a resolution, whose screen is started for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int SERVICE_INVALID = 9;

	private final int m_ErrorCode;

	public ConnectionResult(int errorCode)
	{
		m_ErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_ErrorCode;
	}

	public String getErrorMessage()
	{
		return GooglePlayServicesUtil.getErrorString(m_ErrorCode);
	}

	public boolean hasResolution()
	{
		return m_ErrorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (hasResolution())
		{
			Intent intent = new Intent("com.google.android.gms.common.RESOLVE_CONNECTION").setPackage("com.google.android.gms");
			// Starts an activity intent; the library sends its PendingIntent via
			// startIntentSenderForResult.
			activity.startActivityForResult(intent.putExtra("errorCode", m_ErrorCode), requestCode);
		}
	}
}
