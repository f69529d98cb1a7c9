/*
 * Fills the preference activity's header list from the Nine game headers XML resource; the rest of
 * the screen comes from PreferenceWithHeaders.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class NinePreferenceWithHeaders extends PreferenceWithHeaders {
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.nine_preference_headers, target);
    }
}
