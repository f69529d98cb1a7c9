/*
 * Lets an activity supply the controller that handles its callbacks.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;

public interface IActivity {

	IActivityController getActivityController(Activity activity);
}
