/*
 * Activity for the FreeCell screen. getActivityController releases and selects game 5 in the
 * shared Controller's configuration, then returns the FreeCell controller, reusing a registered
 * one when it exists.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class FreeCellActivity extends ControlledActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ac.onCreate(this, savedInstanceState);
    }

    @Override
    public IActivityController getActivityController(Activity activity) {
        AppInitializer initializer = App.i().getAppInitializer();
        Controller controller = initializer.getController();
        controller.release(5);
        controller.getConfiguration().setSelectedGame(5);
        // getInstanse returns the controller already registered under GAME_ID_FREECELL, or else
        // builds a new one bound to this activity.
        IActivityController gameScreenController = 
                FreeCellActivityController.getInstanse(controller, FreeCellActivity.this);

        return gameScreenController;
    }

} // FreeCellActivity
