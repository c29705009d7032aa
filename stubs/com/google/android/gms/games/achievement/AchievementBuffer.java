// Stand-in for Google Play services (not served): the achievements as they were when loaded.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer
{
	private final List<Achievement> m_Achievements;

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
}
