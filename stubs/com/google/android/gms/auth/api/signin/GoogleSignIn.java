// Stand-in for Google Play services (not served): keeps the signed-in account and gives sign-in clients.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class GoogleSignIn
{
	static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	static final String EXTRA_ACCOUNT = "googleSignInAccount";
	static final String EXTRA_STATUS = "googleSignInStatus";

	private static GoogleSignInAccount s_Account = null;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient();
	}

	public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		return s_Account;
	}

	static synchronized void setAccount(GoogleSignInAccount account)
	{
		s_Account = account;
	}

	/** Stand-in only: the intent the sign-in screen answers with: the account of this e-mail, or, when null, the status code. */
	public static Intent signInResult(String email, int statusCode)
	{
		return email != null ? new Intent().putExtra(EXTRA_ACCOUNT, email) : new Intent().putExtra(EXTRA_STATUS, statusCode);
	}
}
