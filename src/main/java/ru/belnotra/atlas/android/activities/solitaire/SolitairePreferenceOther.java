/*
 * Other-settings page for solitaire. It enables the jedi checkbox only when the solitaire
 * controller has a sensor controller that reports proximity support. On pause it applies the
 * config's sensor flag to the sensor controller, so a change made here takes effect when the page
 * is left.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.PreferenceOther;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.client.controller.SensorController;

public class SolitairePreferenceOther extends PreferenceOther {
	/**
	 * Stays null when the screen controller is not a solitaire one, and onPause then returns
	 * early.
	 */
	private SolitaireActivityController mSac;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (gameScreenController instanceof SolitaireActivityController) {
			mSac = (SolitaireActivityController)gameScreenController;
			PreferenceManager preferenceManager = getPreferenceManager();
			CheckBoxPreference jediCheckBoxPreference = (CheckBoxPreference)preferenceManager.findPreference(getResources().getString(R.string.config_key_jedi));

			SensorController sensorController = mSac.getSensorController();
			if (sensorController != null)
				jediCheckBoxPreference.setEnabled(sensorController.isSupportProximity());
			else
				jediCheckBoxPreference.setEnabled(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mSac == null)
			return;

		SensorController sensorController = mSac.getSensorController();
		if (sensorController != null)
			sensorController.setEnable(((SolitaireConfig)mSac.getGameConfig()).isSensor());
	}

	@Override
	protected int getPreferencesResource() {
		return R.xml.solitaire_preference_other;
	}
}
