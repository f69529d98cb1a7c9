/*
 * Process-wide application object that measures the display, builds the shared controller through
 * AppInitializer and hands out analytics trackers. The constructor publishes the instance, so i()
 * works once Android has created it. onCreate runs in a fixed order: the card drawable cache, the
 * debug flag, display metrics, environment setup, then the app tracker. The debug flag is
 * therefore known before setupDisplay decides whether to log.
 */
package ru.belnotra.atlas.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.util.Utilites;

public class App extends Application implements IApp {
	private static final String TAG = "App";
	/**
	 * Volatile so other threads see the instance stored by the constructor.
	 */
	private static volatile App instance;
	public boolean DEBUG = false;
	private int mSwInDp;
	/**
	 * These defaults stand until setupDisplay runs.
	 */
	private int mSwInPx = 480;
	private String mSw = "sw480px";
	private int mDensityDpi;
	private float mDensity;
	private int mCardDensityDpi;
	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private AppInitializer appInitializer;

	public App() {
		instance = this;
	}

	public static App i() {
		return instance;
	}

	public AppInitializer getAppInitializer() {
		return appInitializer;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();
		// Shared static cache with a capacity of 56 entries.
		Cards.sCashCardDrawable = new LruCache<>(56);
		// True only when the debuggable flag is set in the application info.
		DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
		setupDisplay(null);
		setupEnvironment(getApplicationContext());
		getTracker(TrackerName.APP_TRACKER);
	}
	
	public void setupEnvironment(Context context) {
		appInitializer = new AppInitializer(context);
		appInitializer.init();
		Utilites.updateLocale(context, appInitializer.getController(), getRedefinedLanguages());
	}
	
	public String[] getRedefinedLanguages() {
		return getResources().getStringArray(R.array.settings_redefine_language);
	}
	
	@Override
	public int getSwInPx() {
		return mSwInPx;
	}

	@Override
	public String getSw() {
		return mSw;
	}

	/**
	 * A null screen uses the resources' display metrics; otherwise the given display is measured.
	 */
	public void setupDisplay(Display screen) {
		DisplayMetrics metrics;
		if (screen == null) {
			metrics = getResources().getDisplayMetrics();
		} else {
			metrics = new DisplayMetrics();
			screen.getMetrics(metrics);
		}
		mDensity = metrics.density;
		mDensityDpi = metrics.densityDpi;

		// The smallest side picks the bucket: 1080 px and up, 534 px and up, otherwise the small
		// bucket, and each bucket fixes a card width.
		mSwInPx = Math.min(metrics.widthPixels, metrics.heightPixels);
		mSwInDp = Math.round(mSwInPx / mDensity);
		float cardWidth;
		if (mSwInPx >= 1080) {
			mSw = "sw1080px";
			cardWidth = 172;
		} else if (mSwInPx >= 534) {
			mSw = "sw600px";
			cardWidth = 116;
		} else {
			mSw = "sw480px";
			cardWidth = 72;
		}

		AtlasServicesUtil.init(this);
		// scale card density so that a card takes about 1/6.6 of the smallest screen side
		float cardWidthPixels = mSwInPx / 6.6f;
		mCardDensityDpi = (int) (mDensityDpi * (cardWidth / cardWidthPixels));

		// Ratios within 10% snap back to the screen density. In the example above |1 - 320/340| ≈
		// 0.06, so the card density stays 320.
		float delta = Math.abs(1f - (float) mDensityDpi / mCardDensityDpi);
		if (delta < 0.1f) {
			mCardDensityDpi = mDensityDpi;
		}

		if (DEBUG) {
			Log.i(TAG, "delta =" + delta);
			Log.i(TAG, "swInPx =" + mSwInPx + " sw =" + mSw + " swInDp="
					+ mSwInDp + " density= " + mDensity + " DensityDpi="
					+ mDensityDpi);
			Log.i(TAG, "mCardDensityDpi=" + mCardDensityDpi + " cardWidth="
					+ cardWidth);
		}
	}

	@Override
	public boolean isDebug() {
		return DEBUG;
	}

	@Override
	public float getDensity() {
		return mDensity;
	}

	@Override
	public int getDensityDpi() {
		return mDensityDpi;
	}

	@Override
	public int getSwInDp() {
		return mSwInDp;
	}

	@Override
	public int getBaseCardDensityDpi() {
		return mCardDensityDpi;
	}

	@Override
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the service is missing or there is no connected active network.
		if (cm == null) {
			Log.e(TAG, "Connectivity Manager is null!");
			return false;
		}
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setLocalDispatchPeriod(30);
			analytics.enableAutoActivityReports(this);
			Tracker t;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(R.xml.analytics);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.analytics_global);
			} else {
				t = analytics.newTracker(R.xml.analytics);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
