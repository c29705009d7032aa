// Stand-in for Google Play services (not served): the local player of a connected client.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players
{
	private static final Player LOCAL_PLAYER = new Player("g07734512398", "Local Player");

	Players()
	{
	}

	public Player getCurrentPlayer(GoogleApiClient client)
	{
		Games.checkConnected(client);
		// Always one fixed player here, unlike Play services, which give the signed-in one.
		return LOCAL_PLAYER;
	}
}
