/*
 * Solitaire settings activity that builds its header list from the solitaire headers XML;
 * showSettingScreen opens it.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class SolitairePreferenceWithHeaders extends PreferenceWithHeaders {

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.soliatire_preference_headers, target);
	}

}
