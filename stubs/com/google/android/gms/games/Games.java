// Stand-in for Google Play services (not served): Play Games for one local signed-in player, with the
// achievements a test defines (Achievements.define) and the scores submitted to leaderboards.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Players Players = new Players();

	static final String ACCOUNT_NAME = "local.player@gmail.com";

	/** Ends the player's session: the client is disconnected. */
	public static PendingResult<Status> signOut(GoogleApiClient client)
	{
		checkConnected(client);
		client.disconnect();
		return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
	}

	/** Popups are not drawn by the stand-in. */
	public static void setViewForPopups(GoogleApiClient client, View view)
	{
	}

	public static String getCurrentAccountName(GoogleApiClient client)
	{
		checkConnected(client);
		// Always this fixed name; the library returns the signed-in player's account name.
		return ACCOUNT_NAME;
	}

	static void checkConnected(GoogleApiClient client)
	{
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}
}
