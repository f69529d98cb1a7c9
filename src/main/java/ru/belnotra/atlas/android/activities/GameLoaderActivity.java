/*
 * Startup activity: it sets up the display and the app initializer, picks a game, and hands launch
 * to AndroidActivityController. The saved selection is launched if it is among the available
 * games; otherwise the first available game is launched. Before that, it checks that the ads
 * activity is declared and that the ads classes load, and finishes if either fails.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.ActivityControllerImplementation;
import ru.belnotra.cardsdk.client.controller.Controller;

public class GameLoaderActivity extends Activity
{
    private static final String TAG = "AndroidGameLoaderScreen";

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        App.i().setupDisplay(getWindowManager().getDefaultDisplay());
        final AppInitializer appInitializer = App.i().getAppInitializer();
        appInitializer.init();

        final Controller controller = appInitializer.getController();
        List<Integer> availableGamesId = new ArrayList<Integer>();
        // Fills availableGamesId; the get(0) below needs at least one entry.
        AndroidActivityController.getMenuGameItems(this, null, availableGamesId, 0);
        final Configuration configuration = controller.getConfiguration();

        final int selGameId = configuration.getSelectedGame();
        int launchGameId = availableGamesId.get(0);

        // For example, available [1, 3, 5] with selection 3 launches 3, while selection 4 falls
        // back to 1.
        for (int gameId : availableGamesId)
        {
            if (gameId == selGameId)
            {
                launchGameId = selGameId;
                break;
            }
        }

        final int startGameId = launchGameId;

        final PackageManager pm = getPackageManager();
        try
        {
            // getActivityInfo throws if the activity is not declared, and touching AdSize fails if
            // the ads library is absent; catching Throwable covers both.
            pm.getActivityInfo(new ComponentName(getApplicationInfo().packageName, "com.google.android.gms.ads.AdActivity"), 0);
            @SuppressWarnings("unused")
            final AdSize adSize = AdSize.SMART_BANNER;
        }
        catch (Throwable e)
        {
            Log.e(TAG, "adMob error");

            finish();
            return;
        }

        if (App.i().DEBUG)
        {
            Log.d(TAG, "selGameId=" + selGameId + " launchGameId=" + launchGameId + "  locale=" +
                    getResources().getConfiguration().locale.getLanguage());
        }

        // Posted so the launch runs after onCreate has returned.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AndroidActivityController.startAnotherGame(controller, new ActivityControllerImplementation()
                {
                    @Override
                    public Activity getActivity()
                    {
                        return GameLoaderActivity.this;
                    }
                }, startGameId);
            }
        });

    }

}
