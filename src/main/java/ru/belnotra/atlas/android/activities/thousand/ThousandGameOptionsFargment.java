/*
 * Extends PreferenceGameOptions for the 1000 game. For a ThousandActivityController it loads the
 * options XML, registers the shared change listeners and sets up the difficulty list.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class ThousandGameOptionsFargment extends PreferenceGameOptions {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (gameScreenController instanceof ThousandActivityController) {
            PreferenceManager manager = getPreferenceManager();
            addPreferencesFromResource(R.xml.thousand_preference_game_options);
            
            initPreferences();
            
            Resources res = getResources();

            // On a multiplayer client the difficulty list is shown but disabled.
            boolean enabled = !gameScreenController.isMPClient();
            
            ListPreference diffLevel 
                        = (ListPreference) manager.findPreference(
                                            res.getString(R.string.config_key_difficulty_level));
            
            // The summary shows the label of the selected entry, and the shared listener handles
            // changes like the other options.
            diffLevel.setSummary(diffLevel.getEntry());
            diffLevel.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this));

            diffLevel.setEnabled(enabled);
        }
    }
}
