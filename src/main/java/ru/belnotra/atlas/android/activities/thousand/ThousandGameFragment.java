/*
 * Game-board fragment for the 1000 game. It resolves the ThousandActivityController for the
 * app-wide Controller and returns the board controller cached in it.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

/**
 * Фрагмент, ответственный за игровое поле 
 * игры <b>1000</b>
 */
public final class ThousandGameFragment extends ControlledFragment {

    @Override
    protected IFragmentController getFragmentController(Activity activity) {
        Controller controller 
                = App.i().getAppInitializer().getController();
        ThousandActivityController gsc 
                = ThousandActivityController.getInstance(controller, 
                                                             getActivity());
        // Repeated calls return the same board controller, which is created on the first call.
        return ThousandGameFragmentController.getInstance(gsc);
    }
}
