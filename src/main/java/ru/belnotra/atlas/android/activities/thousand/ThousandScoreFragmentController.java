/*
 * Supplies the score-screen fragment for a Thousand game screen. It inflates the score layout and
 * hands the inner container to the GameScreenController as the main view for the score item. Once
 * the activity is created, it asks the controller to start its game manager. getInstance looks the
 * fragment up in the controller's fragment-controller map and creates and stores it only on first
 * use.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public class ThousandScoreFragmentController extends FragmentController
{
    private static final String TAG = "ThousandScoreFragmentController";

    protected ThousandScoreFragmentController(GameScreenController gsc)
    {
        super(gsc);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView");

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.thousand_score_screen_v1, container, false);

        ViewGroup mainView = (ViewGroup)view.findViewById(R.id.viewScoreScreen);
        // This is registered in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated, so the view is set before the game manager is started.
        gsc.setMainView(ThousandActivity.ITEM_SCORE, mainView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        gsc.onStartGameManager();
    }

    public static ThousandScoreFragmentController getInstance(GameScreenController gsc)
    {
        // Score screen controller is cached under slot 2
        IFragmentController fc = gsc.fragmenControllers.get(2);

        // On first call a controller is created and stored, and later calls return the stored one.
        // The cast below assumes slot 2 holds this type.
        if ( fc == null )
        {
            fc = new ThousandScoreFragmentController(gsc);
            gsc.fragmenControllers.put(2, fc);
        }

        return (ThousandScoreFragmentController)fc;
    }
}
