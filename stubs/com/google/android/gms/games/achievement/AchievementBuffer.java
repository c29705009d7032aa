// Stand-in for Google Play services (not served): the achievements as they were when loaded.
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.List;

public class AchievementBuffer
{
	private List<Achievement> m_Achievements;

	AchievementBuffer(List<Achievement> achievements)
	{
		m_Achievements = achievements;
	}

	public int getCount()
	{
		return m_Achievements.size();
	}

	public Achievement get(int position)
	{
		return m_Achievements.get(position);
	}

	/** A released buffer holds no achievements any more. */
	public void release()
	{
		m_Achievements = Collections.emptyList();
	}
}
