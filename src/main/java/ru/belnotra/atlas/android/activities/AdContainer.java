/*
 * Manages one banner ad inside a container view, acting both as the ad SDK's load listener and as
 * the lifecycle target of the Ad interface. create() finds the container by id, adds a
 * smart-banner AdView, starts loading and shows or hides the banner by network state. destroy()
 * pauses it, destroys it and detaches it. When an orientation is bound, create, onResume and
 * updateConfiguration destroy the banner whenever the screen has a different orientation. mAdView
 * and mAdCont are null until create and again after destroy, and isCreated() guards every use of
 * them.
 */
package ru.belnotra.atlas.android.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.ui.Ad;
import ru.belnotra.cardsdk.util.Utilites;

public class AdContainer extends AdListener implements Ad
{
    private static final String TAG_LOG = "AdContainer";

    /**
     * Upper bound on automatic reloads after consecutive failed loads.
     */
    private static final int ERROR_MAX_COUNT = 10;

    private Context mContext;
    private View mView;
    private String mAdUnitId;
    private int mAdContId;

    private ViewGroup mAdCont;
    private AdView mAdView;
    /**
     * Orientation this banner is bound to; Configuration.ORIENTATION_UNDEFINED means it may show
     * in any orientation.
     */
    private final int mOrientation;

    /**
     * Last known network state, used to choose visibility when the banner is built or shown again.
     */
    private boolean mNetConnected;

    /**
     * When false, create only destroys any existing banner.
     */
    private boolean mEnabled = true;

    /**
     * Reloads left before giving up. It counts down from ERROR_MAX_COUNT and is reset on each
     * successful load and on each create call.
     */
    private int errorCount = ERROR_MAX_COUNT;

    public AdContainer(Context ctx, View view, String adUnitId, int adContId, int orientation)
    {
        mContext = ctx;
        mAdUnitId = adUnitId;
        mAdContId = adContId;
        mView = view;
        mOrientation = orientation;
    }

    /**
     * Left empty: the runnable is never run.
     */
    @Override
    public void show(Runnable hasShow) {

    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        errorCount = ERROR_MAX_COUNT;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        Log.e(TAG_LOG, "onAdFailedToLoad errorCode=" + errorCode);
        if (
                (
                        errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR
                        || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST
                        || errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR
                )
                        && mAdView != null
                && (errorCount > 0)
            ) {
                mAdView.loadAd(getAdRequest());
                errorCount--;
            }
    }

    @Override
    public void setEnabled(boolean flag) {
        mEnabled = flag;
    }

    @Override
    public void onResume() {
        Log.d(TAG_LOG, "onResume");
        if (isCreated()) {
            int orientation = mContext.getResources().getConfiguration().orientation;
            if(mOrientation != Configuration.ORIENTATION_UNDEFINED && orientation != mOrientation)
                destroy();
            else
                mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG_LOG, "onPause");
        if (isCreated())
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_LOG, "onDestroy");
        destroy();
    }

    @Override
    public void onNetConnected() {
        mNetConnected = true;
        if ((mOrientation == Configuration.ORIENTATION_UNDEFINED || mContext.getResources().getConfiguration().orientation == mOrientation)
                && isCreated())
            setVisible(true);
    }

    @Override
    public void onNetNotAvailable() {
        mNetConnected = false;
        if ((mOrientation == Configuration.ORIENTATION_UNDEFINED || mContext.getResources().getConfiguration().orientation == mOrientation)
                && isCreated())
            setVisible(false);
    }

    /**
     * Builds a plain request. In debug builds it also registers the emulator and several fixed
     * device ids as test devices. It is static, so create and the failure retry share it.
     */
    static AdRequest getAdRequest()
    {
        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (App.i().DEBUG) {
            final String A9F0 =  "A9F0981089B18AD33A3827807D6BDB81";
            final String C967 =  "C967708EEC2D9E4352BA6C3A7C19154F";
            final String G4   =  "5A204A47C5035E00EB5453EC8F8CBD2D";
            final String G3   =  "9CAC7AF5B849C75D2E0194B4CF1D3BCB";
            final String TAB  =  "D207176C357CA4D1CE5F9EE5393BDCAA";
            adRequestBuilder.addTestDevice(A9F0);
            adRequestBuilder.addTestDevice(C967);
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            adRequestBuilder.addTestDevice(G4);
            adRequestBuilder.addTestDevice(G3);
            adRequestBuilder.addTestDevice(TAB);
        }
        return adRequestBuilder.build();
    }

    @Override
    public void onCreate() {
        Log.d(TAG_LOG, "onCreate");
    }

    @Override
    public void create(int orientation) {
        errorCount = ERROR_MAX_COUNT;
        if (!mEnabled)
            destroy();
        else if (mOrientation != Configuration.ORIENTATION_UNDEFINED && orientation != mOrientation) {
            destroy();
            Log.d(TAG_LOG, "destroy all Orientation=" + mOrientation);
        } else {
            if (isCreated()) {
                setVisible(mNetConnected);
            }
            else
                try {
                    Log.d(TAG_LOG, "Create Orientation=" + mOrientation);
                    // The cast to LinearLayout.LayoutParams below works when this container is a
                    // LinearLayout, because addView then gives the child LinearLayout params. Any
                    // exception in this block is caught and only logged.
                    mAdCont = (ViewGroup) mView.findViewById(mAdContId);
                    mAdView = new AdView(mContext);
                    mAdView.setAdSize(AdSize.SMART_BANNER);
                    mAdView.setAdUnitId(mAdUnitId);
                    mAdView.setAdListener(this);
                    mAdCont.addView(mAdView);
                    mAdView.loadAd(getAdRequest());
                    final LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams) mAdView
                            .getLayoutParams();
                    adLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    // Reads the current network state so the first visibility matches it rather
                    // than an older flag.
                    mNetConnected = Utilites.isNetworkConnected(mContext);
                    setVisible(mNetConnected);
                } catch (Throwable t) {
                    Log.e(TAG_LOG, "initAdView error", t);
                }
        }
    }

    void destroy()
    {
        try {
            if (isCreated())
                setVisible(false);
            if (mAdView != null) {
                mAdView.pause();
                mAdView.destroy();
                mAdView = null;
            }
            if (mAdCont != null) {
                mAdCont.removeAllViews();
                mAdCont = null;
            }
        } catch (Throwable t) {
            Log.e(TAG_LOG, "AddView destroy error", t);
        }
    }

    boolean isCreated()
    {
        return mAdView != null && mAdCont != null;
    }

    void setVisible(boolean visible)
    {
        Log.d(TAG_LOG, "setVisible visible=" + visible + " Orientation=" + mOrientation);
        if (visible) {
            mAdCont.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdCont.setVisibility(View.GONE);
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateConfiguration(Configuration newConfig)
    {
        Log.d(TAG_LOG, "updateConfiguration Orientation=" + mOrientation);
        create(newConfig.orientation);
        if (isCreated() && (mOrientation != Configuration.ORIENTATION_UNDEFINED))
            setVisible(mNetConnected && newConfig.orientation == mOrientation);
    }
}
