// Stand-in for Google Mobile Ads' InterstitialAd (not served by any registry here): no ad network, so every load fails (posted).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mAdListener != null) {
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
