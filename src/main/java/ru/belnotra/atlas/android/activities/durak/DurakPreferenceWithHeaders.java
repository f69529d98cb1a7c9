/*
 * Loads the Durak preference headers from XML into the list the preference activity shows.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class DurakPreferenceWithHeaders extends PreferenceWithHeaders
{
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.durak_preference_headers, target);
	}
}
