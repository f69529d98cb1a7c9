/*
 * Settings activity started by FreeCellActivityController.showSettingScreen. It builds its header
 * list from the freecell_preference_headers XML resource, and the deprecation warning of the
 * header-based PreferenceActivity API is suppressed.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

@SuppressWarnings("deprecation")
public class FreecellPreferenceWithHeaders extends PreferenceWithHeaders {

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.freecell_preference_headers, target);
    }
    
} //FreecellPreferenceWithHeaders
