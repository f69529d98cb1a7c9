// Stand-in for BaseGameUtils' GameHelper (not served by any registry here): never signed in, no API client.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity mActivity;

	public void onStart(Activity activity) {
		mActivity = activity;
	}

	public void onStop() {
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	/**
	 * This is always false here, and beginUserInitiatedSignIn does nothing, unlike BaseGameUtils,
	 * whose helper connects a GoogleApiClient and reports the outcome through GameHelperListener.
	 */
	public boolean isSignedIn() {
		return false;
	}

	public void beginUserInitiatedSignIn() {
	}

	public void logOut() {
	}

	public GoogleApiClient getApiClient() {
		return null;
	}

	public String getInvitationId() {
		return null;
	}

	public Invitation getInvitation() {
		return null;
	}

	public Dialog makeSimpleDialog(String text) {
		return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}

	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text)
				.setNeutralButton(android.R.string.ok, null).create();
	}
}
