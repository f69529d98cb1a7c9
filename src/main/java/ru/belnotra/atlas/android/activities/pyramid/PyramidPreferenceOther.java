/*
 * Extends the shared "other" preference screen for Pyramid. In onCreate, a
 * PyramidActivityController is kept and the jedi checkbox is enabled only when that controller has
 * a sensor controller that supports proximity. In onPause, the sensor flag in the Pyramid config
 * is pushed back to the sensor controller. This keeps the sensor's on/off state in step with the
 * config each time the screen is left.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.client.controller.SensorController;

public class PyramidPreferenceOther extends PreferenceOther {

  /**
   * Set only when onCreate received a Pyramid controller; otherwise it stays null and onPause
   * skips the sensor update.
   */
  private PyramidActivityController mPac;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (gameScreenController instanceof PyramidActivityController) {
      mPac = (PyramidActivityController) gameScreenController;

      PreferenceManager pm = getPreferenceManager();

      CheckBoxPreference jedi = (CheckBoxPreference) pm.findPreference(
          getResources().getString(R.string.config_key_jedi));

      SensorController sensorController = mPac.getSensorController();
      // Without a sensor controller the option is disabled rather than hidden.
      if (sensorController != null) {
        jedi.setEnabled(sensorController.isSupportProximity());
      } else {
        jedi.setEnabled(false);
      }
    }
  }

  @Override
  protected int getPreferencesResource() {
    return R.xml.pyramid_preference_other;
  }


  @Override
  public void onPause() {
    super.onPause();
    // The null guard covers both a non-Pyramid controller and a controller with no sensor.
    SensorController sensorController = mPac != null ? mPac.getSensorController() : null;


    if (sensorController != null) {
      sensorController.setEnable(((PyramidConfig) mPac.getGameConfig()).isSensor());
    }
  }
}
