/*
 * Builds the Pyramid game-options preference screen, but only when the base fragment already has a
 * game screen controller. It inflates the options XML and runs the base initPreferences step. It
 * then attaches one shared change listener to the timed checkbox and to the scoring list. The
 * scoring list's summary is seeded with its current entry, so the chosen value shows as soon as
 * the screen opens.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.atlas.android.preference.PreferenceGameOptions;

public class PyramidGameOptionsFargment extends PreferenceGameOptions {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no controller, nothing is inflated or hooked up, and the screen stays empty.
    if (gameScreenController != null) {
      PreferenceManager pm = getPreferenceManager();
      addPreferencesFromResource(R.xml.pyramid_preference_game_options);
      initPreferences();

      Resources res = getResources();

      PreferenceBaseFragment.PreferenceChangeListener preferenceChange =
          new PreferenceBaseFragment.PreferenceChangeListener(this);
      // The cast relies on the XML declaring this key as a checkbox preference.
      CheckBoxPreference timed = (CheckBoxPreference) pm.findPreference(
        res.getString(R.string.config_key_solitaire_timed));
      timed.setOnPreferenceChangeListener(preferenceChange);

      ListPreference scoring = (ListPreference) pm.findPreference(
        res.getString(R.string.config_key_pyramid_scoring));
      scoring.setSummary(scoring.getEntry());
      // The same listener instance serves both preferences.
      scoring.setOnPreferenceChangeListener(preferenceChange);
    }
  }

}
