/*
 * Application-level services: Google Analytics trackers, screen size and density values, network
 * state and a debug flag.
 */
package ru.belnotra.cardsdk.client.controller;

import com.google.android.gms.analytics.Tracker;

public interface IApp {

    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
    }

    Tracker getTracker(TrackerName trackerId);

    String getSw();

    int getSwInPx();

    int getSwInDp();

    int getDensityDpi();

    float getDensity();

    int getBaseCardDensityDpi();

    boolean isNetworkConnected();

    boolean isDebug();

}
