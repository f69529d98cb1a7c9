/*
 * Asks the games service for the player's invitations asynchronously and reports the first one
 * whose inviter has status 2, or null. loadInvitation only registers a callback and returns at
 * once. The answer arrives later through the caller's LoadAcceptedInvitationsResult, which is
 * invoked once per load. It receives null when the status is a failure or when no invitation
 * matches.
 */
package com.google.example.games.basegameutils;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;

/**
 * This class is a helper for loading the accepted invitation.
 *
 */
public class LoadingAcceptedInvitation {

    public interface LoadAcceptedInvitationsResult
    {
    	public void onResult(Invitation inv);
    }

    private static final String TAG = "LoadingAcceptedInvitation";


	public static void loadInvitation(GoogleApiClient mGoogleApiClient, final LoadAcceptedInvitationsResult loadAcceptedInvitationsResult)
	{

		PendingResult<Invitations.LoadInvitationsResult> r = Games.Invitations.loadInvitations(mGoogleApiClient);
		
		r.setResultCallback(new ResultCallback<Invitations.LoadInvitationsResult>() {
			@Override
			public void onResult(Invitations.LoadInvitationsResult loadInvitationsResult) {
				Log.d(TAG, "onResult");

				Invitation resultInvitation = null;

				// On a failed status the buffer is never read, so the callback gets null.
				if(loadInvitationsResult.getStatus().isSuccess())
				{
					InvitationBuffer invitationBuffer = loadInvitationsResult.getInvitations();
					for(Invitation inv : invitationBuffer)
					{
						Log.d(TAG, "invitation id="+inv.getInvitationId()+" valid="+inv.isDataValid());
						Log.d(TAG, "Inviter status="+inv.getInviter().getStatus());
						// status 2: the inviter has joined
						if(inv.getInviter().getStatus()==2)
						{
							// freeze() makes a standalone copy that stays usable after the buffer
							// is closed below. The loop variable itself is backed by the buffer.
							resultInvitation = inv.freeze();
							break;
						}
					}
					// Closed after the loop so its data is released; only the frozen copy escapes
					// to the caller.
					invitationBuffer.close();
				}

				loadAcceptedInvitationsResult.onResult(resultInvitation);
			}
		});
	}


}
