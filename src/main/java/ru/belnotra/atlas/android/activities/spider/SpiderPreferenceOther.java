/*
 * Gives the shared other-preferences screen the spider game's XML resource.
 */
package ru.belnotra.atlas.android.activities.spider;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class SpiderPreferenceOther extends PreferenceOther
{
	@Override
	protected int getPreferencesResource()
	{
		return R.xml.spider_preference_other;
	}
}
