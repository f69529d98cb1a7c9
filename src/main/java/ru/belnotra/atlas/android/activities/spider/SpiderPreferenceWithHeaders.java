/*
 * Settings activity for the spider game; it loads its preference headers from the spider headers
 * XML and is started by SpiderActivityController.showSettingScreen.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class SpiderPreferenceWithHeaders extends PreferenceWithHeaders
{
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.spider_preference_headers, target);
	}
}
