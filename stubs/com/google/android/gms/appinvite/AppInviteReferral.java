// Stand-in for Google Play services (not served): the referral an invitation's intent carries: deep
// link, invitation id, and whether the app was opened from the Play Store.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.os.Bundle;

public final class AppInviteReferral
{
	private static final String EXTRA_REFERRAL = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";

	public static boolean hasReferral(Intent intent)
	{
		return intent != null && intent.getBundleExtra(EXTRA_REFERRAL) != null;
	}

	public static String getDeepLink(Intent intent)
	{
		return hasReferral(intent) ? intent.getBundleExtra(EXTRA_REFERRAL).getString("deepLink") : null;
	}

	public static String getInvitationId(Intent intent)
	{
		return hasReferral(intent) ? intent.getBundleExtra(EXTRA_REFERRAL).getString("invitationId") : null;
	}

	public static boolean isOpenedFromPlayStore(Intent intent)
	{
		return hasReferral(intent) && intent.getBundleExtra(EXTRA_REFERRAL).getBoolean("openedFromPlayStore");
	}

	/** Stand-in only: puts an invitation's referral on the intent the app is opened with. */
	public static Intent addReferralDataToIntent(String invitationId, String deepLink, boolean openedFromPlayStore, Intent intent)
	{
		Bundle referral = new Bundle();
		referral.putString("invitationId", invitationId);
		referral.putString("deepLink", deepLink);
		referral.putBoolean("openedFromPlayStore", openedFromPlayStore);
		return intent.putExtra(EXTRA_REFERRAL, referral);
	}
}
