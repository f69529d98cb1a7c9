// Stand-in for Google Play Games' Room (not served by any registry here).
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room {
	String getRoomId();

	String getCreatorId();

	ArrayList<Participant> getParticipants();

	int getParticipantStatus(String participantId);

	boolean isDataValid();
}
