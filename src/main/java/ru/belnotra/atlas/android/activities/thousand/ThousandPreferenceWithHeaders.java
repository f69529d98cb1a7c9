/*
 * Builds the 1000 settings header list from its own XML resource for the header-based preference
 * screen.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class ThousandPreferenceWithHeaders extends PreferenceWithHeaders {

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.thousand_preference_headers, target);
    }
}
