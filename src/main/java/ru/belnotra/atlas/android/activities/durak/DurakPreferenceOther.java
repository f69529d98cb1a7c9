/*
 * Supplies the Durak-specific XML for the miscellaneous preferences. When a game controller
 * exists, it disables the round-finish dialog option for a multiplayer client.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class DurakPreferenceOther extends PreferenceOther
{
	@Override
	protected int getPreferencesResource() { return R.xml.durak_preference_other; }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a controller the preference screen is shown with no option disabled.
		if(gameScreenController != null)
		{
			final PreferenceManager mPreference = getPreferenceManager();
			
			final Resources res = getResources();
						
			CheckBoxPreference dialogRoundFinish = (CheckBoxPreference) mPreference.findPreference(res.getString(R.string.config_key_dialog_round_finish));
			dialogRoundFinish.setEnabled(!gameScreenController.isMPClient());
		}
	}
}
