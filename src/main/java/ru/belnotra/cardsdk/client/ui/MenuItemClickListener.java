/*
 * Turns a click on a menu row into a call to the screen controller. The clicked view's tag must be
 * a MenuViewsItem, and the id of its ListMenuItem is passed to appMenuSelected along with the
 * view.
 */
package ru.belnotra.cardsdk.client.ui;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class MenuItemClickListener implements View.OnClickListener
{
    private static final String TAG = "MenuItemClickListener";
    private GameScreenController mGameScreenController;

    public MenuItemClickListener(GameScreenController gameScreenController)
    {
        super();
        mGameScreenController = gameScreenController;
    }
    /**
     * Обрабатывает нажатие на пункт меню и передает его id контроллеру экрана.
     */
    @Override
    public void onClick(View v)
    {
        Log.d(TAG, "onClick");

        // A tag that is not a MenuViewsItem throws ClassCastException here, and a null tag throws
        // NullPointerException on the next line.
        MenuViewsItem actionBarViews = (MenuViewsItem) v.getTag();
        ListMenuItem item = actionBarViews.menuItem;

        if (item == null || !item.isEnable() || !item.isVisible())
            return;

        if (item.isClickAnimated())
        {
            AnimationDrawable animationDrawable = (AnimationDrawable) actionBarViews.itemIcon.getDrawable();

            if (animationDrawable  != null)
            {
                // start() has no effect while the animation is running, so stopping it first makes
                // every click replay it.
                if (animationDrawable.isRunning())
                    animationDrawable.stop();

                animationDrawable.start();
            }
        }

        mGameScreenController.appMenuSelected(item.getItemId(), v);
    }
}
