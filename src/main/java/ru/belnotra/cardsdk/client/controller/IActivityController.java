/*
 * Controller that an activity delegates to. It adds theme tracking, finish handling and key
 * handling to the shared context callbacks, and gives access to the application-wide Controller.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public interface IActivityController extends IContextController, DialogOnClickListener {

    Controller getController();

    void onCreate(Activity activity, Bundle savedInstanceState);

    int getCurrentThemeId();

    void setCurrentThemeId(int themeId);

    void onFinishActivity();

    boolean onKeyUp(int keyCode, KeyEvent msg);

    boolean onKeyLongPress(int keyCode, KeyEvent event);
}
