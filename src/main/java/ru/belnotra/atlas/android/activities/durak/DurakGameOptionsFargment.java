/*
 * Shows the Durak game options, only when a game screen controller is present. The sort-order list
 * keeps its summary equal to the chosen entry and asks the game thread to re-sort cards on change.
 * The rule options share one change listener and are disabled for a multiplayer client. Single
 * move is also disabled for a server.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class DurakGameOptionsFargment extends PreferenceGameOptions
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(gameScreenController != null)
		{
			final PreferenceManager mPreference = getPreferenceManager();
					
			addPreferencesFromResource(R.xml.durak_preference_game_options);
					
			initPreferences();	
			
			final Resources res = getResources();
			
			final PreferenceBaseFragment.PreferenceChangeListener preferenceChange = new PreferenceBaseFragment.PreferenceChangeListener(this);
			
			final ListPreference sortedCards = (ListPreference) mPreference.findPreference(res.getString(R.string.config_key_sorted_cards));
			// The summary shows the current entry label instead of the raw stored value.
			sortedCards.setSummary(sortedCards.getEntry());
			
			sortedCards.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The label is found by value index, and setValueIndex stores the value before
					// the game thread is asked to re-sort. It does not wait for the framework to
					// save the value after this listener returns true.
					final int ixValue = sortedCards.findIndexOfValue((String) newValue);
					final CharSequence str = sortedCards.getEntries()[ixValue]; 
					sortedCards.setSummary(str);
					sortedCards.setValueIndex(ixValue);
					
					gameScreenController.doSortedCardsOnGameThread();
					
					return true;
				}
			});			
			
			// Game rules are not editable on a multiplayer client.
			boolean enable = !gameScreenController.isMPClient();
			
			final ListPreference playerSize = (ListPreference) mPreference.findPreference(res.getString(R.string.config_key_player_size));
			playerSize.setSummary(playerSize.getEntry());
			playerSize.setOnPreferenceChangeListener(preferenceChange);
			playerSize.setEnabled(enable);			
			
			CheckBoxPreference translatedCheck = (CheckBoxPreference)mPreference.findPreference(res.getString(R.string.config_key_durak_translated));
			translatedCheck.setOnPreferenceChangeListener(preferenceChange);
			translatedCheck.setEnabled(enable);
			
			final CheckBoxPreference durakLearnCheck = (CheckBoxPreference)mPreference.findPreference(res.getString(R.string.config_key_durak_learn));
			durakLearnCheck.setOnPreferenceChangeListener(preferenceChange);
			durakLearnCheck.setEnabled(enable);
			
			final CheckBoxPreference first5CardsCheck = (CheckBoxPreference)mPreference.findPreference(res.getString(R.string.config_key_durak_first_5_cards));
			first5CardsCheck.setOnPreferenceChangeListener(preferenceChange);
			first5CardsCheck.setEnabled(enable);
			
			final CheckBoxPreference singleMoveCheck = (CheckBoxPreference) mPreference.findPreference(res.getString(R.string.config_key_durak_single_move));
			// Single move gets no change listener here and is also locked when hosting a
			// multiplayer game.
			singleMoveCheck.setEnabled(enable && !gameScreenController.isMPServer());			
		}
	}	
}
