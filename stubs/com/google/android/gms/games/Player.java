// Stand-in for Google Play services (not served): a Play Games player, its id and display name.
package com.google.android.gms.games;

public class Player
{
	private final String m_PlayerId;
	private final String m_DisplayName;

	Player(String playerId, String displayName)
	{
		m_PlayerId = playerId;
		m_DisplayName = displayName;
	}

	public String getPlayerId()
	{
		return m_PlayerId;
	}

	public String getDisplayName()
	{
		return m_DisplayName;
	}
}
