/*
 * Carries out display requests on Android. Screen ids map to activity classes started by an intent
 * from the controller's activity, and hiding a screen finishes the activity. Messages appear as
 * short toasts, optionally tinted, and do nothing when the controller or its activity is null. The
 * three-argument showScreen ignores waitNonNull and acts like the two-argument form. The
 * foreground and background hooks do nothing.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.activities.durak.DurakActivity;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivity;
import ru.belnotra.atlas.android.activities.nine.NineActivity;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivity;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivity;
import ru.belnotra.atlas.android.activities.spider.SpiderActivity;
import ru.belnotra.atlas.android.activities.thousand.PresetGamesFragment;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivity;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.ui.DisplayManager;

public final class AndroidDisplayManager
implements DisplayManager
{
    private static final String TAG = "AndroidDisplayManager";


    @Override
    public void hideScreen(GameScreenController gsc)
    throws Exception
    {
        Activity activity = gsc.getActivity();

        activity.finish();
    }

    @Override
    public void showScreen(IActivityController sc, int screenId)
    throws Exception
    {
        Activity act  = sc.getActivity();
        Intent intent = null;

        switch (screenId) {
        case AndroidController.PRESET_SCREEN_ID: intent = new Intent(act, PresetGamesFragment.class); break;
        case AndroidController.NINE_SCREEN_ID: intent = new Intent(act, NineActivity.class); break;
        case AndroidController.THOUSAND_GAME_PAGER_SCREEN_ID: intent = new Intent(act, ThousandActivity.class); break;
        case AndroidController.SOLITAIRE_GAME_PAGER_SCREEN_ID: intent = new Intent(act, SolitaireActivity.class); break;
        case AndroidController.DURAK_GAME_PAGER_SCREEN_ID: intent = new Intent(act, DurakActivity.class); break;
        case AndroidController.FREECELL_GAME_PAGER_SCREEN_ID: intent = new Intent(act, FreeCellActivity.class); break;
        case AndroidController.SPIDER_GAME_PAGER_SCREEN_ID: intent = new Intent(act, SpiderActivity.class); break;
        case AndroidController.PYRAMID_GAME_PAGER_SCREEN_ID: intent = new Intent(act, PyramidActivity.class); break;
        default: Log.e(TAG, "Cannot show unknown screen: " + screenId);
        }

        if (intent != null)
            act.startActivity(intent);
    }

    @Override
    public void showScreen(GameScreenController controller, int screenId, boolean waitNonNull)
    throws Exception
    {
        showScreen(controller, screenId);
    }

    @Override
    public void showMessage(GameScreenController controller, CharSequence msg)
    {
        showMessage(controller, msg, null);
    }

    @Override
    public void showMessage(GameScreenController controller, CharSequence msg, Integer col)
    {
        if (controller == null)
            return;

        Activity activity = controller.getActivity();

        if (activity == null)
            return;

        // Captures the activity, text and duration, with any color already applied as a span, so
        // run() only has to show the toast.
        class NotifyRunnable
        implements Runnable
        {
            private Activity activity;
            private CharSequence text;
            private int time;

            public NotifyRunnable(Activity activity, CharSequence text, int time, Integer col)
            {
                // showMessage passes 0, the value of Toast.LENGTH_SHORT.
                this.time = time;
                this.activity = activity;
                if (col != null) {
                    SpannableString sp = new SpannableString(text);
                    // The span runs from 0 to the text length, covering every character.
                    sp.setSpan(new ForegroundColorSpan(col), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    this.text = sp;
                } else {
                    this.text = text;
                }
            }

            public void run()
            {
                Toast.makeText(activity, text, time).show();
            }
        }

        // Toasts must be shown on the UI thread
        activity.runOnUiThread(
            new NotifyRunnable(activity, msg, 0, col)
        );
    }

    @Override
    public void toForeground() {}

    @Override
    public void toBackground() {}

}
