/*
 * Base fragment that delegates its lifecycle and view creation to an IFragmentController, which
 * the subclass returns from getFragmentController. The controller is obtained in onAttach and told
 * about both the activity and this fragment there, so later callbacks reach it only after
 * attachment. release() sets it to null, after which the guarded callbacks skip it.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ControlledFragment extends Fragment {
	
	private final static String TAG = "ControlledFragment";

	private IFragmentController mFc;
	
    public void release() {
    	
    	mFc = null;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A new controller is requested on every attach. onAttach and onFragmentAttach are called
		// on it without a null check, so the subclass must not return null.
		mFc = getFragmentController(activity);
		
		mFc.onAttach(activity);
		mFc.onFragmentAttach(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		if (mFc != null)
			mFc.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Unlike the other callbacks this one has no null check. It relies on onAttach having run
		// and on release not having been called.
		return mFc.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		if (mFc != null)
			mFc.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		
		if (mFc != null)
			mFc.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mFc != null)
			mFc.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
		Log.d(TAG, "onDetach");

		if (mFc != null)
			mFc.onDestroy();
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		if (mFc != null)
			mFc.onResume();
	}
	
	@Override
	public void onPause() {

		super.onPause();
		
		if (mFc != null)
			mFc.onPause();
	}
	
	@Override
	public void onDetach() {
	
		super.onDetach();
		
		Log.d(TAG, "onDetach");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		
		if (mFc != null)
			mFc.onSaveInstanceState(outState);
	}
	
	protected abstract IFragmentController getFragmentController(Activity activity);
	
}
