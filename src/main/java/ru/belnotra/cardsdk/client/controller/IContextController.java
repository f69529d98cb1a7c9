/*
 * Callbacks shared by activity and fragment controllers: lifecycle, configuration changes,
 * activity results, network state, window focus, arena locking and page changes. It also gives
 * access to the hosting activity.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IContextController {

	void onDestroy();

	void onPause();

	void onResume();

	void onSaveInstanceState(Bundle outState);

	void updateConfiguration(Configuration newConfig);

	void onLockGameArena(boolean lock);

	void onWindowFocusChanged(boolean hasFocus);

	void onStart();

	void onStop();

	void onNetNotAvailable();

	void onNetConnected();

	void onConfigurationChanged(Configuration newConfig);

	void onActivityResult(int requestCode, int resultCode, Intent data);
	
	Activity getActivity();
	
	void onCurrentItemPage(int itemPage);
}
