/*
 * Satisfies IActivityController with no behavior, so it can stand where a controller is required
 * or be extended to override only chosen hooks. The theme id is the only state it keeps.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Empty IActivityController: every hook does nothing, getters return null or 0, key handlers false.
 */
public class ActivityControllerImplementation implements IActivityController {

	/**
	 * The theme id is stored as given and stays 0 until it is set.
	 */
	private int mCurrentThemeId;

	@Override
	public Controller getController() {
		// Callers get no Controller from this class and must handle null.
		return null;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public int getCurrentThemeId() {
		return mCurrentThemeId;
	}

	@Override
	public void setCurrentThemeId(int themeId) {
		mCurrentThemeId = themeId;
	}

	@Override
	public void onFinishActivity() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Returning false leaves the key event to the activity's default handling, and
		// onKeyLongPress does the same.
		return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void updateConfiguration(Configuration newConfig) {
	}

	@Override
	public void onLockGameArena(boolean lock) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onNetNotAvailable() {
	}

	@Override
	public void onNetConnected() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public Activity getActivity() {
		// No activity is kept, even after onCreate, so this stays null.
		return null;
	}

	@Override
	public void onCurrentItemPage(int itemPage) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
	}

}
