// Stand-in for Google Play services (not served): sign-in options (the stand-in asks for nothing more).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	public static class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		/**
		 * Ignored; library records each request.
		 */
		public Builder requestEmail()
		{
			return this;
		}

		public Builder requestProfile()
		{
			return this;
		}

		public Builder requestIdToken(String serverClientId)
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions();
		}
	}
}
