// Stand-in for Google Play Games' Participant (not served by any registry here).
package com.google.android.gms.games.multiplayer;

public interface Participant {
	int STATUS_JOINED = 2;
	int STATUS_LEFT = 4;

	String getParticipantId();

	int getStatus();

	String getDisplayName();
}
