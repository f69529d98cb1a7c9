/*
 * Supplies the Nine game's XML resource for the other-preferences screen that PreferenceOther
 * builds.
 */
package ru.belnotra.atlas.android.activities.nine;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class NinePreferenceOther extends PreferenceOther {
    @Override
    protected int getPreferencesResource() {
        return  R.xml.nine_preference_other;
    }
}
