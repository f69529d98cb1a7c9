/*
 * Builds the spider options screen. Only when a game screen controller is present does it load the
 * options XML, run initPreferences, show the chosen difficulty level as its summary, and send
 * difficulty changes to the shared preference change listener.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

/**
 * Опции игры
 */
public class SpiderGameOptionsFargment extends PreferenceGameOptions
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (gameScreenController != null)
		{
			PreferenceManager preferenceManager = getPreferenceManager();
			
			addPreferencesFromResource(R.xml.spider_preference_game_options);
			
			initPreferences();
			
			// уровень сложности
			ListPreference lp_difficulty_level = (ListPreference)
					preferenceManager.findPreference(getResources().getString(R.string.config_key_difficulty_level));
			// The summary is set from the current entry when the screen loads; after that the
			// listener handles changes.
			lp_difficulty_level.setSummary(lp_difficulty_level.getEntry());				
			lp_difficulty_level.setOnPreferenceChangeListener(new PreferenceBaseFragment.PreferenceChangeListener(this)); 	
		}
	}	
}
