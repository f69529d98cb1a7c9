/*
 * Default IFragmentController that stores the attached activity and fragment. It drives its own
 * AdController from the fragment's lifecycle, network and configuration events. Most other
 * callbacks are empty and onCreateView returns null, so subclasses supply the view and any extra
 * behaviour. getResources works only after onAttach has stored the activity.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentController implements IFragmentController {

	private Activity mActivity;
	private ControlledFragment mControlledFragment;
	
	/**
	 * Each controller has its own AdController. The lifecycle methods below forward to it, and
	 * subclasses add ads to it.
	 */
	protected AdController adController = new AdController();
	
	protected GameScreenController gsc;
	
	protected FragmentController(GameScreenController gsc) {
		this.gsc = gsc;
	}
	
	@Override
	public Activity getActivity() {

		return mActivity;
	}

	public Resources getResources() {

		return mActivity.getResources();
	}
	
	@Override
	public ControlledFragment getControlledFragment() {
		
		return mControlledFragment;
	}
	
	@Override
	public AdController getAdController() {
		
		return adController;
	}
	
	@Override
	public void onAttach(Activity activity) {
	
		mActivity = activity;
	}
	
	@Override
	public void onFragmentAttach(ControlledFragment fragment) {
	
		mControlledFragment = fragment;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		// Empties the ad list, so a recreated fragment starts with no ads; ads must be added after
		// this call.
		adController.onCreate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A null view means the fragment shows no UI unless a subclass overrides this method.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		// Routed through updateConfiguration, so a subclass that overrides that method also sees
		// configuration changes.
		updateConfiguration(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroy() {
	
		adController.onDestroy();
	}
	
	@Override
	public void onResume() {
		
		adController.onResume();
	}
	
	@Override
	public void onPause() {
		
		adController.onPause();
	}
	
	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
	}

	@Override
	public void onNetConnected() {
		
		adController.onNetConnected();
	}

	@Override
	public void onNetNotAvailable() {

		adController.onNetNotAvailable();
	}

	@Override
	public void updateConfiguration(Configuration newConfig) {

		adController.updateConfiguration(newConfig);
	}
	
	@Override
	public void onLockGameArena(boolean lock) {

	}
	
	@Override
	public void onCurrentItemPage(int itemPage) {

	}
	
}
