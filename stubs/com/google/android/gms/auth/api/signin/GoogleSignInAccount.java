// Stand-in for Google Play services (not served): a signed-in Google account, named by its e-mail.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String m_Email;

	GoogleSignInAccount(String email)
	{
		m_Email = email;
	}

	public String getEmail()
	{
		return m_Email;
	}
}
