// Stand-in for Google Play services (not served): a sign-in client: the sign-in screen's intent,
// silent sign-in to the kept account, sign-out and revoking access forget it.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient
{
	GoogleSignInClient()
	{
	}

	public Intent getSignInIntent()
	{
		return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms");
	}

	public Task<GoogleSignInAccount> silentSignIn()
	{
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
		return new Task<>(account, account != null ? null : signInRequired());
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.setAccount(null);
		return new Task<>(null, null);
	}

	public Task<Void> revokeAccess()
	{
		boolean signedIn = GoogleSignIn.getLastSignedInAccount(null) != null;
		GoogleSignIn.setAccount(null);
		return new Task<>(null, signedIn ? null : signInRequired());
	}

	private static Exception signInRequired()
	{
		return new Exception(CommonStatusCodes.SIGN_IN_REQUIRED + ": Sign in required");
	}
}
