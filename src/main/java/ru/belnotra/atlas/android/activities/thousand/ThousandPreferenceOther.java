/*
 * Extends PreferenceOther with 1000-specific preferences from their own XML and passes the paged
 * game-screen switch straight to the controller.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class ThousandPreferenceOther extends PreferenceOther {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without a controller the switch gets no listener, so a change only updates the stored
        // value.
        if (gameScreenController != null)
        {
            PreferenceManager manager = getPreferenceManager();
            CheckBoxPreference pagingGameScreen 
                    = (CheckBoxPreference) manager.findPreference(
                            getResources().getString(R.string.config_key_scrolled_pager));
            pagingGameScreen.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The new value reaches the controller immediately, and returning true
                            // lets the preference store it as well.
                            gameScreenController.setPagingGameScreen((Boolean) newValue);
                            return true;
                        }
                    });
        }
    }
    
    @Override
    protected int getPreferencesResource() {
        return R.xml.thousand_preference_other;
    }
}
