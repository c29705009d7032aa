// Stand-in for Google Play services (not served): a sign-in result, its account and status.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result
{
	private final GoogleSignInAccount m_Account;
	private final Status m_Status;

	GoogleSignInResult(GoogleSignInAccount account, Status status)
	{
		m_Account = account;
		m_Status = status;
	}

	public boolean isSuccess()
	{
		return m_Status.isSuccess();
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return m_Account;
	}

	@Override
	public Status getStatus()
	{
		return m_Status;
	}
}
