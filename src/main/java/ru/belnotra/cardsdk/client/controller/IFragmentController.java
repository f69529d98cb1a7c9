/*
 * Adds fragment-specific steps to IContextController: attach, create, view creation and
 * activity-created callbacks. It also exposes the attached fragment and the AdController whose ads
 * follow the fragment's lifecycle.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IFragmentController extends IContextController {

	View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

	void onAttach(Activity activity);

	void onCreate(Bundle savedInstanceState);

	void onActivityCreated(Bundle savedInstanceState);

	ControlledFragment getControlledFragment();
	
	void onFragmentAttach(ControlledFragment fragment);
	
	AdController getAdController();
	
}
