// Stand-in for Google Play Games' RealTimeMessage (not served by any registry here).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessage {
	boolean isReliable();

	byte[] getMessageData();

	String getSenderParticipantId();
}
