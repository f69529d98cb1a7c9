/*
 * Game-options settings page for solitaire. When a game screen controller is present, it loads the
 * options XML, shows the current draw and scoring entries as summaries, and attaches change
 * listeners. It enables the save-score checkbox only while the scoring list value sits at index 2,
 * and PreferenceChangeScoring checks this again after each accepted scoring change.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class SolitaireGameOptionsFargment extends PreferenceGameOptions {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no controller, this class loads no preferences.
		if (gameScreenController != null) {
			PreferenceManager preferenceManager = getPreferenceManager();

			addPreferencesFromResource(R.xml.solitaire_preference_game_options);
			initPreferences();
			final Resources res = getResources();
			final PreferenceChangeListener preferenceChange = new PreferenceChangeListener(this);

			ListPreference drawListPreference = (ListPreference)preferenceManager.findPreference(res.getString(R.string.config_key_draw));
			drawListPreference.setSummary(drawListPreference.getEntry());
			drawListPreference.setOnPreferenceChangeListener(preferenceChange);

			ListPreference scoringListPreference = (ListPreference)preferenceManager.findPreference(res.getString(R.string.config_key_scoring));
			scoringListPreference.setSummary(scoringListPreference.getEntry());
			scoringListPreference.setOnPreferenceChangeListener(new PreferenceChangeScoring(this));
			// findIndexOfValue gives -1 for a value that is not among the entries, which also
			// leaves save-score disabled.
			int currentValueIndex = scoringListPreference.findIndexOfValue(scoringListPreference.getValue());

			CheckBoxPreference saveScore = (CheckBoxPreference)preferenceManager.findPreference(res.getString(R.string.config_key_savescore));
			saveScore.setOnPreferenceChangeListener(preferenceChange);
			saveScore.setEnabled(currentValueIndex == 2);

			CheckBoxPreference solitaireTimed = (CheckBoxPreference)preferenceManager.findPreference(res.getString(R.string.config_key_solitaire_timed));
			solitaireTimed.setOnPreferenceChangeListener(preferenceChange);
		}
	}

	public final class PreferenceChangeScoring extends PreferenceChangeListener {

		public PreferenceChangeScoring(PreferenceBaseFragment settingsFragment) {
			super(settingsFragment);
		}


		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean result = super.onPreferenceChange(preference, newValue);

			if (result) {
				if (preference != null) {
					ListPreference scoringListPreference = (ListPreference)preference;
					int currentValueIndex = scoringListPreference.findIndexOfValue(scoringListPreference.getValue());
					Resources res = SolitaireGameOptionsFargment.this.getResources();
					CheckBoxPreference saveScore = (CheckBoxPreference)preference.getPreferenceManager().findPreference(res.getString(R.string.config_key_savescore));
					saveScore.setEnabled(currentValueIndex == 2);
				}
			}

			return result;
		}
	}

}
