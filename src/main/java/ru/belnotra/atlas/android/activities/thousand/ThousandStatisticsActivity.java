/*
 * Shows the statistics screen for the currently selected game. It reads the app-wide Controller to
 * apply the configured theme, then looks up the GameScreenController for the selected game. If
 * there is none, it logs and closes at once. Otherwise it applies that game's full-screen setting,
 * sets the title and layout, and makes the action bar's home button close the screen.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class ThousandStatisticsActivity extends Activity
{
    private static final String TAG = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Controller controller = App.i().getAppInitializer().getController();
        Configuration configuration = controller.getConfiguration();

        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(configuration.getThemeId());

        super.onCreate(savedInstanceState);

        int selectedGame = controller.getConfiguration().getSelectedGame();

        GameScreenController gsc = controller.getGameScreenController(selectedGame);

        // Without a game screen controller there is no game config to read. The activity finishes,
        // and the return skips all layout setup.
        if ( gsc == null )
        {
            Log.e(TAG, "GameScreenController is null. Configuration=" + configuration +
                    " selectedGame =" + selectedGame);

            finish();
            return;
        }
        ActivityControllerTools.setFullScreen(this, gsc.getGameConfig().isFullScreen());

        setTitle(R.string.menu_stats);

        setContentView(R.layout.activity_thousand_statistics);

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the up arrow is only
        // enabled when one exists.
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res;

        switch (item.getItemId())
        {
        // The home/up button simply finishes this activity, returning to whatever screen opened
        // it.
        case android.R.id.home:
            finish();
            res = true;

            break;
        default:
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
}
