// Stand-in for Google Play Games' Games entry point (not served by any registry here): APIs reached only when signed in, never here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

public final class Games {
	/**
	 * All five APIs are null in this stub, so any call through one throws a NullPointerException,
	 * unlike Play Games services, where these fields hold working API objects.
	 */
	public static final Players Players = null;
	public static final Achievements Achievements = null;
	public static final Leaderboards Leaderboards = null;
	public static final RealTimeMultiplayer RealTimeMultiplayer = null;
	public static final Invitations Invitations = null;

	public interface Players {
		Player getCurrentPlayer(GoogleApiClient apiClient);

		String getCurrentPlayerId(GoogleApiClient apiClient);
	}

	public interface Achievements {
		Intent getAchievementsIntent(GoogleApiClient apiClient);

		void increment(GoogleApiClient apiClient, String id, int numSteps);

		void unlock(GoogleApiClient apiClient, String id);
	}

	public interface Leaderboards {
		Intent getAllLeaderboardsIntent(GoogleApiClient apiClient);

		Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId);

		void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);
	}

	private Games() {
	}
}
