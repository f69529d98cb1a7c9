// Stand-in for Google Mobile Ads' AdView (not served by any registry here): an empty view; no ad network, so every load fails (posted).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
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

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
