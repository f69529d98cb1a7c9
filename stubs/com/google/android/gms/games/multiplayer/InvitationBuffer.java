// Stand-in for Google Play Games' InvitationBuffer (not served by any registry here).
package com.google.android.gms.games.multiplayer;

public interface InvitationBuffer extends Iterable<Invitation> {
	void close();
}
