// Stand-in for Google Play services (not served): the invite screen's intent (extras "title",
// "message", "deepLink", "customImage", "callToActionText") and the invitation ids of its result.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation
{
	private static final String EXTRA_INVITATION_IDS = "invitationIds";

	public static final class IntentBuilder
	{
		private final Intent m_Intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE").setPackage("com.google.android.gms");

		public IntentBuilder(CharSequence title)
		{
			m_Intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(CharSequence message)
		{
			m_Intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink)
		{
			m_Intent.putExtra("deepLink", deepLink);
			return this;
		}

		public IntentBuilder setCustomImage(Uri imageUri)
		{
			m_Intent.putExtra("customImage", imageUri);
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence callToActionText)
		{
			m_Intent.putExtra("callToActionText", callToActionText);
			return this;
		}

		public Intent build()
		{
			return new Intent(m_Intent);
		}
	}

	public static String[] getInvitationIds(int resultCode, Intent result)
	{
		return resultCode == Activity.RESULT_OK && result != null ? result.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
	}

	/** Stand-in only: the intent the invite screen answers with, after sending invitations of these ids. */
	public static Intent resultIntent(String... invitationIds)
	{
		return new Intent().putExtra(EXTRA_INVITATION_IDS, invitationIds);
	}
}
