// Stand-in for Google Play services (not served): the result of looking for an invitation.
package com.google.android.gms.appinvite;

import android.content.Intent;

import com.google.android.gms.common.api.Result;

public interface AppInviteInvitationResult extends Result
{
	Intent getInvitationIntent();
}
