// Stand-in for Google Play services (not served): the player's achievements, as a test defines them;
// load gives a copy, unlockImmediate and setStepsImmediate change them, an unknown id answers
// STATUS_ACHIEVEMENT_UNKNOWN.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements
{
	public interface LoadAchievementsResult extends Result
	{
		AchievementBuffer getAchievements();
	}

	public interface UpdateAchievementResult extends Result
	{
	}

	private final Map<String, Achievement> m_Achievements = new LinkedHashMap<>();

	/** Stand-in only: the game's achievements become these (kept, and changed by the calls). */
	public synchronized void define(Achievement... achievements)
	{
		m_Achievements.clear();
		for (Achievement achievement : achievements)
			m_Achievements.put(achievement.getAchievementId(), achievement);
	}

	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
	{
		checkConnected(client);
		List<Achievement> copies = new ArrayList<>();
		for (Achievement achievement : m_Achievements.values())
			copies.add(achievement.copy());
		final AchievementBuffer buffer = new AchievementBuffer(copies);
		// Status is always STATUS_OK and forceReload is ignored, since data comes from the
		// in-memory map, where the library can fail on network errors.
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
		{
			@Override
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			@Override
			public AchievementBuffer getAchievements()
			{
				return buffer;
			}
		});
	}

	public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		checkConnected(client);
		Achievement achievement = m_Achievements.get(id);
		if (achievement == null)
			return updated(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN);
		achievement.unlock();
		return updated(GamesStatusCodes.STATUS_OK);
	}

	public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
	{
		checkConnected(client);
		Achievement achievement = m_Achievements.get(id);
		if (achievement == null)
			return updated(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN);
		if (achievement.getType() != Achievement.TYPE_INCREMENTAL)
			return updated(GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL);
		achievement.setSteps(numSteps);
		return updated(GamesStatusCodes.STATUS_OK);
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		checkConnected(client);
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
	}

	private static PendingResult<UpdateAchievementResult> updated(int statusCode)
	{
		final Status status = new Status(statusCode);
		return new PendingResult<UpdateAchievementResult>(() -> status);
	}

	private static void checkConnected(GoogleApiClient client)
	{
		if (client == null || !client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}
}
