/*
 * Score-table fragment for the 1000 game. Its only job is to supply its controller: it fetches the
 * app-wide Controller, gets the ThousandActivityController for it and the current activity, and
 * returns that controller's score controller.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

/**
 * Фрагмент, ответственный за счёт
 * игры <b>1000</b>.
 */
public final class ThousandScoreFragment extends ControlledFragment {

    @Override
    protected IFragmentController getFragmentController(Activity activity) {
        Controller controller 
                = App.i().getAppInitializer().getController();
        ThousandActivityController gsc 
                = ThousandActivityController.getInstance(controller, 
                                                             getActivity());
        return ThousandScoreFragmentController.getInstance(gsc);
    }
}
