/*
 * Hosts solitaire game number 2. When the base activity asks for its controller, it takes the
 * app-wide Controller from the app initializer. It calls release(2) on that Controller and marks
 * game 2 as selected in its configuration. It then returns the SolitaireActivityController
 * instance for this activity. onCreate passes the activity and its saved state to ac after the
 * base setup.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.app.Activity;
import android.os.Bundle;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class SolitaireActivity extends ControlledActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs after super.onCreate, so the base activity's setup is done before this call.
    ac.onCreate(this, savedInstanceState);

  }

  @Override
  public IActivityController getActivityController(Activity activity) {
    AppInitializer initializer = App.i().getAppInitializer();
    Controller controller = initializer.getController();
    // Both calls use game number 2; changing the hosted game means changing both together.
    controller.release(2);
    controller.getConfiguration().setSelectedGame(2);

    IActivityController gameScreenController = SolitaireActivityController
        .getInstanse(controller, this);

    return gameScreenController;
  }

}
