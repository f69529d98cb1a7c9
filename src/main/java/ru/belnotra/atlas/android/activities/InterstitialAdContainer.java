package ru.belnotra.atlas.android.activities;

import android.content.Context;
import android.content.res.Configuration;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import ru.belnotra.cardsdk.client.ui.Ad;

/**
 * Контейнер для рекламы InterstitialAd (полноэкраная реклама всплывает в
 * полупрозрачном окне поверх экрана).
 * 
 */
public class InterstitialAdContainer extends AdListener implements Ad {

	/**
	 * Тег логера.
	 */
	private static final String TAG_LOG = "InterstitialAdContainer";

	/**
	 * Контекст приложения.
	 */
	private Context mContext;

	/**
	 * Идентификатор рекламных блоков.
	 */
	private String mAdUnitId;

	/**
	 * Количество прпущенных действий до следующего показа рекламы.
	 */
	private int mSkeepCount;

	/**
	 * Количество пропускаемых действий по умолчанию.
	 */
	private final int mSkeepCountDefault;

	/**
	 * Пост действие, которое выполнится, когда реклама закроется.
	 */
	private Runnable mPostAction;

	/**
	 * Полноэкранная реклама.
	 */
	private InterstitialAd mInterstitial;

	/**
	 * Конструктор.
	 * 
	 * @param context
	 *            {@link android.content.Context Context} приложения.
	 * @param adUnitId
	 *            Id рекламных блоков.
	 * @param skeepCountDefault
	 *            Количество пропущеных действий до всплытия рекламы.
	 */
	public InterstitialAdContainer(Context context, String adUnitId, int skeepCountDefault) {
		mContext = context;
		mAdUnitId = adUnitId;
		mSkeepCount = skeepCountDefault;
		mSkeepCountDefault = skeepCountDefault;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.android.gms.ads.AdListener#onAdClosed()
	 */
	@Override
	public void onAdClosed() {
		// The post action runs only after the ad is dismissed. Then the next ad is requested so it
		// can be loaded before the next show.
		super.onAdClosed();
		runPostAction();
		mInterstitial.loadAd(AdContainer.getAdRequest());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ru.belnotra.cardsdk.client.ui.Ad#show(java.lang.Runnable)
	 */
	@Override
	public void show(Runnable postAction) {
		mPostAction = postAction;
		// A default count of 0 turns the ad off: the action always runs at once.
		if (mSkeepCountDefault == 0)
			runPostAction();
		else {
			// With a default of 3, calls one and two run the action directly. The third call tries
			// the ad and resets the counter to 3.
			mSkeepCount--;
			if (mSkeepCount > 0)
				runPostAction();
			else {
				mSkeepCount = mSkeepCountDefault;
				if (!isCreated())
					runPostAction();
				else if (mInterstitial.isLoaded())
					mInterstitial.show();
				else {
					// Реклама ещё не загружена: действие выполняется сразу,
					// показ переносится на следующий вызов.
					runPostAction();
					mInterstitial.loadAd(AdContainer.getAdRequest());
					// A count of 1 makes the very next show call try the ad again.
					mSkeepCount = 1;
				}
			}
		}
	}

	/**
	 * Проверяет созданы ли компоненты рекламы.
	 * 
	 * @return true - всё создано, false - не создано.
	 */
	@SuppressWarnings("javadoc")
	boolean isCreated() {
		return mInterstitial != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ru.belnotra.cardsdk.client.ui.Ad#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
	}

	/**
	 * Запускает пост действие, если оно определено.
	 */
	@SuppressWarnings("javadoc")
	void runPostAction() {
		if (mPostAction != null)
			mPostAction.run();
	}

	@Override
	public void create(int themeId) {
		// Repeated calls keep the existing ad and its pending load. The theme id is not used.
		if (!isCreated()) {
			mInterstitial = new InterstitialAd(mContext);
			mInterstitial.setAdUnitId(mAdUnitId);
			mInterstitial.setAdListener(this);
			mInterstitial.loadAd(AdContainer.getAdRequest());
		}
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void updateConfiguration(Configuration newConfig) {
		if (isCreated())
			mInterstitial.loadAd(AdContainer.getAdRequest());
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onNetConnected() {
	}

	@Override
	public void onNetNotAvailable() {
	}

	@Override
	public void onDestroy() {
	}
}
