// Stand-in for Google Play Games' RoomConfig (not served by any registry here): the builder keeps nothing, no room is created here.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {
	public static Builder builder(RoomUpdateListener listener) {
		return new Builder();
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	private RoomConfig() {
	}

	/**
	 * Each setter drops its argument and build returns an empty config here, unlike Play Games
	 * services, whose builder carries these settings into the room it creates.
	 */
	public static final class Builder {
		private Builder() {
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			return this;
		}

		public Builder setVariant(int variant) {
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig();
		}
	}
}
