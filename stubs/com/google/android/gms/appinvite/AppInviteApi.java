// Stand-in for Google Play services (not served): the invitation an activity was opened with (its own
// intent when that carries a referral, for a connected client), and converting an invitation, which succeeds.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInviteApi
{
	AppInviteApi()
	{
	}

	/** Answered once the client has connected (a client that failed finds none); the deep link is never launched. */
	public PendingResult<AppInviteInvitationResult> getInvitation(final GoogleApiClient client, final Activity activity, boolean autoLaunchDeepLink)
	{
		return new PendingResult<AppInviteInvitationResult>(null)
		{
			@Override
			protected AppInviteInvitationResult result()
			{
				boolean found = client.isConnected() && AppInviteReferral.hasReferral(activity.getIntent());
				final Intent intent = found ? activity.getIntent() : null;
				final Status status = new Status(found ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR);
				return new AppInviteInvitationResult()
				{
					@Override
					public Status getStatus()
					{
						return status;
					}

					@Override
					public Intent getInvitationIntent()
					{
						return intent;
					}
				};
			}
		};
	}

	public PendingResult<Status> convertInvitation(GoogleApiClient client, String invitationId)
	{
		return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
	}
}
