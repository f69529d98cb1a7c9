// Stand-in for Google Play Games' ParticipantUtils (not served by any registry here): no player maps to a participant.
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;

public final class ParticipantUtils {
	public static String getParticipantId(ArrayList<Participant> participants, String playerId) {
		return null;
	}

	private ParticipantUtils() {
	}
}
