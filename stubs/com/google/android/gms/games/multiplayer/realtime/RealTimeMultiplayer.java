// Stand-in for Google Play Games' RealTimeMultiplayer API (not served by any registry here).
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface RealTimeMultiplayer {
	/** What a send returns when the message could not be sent. */
	int REAL_TIME_MESSAGE_FAILED = -1;

	void create(GoogleApiClient apiClient, RoomConfig config);

	void join(GoogleApiClient apiClient, RoomConfig config);

	void leave(GoogleApiClient apiClient, RoomUpdateListener listener, String roomId);

	int sendReliableMessage(GoogleApiClient apiClient, ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, String recipientParticipantId);

	int sendUnreliableMessageToOthers(GoogleApiClient apiClient, byte[] messageData, String roomId);

	Intent getSelectOpponentsIntent(GoogleApiClient apiClient, int minPlayers, int maxPlayers);

	Intent getWaitingRoomIntent(GoogleApiClient apiClient, Room room, int minParticipantsToStart);

	interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}
}
