/*
 * A composite Ad that passes show, create and its lifecycle, network and configuration calls to
 * each registered Ad, in the order the ads were added, so a caller can treat several ads as one.
 * Ads are registered by chaining add. onCreate only empties the list. onDestroy first forwards to
 * each ad and then empties the list.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.res.Configuration;

import java.util.ArrayList;

import ru.belnotra.cardsdk.client.ui.Ad;

public class AdController implements Ad {
	
	ArrayList<Ad> ads = new ArrayList<Ad>();

	public AdController() {}
	
	public AdController add(Ad ad) {
		
		ads.add(ad);
		
		return this;
	}
	
	@Override
	public void show(Runnable postAction) {
		
		for (Ad ad : ads)
			ad.show(postAction);
		
	}

	@Override
	public void create(int width) {
		
		for (Ad ad : ads)
			ad.create(width);
		
	}

	@Override
	public void setEnabled(boolean enabled) {

		for (Ad ad : ads)
			ad.setEnabled(enabled);
		
	}

	@Override
	public void onPause() {

		for (Ad ad : ads)
			ad.onPause();
		
	}

	@Override
	public void onResume() {

		for (Ad ad : ads)
			ad.onResume();
		
	}

	@Override
	public void onDestroy() {
		
		for (Ad ad : ads)
			ad.onDestroy();
		
		ads.clear();
		
	}

	@Override
	public void onNetConnected() {
		
		for (Ad ad : ads)
			ad.onNetConnected();
		
	}

	@Override
	public void onNetNotAvailable() {
		
		for (Ad ad : ads)
			ad.onNetNotAvailable();
		
	}

	@Override
	public void onCreate() {
		
		// Ads registered before this point are dropped without their onDestroy being called.
		ads.clear();
		
	}

	@Override
	public void updateConfiguration(Configuration newConfig) {

		for (Ad ad : ads)
			ad.updateConfiguration(newConfig);
		
	}
	
}
