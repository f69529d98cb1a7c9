/*
 * Base activity for header-based settings screens. Before the framework builds its views, it loads
 * the stored configuration and applies its theme. It then closes itself if the selected game has
 * no screen controller. It keeps the most recently attached fragment that implements
 * DialogOnClickListener and forwards dialog clicks to it. It also maps the home button to popping
 * the fragment back stack or finishing.
 */
package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.DialogOnClickListener;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public abstract class PreferenceWithHeaders extends PreferenceActivity implements DialogOnClickListener {

    private static final String TAG = "PreferenceWithHeaders";

    private Fragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Controller controller = App.i().getAppInitializer().getController();
        Configuration configuration = controller.getConfiguration();
        configuration.loadStates();
        // setTheme must come before super.onCreate, so the theme is in place when the window and
        // views are created.
        setTheme(configuration.getThemeId());
        super.onCreate(savedInstanceState);

        int selectedGame = controller.getConfiguration().getSelectedGame();
        GameScreenController gsc = controller.getGameScreenController(selectedGame);

        // Without a controller there is no game config to read, so the activity ends before any
        // fragment can use it.
        if (gsc == null) {
            Log.e(TAG, "GameScreenController is null. Configuration=" + configuration + " selectedGame =" + selectedGame);
            finish();
            return;
        }

        ActivityControllerTools.setFullScreen(PreferenceWithHeaders.this, gsc.getGameConfig().isFullScreen());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof DialogOnClickListener) {
            // Only the latest such fragment is kept, and a later attach replaces it. The field is
            // not cleared when a fragment detaches.
            mCurrentFragment = fragment;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, int code, Bundle bundle) {
        if (mCurrentFragment instanceof DialogOnClickListener) {
            DialogOnClickListener d = (DialogOnClickListener) mCurrentFragment;
            // Clicks are dropped when no attached fragment implements the interface.
            d.onClick(dialog, which, code, bundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case android.R.id.home:
            // Home first pops a pushed fragment. Only when the back stack is empty does it close
            // the activity.
            if (!getFragmentManager().popBackStackImmediate()) {
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected boolean isValidFragment(String className) {
        // Only the app's own fragments (preference and activities.<game> packages) may be opened by
        // headers or intent extras.
        return className != null && className.startsWith(getPackageName() + ".");
    }
}
