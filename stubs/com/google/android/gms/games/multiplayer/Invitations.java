// Stand-in for Google Play Games' Invitations API (not served by any registry here).
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Invitations {
	Intent getInvitationInboxIntent(GoogleApiClient apiClient);

	PendingResult<LoadInvitationsResult> loadInvitations(GoogleApiClient apiClient);

	interface LoadInvitationsResult extends Result {
		InvitationBuffer getInvitations();
	}
}
