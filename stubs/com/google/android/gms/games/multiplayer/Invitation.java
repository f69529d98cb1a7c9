// Stand-in for Google Play Games' Invitation (not served by any registry here).
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
	String getInvitationId();

	int getVariant();

	Participant getInviter();

	boolean isDataValid();

	Invitation freeze();
}
