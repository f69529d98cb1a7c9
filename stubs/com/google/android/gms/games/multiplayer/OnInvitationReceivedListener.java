// Stand-in for Google Play Games' OnInvitationReceivedListener (not served by any registry here).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);

	void onInvitationRemoved(String invitationId);
}
