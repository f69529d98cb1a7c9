/*
 * Hosts the Pyramid solitaire screen. It picks game 6 in the shared controller, releasing it
 * first. It then gets the existing PyramidActivityController or creates a new one to handle this
 * activity.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

/**
 * Пасьянс Пирамида.
 */
public final class PyramidActivity extends ControlledActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after the base onCreate, so the base setup is finished before the screen controller
    // builds the layout.
    ac.onCreate(this, savedInstanceState);
  }

  @Override
  public IActivityController getActivityController(Activity activity) {
    AppInitializer appInitializer = App.i().getAppInitializer();
    Controller controller = appInitializer.getController();
    controller.release(6);
    controller.getConfiguration().setSelectedGame(6);
    IActivityController gameScreenController = PyramidActivityController.getInstanse(controller, this);
    return gameScreenController;
  }

}
