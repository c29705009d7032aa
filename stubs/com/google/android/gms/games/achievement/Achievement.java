// Stand-in for Google Play services (not served): an achievement, standard or incremental (with steps),
// hidden, revealed or unlocked.
package com.google.android.gms.games.achievement;

public class Achievement
{
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String m_Id;
	private final int m_Type;
	private final int m_TotalSteps;
	private int m_State;
	private int m_CurrentSteps;

	/** Stand-in only: an achievement for Achievements.define (steps count for incremental ones). */
	public Achievement(String id, int type, int state, int currentSteps, int totalSteps)
	{
		m_Id = id;
		m_Type = type;
		m_State = state;
		m_CurrentSteps = currentSteps;
		m_TotalSteps = totalSteps;
	}

	public String getAchievementId()
	{
		return m_Id;
	}

	public int getType()
	{
		return m_Type;
	}

	public int getState()
	{
		return m_State;
	}

	public int getCurrentSteps()
	{
		return m_CurrentSteps;
	}

	public int getTotalSteps()
	{
		return m_TotalSteps;
	}

	void unlock()
	{
		m_State = STATE_UNLOCKED;
		m_CurrentSteps = m_TotalSteps;
	}

	/** Steps only grow, up to the total, where the achievement unlocks. */
	void setSteps(int steps)
	{
		m_CurrentSteps = Math.min(m_TotalSteps, Math.max(m_CurrentSteps, steps));
		if (m_CurrentSteps == m_TotalSteps)
			m_State = STATE_UNLOCKED;
		else if (m_State == STATE_HIDDEN)
			m_State = STATE_REVEALED;
	}

	Achievement copy()
	{
		return new Achievement(m_Id, m_Type, m_State, m_CurrentSteps, m_TotalSteps);
	}
}
