/*
 * Fills the Pyramid settings header list by loading the Pyramid headers XML into the list the
 * activity supplies.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.preference.PreferenceActivity;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceWithHeaders;

public class PyramidPreferenceWithHeaders extends PreferenceWithHeaders {

  @Override
  public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    loadHeadersFromResource(R.xml.pyramid_preference_headers, target);
  }

}
