package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Activity;

import ru.belnotra.atlas.android.R;

/**
 * Base of the per-game "game options" screens; each subclass adds its own preferences and listeners.
 */
public abstract class PreferenceGameOptions extends PreferenceBaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setIcon(R.drawable.icon_04_adjust_0001);
            }
        }
    }
}
