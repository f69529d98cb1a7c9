/*
 * Supplies freecel_preference_other as the preference XML for the PreferenceOther base screen.
 */
package ru.belnotra.atlas.android.activities.freecell;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;

public class FreecellPreferenceOther extends PreferenceOther {

    @Override
    protected int getPreferencesResource() {
        return R.xml.freecel_preference_other;
    }

} // FreecellPreferenceOther
