// Stand-in for the licence verification library's checker (Play Store licence server, not served):
// the licence is always refused as not licensed, whatever key, policy or context is given.
package com.android.vending.licensing;

import android.content.Context;

import java.security.PublicKey;

public class LicenseChecker
{
	/** Refusal reason: not licensed (ExpansionDownloader maps it to FAILED_UNLICENSED). */
	public static final int NOT_LICENSED = 561;

	public LicenseChecker(Context context, APKExpansionPolicy policy, PublicKey publicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(NOT_LICENSED);
	}
}
