/*
 * Builds the Nine game options screen from its XML resource. The difficulty and credit lists each
 * show their current choice as their summary and get a change listener bound to this fragment.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class NineGameOptionsFargment extends PreferenceGameOptions {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a game screen controller the fragment stops here and loads no preferences.
        if (gameScreenController == null) return;

        PreferenceManager manager = getPreferenceManager();

        addPreferencesFromResource(R.xml.nine_preference_game_options);
        initPreferences();

        Resources res = getResources();

        ListPreference diffLevel = (ListPreference)manager.findPreference(res.getString(R.string.config_key_difficulty_level));
        // The summary starts as the label of the selected entry, and the credit list below follows
        // the same pattern.
        diffLevel.setSummary(diffLevel.getEntry());
        diffLevel.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));

        ListPreference credit = (ListPreference)manager.findPreference(res.getString(R.string.config_key_credit));
        credit.setSummary(credit.getEntry());
        credit.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));
    }
}
