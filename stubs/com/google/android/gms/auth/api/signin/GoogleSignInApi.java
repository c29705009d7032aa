// Stand-in for Google Play services (not served): reads the sign-in screen's result; an account it
// carries becomes the signed-in account, without one the result fails with the status it carries.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi
{
	public GoogleSignInResult getSignInResultFromIntent(Intent data)
	{
		String email = data != null ? data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT) : null;
		if (email == null)
		{
			int statusCode = data != null ? data.getIntExtra(GoogleSignIn.EXTRA_STATUS, CommonStatusCodes.CANCELED) : CommonStatusCodes.CANCELED;
			return new GoogleSignInResult(null, new Status(statusCode));
		}
		GoogleSignInAccount account = new GoogleSignInAccount(email);
		GoogleSignIn.setAccount(account);
		return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
	}
}
