// Stand-in for Google Play services (not served): leaderboards that record the scores submitted to them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards
{
	public interface SubmitScoreResult extends Result
	{
	}

	private final Map<String, Long> m_Scores = new HashMap<>();

	public synchronized PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
	{
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		// Keeps the last score even when lower, where the library keeps the player's best.
		m_Scores.put(leaderboardId, score);
		final Status status = new Status(GamesStatusCodes.STATUS_OK);
		return new PendingResult<SubmitScoreResult>(() -> status);
	}

	/** Stand-in only: the last score submitted to the leaderboard, null if none. */
	public synchronized Long getSubmittedScore(String leaderboardId)
	{
		return m_Scores.get(leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms");
	}
}
