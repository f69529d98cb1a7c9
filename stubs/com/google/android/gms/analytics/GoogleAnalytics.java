// Stand-in for Google Analytics in Play services (not served by any registry here): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	private GoogleAnalytics() {
	}

	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	public void enableAutoActivityReports(Application application) {
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
