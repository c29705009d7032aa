// Stand-in for Google Play services (not served): the availability of the services (SUCCESS unless a
// test sets another code, which connections then meet too), error names and error dialogs.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
	private static volatile int s_Availability = ConnectionResult.SUCCESS;

	/** Stand-in only: the code that isGooglePlayServicesAvailable answers and connections meet. */
	public static void setAvailability(int code)
	{
		s_Availability = code;
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return s_Availability;
	}

	public static boolean isUserRecoverableError(int code)
	{
		return code == ConnectionResult.SERVICE_MISSING || code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
			|| code == ConnectionResult.SERVICE_DISABLED || code == ConnectionResult.SERVICE_INVALID;
	}

	public static String getErrorString(int code)
	{
		switch (code)
		{
			case ConnectionResult.SUCCESS: return "SUCCESS";
			case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
			case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
			case ConnectionResult.SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
			case ConnectionResult.NETWORK_ERROR: return "NETWORK_ERROR";
			case ConnectionResult.INTERNAL_ERROR: return "INTERNAL_ERROR";
			case ConnectionResult.SERVICE_INVALID: return "SERVICE_INVALID";
		}
		return "UNKNOWN_ERROR_CODE(" + code + ")";
	}

	public static Dialog getErrorDialog(int code, Activity activity, int requestCode)
	{
		return getErrorDialog(code, activity, requestCode, null);
	}

	/** A dialog naming the error; for errors a user can fix, its button opens the services' store page for a result. */
	public static Dialog getErrorDialog(int code, final Activity activity, final int requestCode, DialogInterface.OnCancelListener cancelListener)
	{
		if (code == ConnectionResult.SUCCESS)
			return null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setMessage("Google Play services: " + getErrorString(code))
			.setOnCancelListener(cancelListener);
		if (isUserRecoverableError(code))
		{
			builder.setPositiveButton("Get Google Play services", (dialog, which) ->
				activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode));
		}
		return builder.create();
	}
}
