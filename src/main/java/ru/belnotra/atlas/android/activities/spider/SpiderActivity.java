/*
 * Spider game screen. getActivityController sets game 4 in the shared configuration and returns
 * the Spider controller. onCreate hands this activity to the inherited controller.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

/**
 * Spider screen (game id 4). Its behaviour comes from SpiderActivityController.
 */
public final class SpiderActivity extends ControlledActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after the base activity's own onCreate, passing along the saved state so the controller
    // can restore the game.
    ac.onCreate(this, savedInstanceState);
  }

  @Override
  public IActivityController getActivityController(Activity activity) {
    AppInitializer initializer = App.i().getAppInitializer();
    Controller controller = initializer.getController();
    controller.release(4);
    controller.getConfiguration().setSelectedGame(4);

    return SpiderActivityController.getInstanse(controller, this);
  }

}
