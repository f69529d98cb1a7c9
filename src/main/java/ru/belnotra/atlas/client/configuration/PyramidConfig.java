/*
 * Settings for the pyramid solitaire game, kept in the private preferences file whose name ends in
 * "_preferences_pyramid". The constructor writes the resource default for the timed option only if
 * that key is absent. The getters read the animation, scoring, timing and sensor options, falling
 * back to resource defaults. Numeric options are stored as text and parsed to ints.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Iterator;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class PyramidConfig extends AndroidGameConfig {
	/**
	 * Values that getScoring can be compared against: 0 means no scoring and 1 means standard
	 * scoring.
	 */
	public static final int SCORING_NO = 0;
	public static final int SCORING_STANDART = 1;
	
	private HashMap<String, Boolean> mDefBoolList;
	private SharedPreferences mPreferences;
	private Resources mRes;
	
	public PyramidConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_pyramid",
				Context.MODE_PRIVATE);
		this.mDefBoolList = new HashMap<String, Boolean>();
		this.mPreferences = this.getSharedPreferences();
		this.mRes = context.getResources();

		// Only the timed option is seeded, so the sensor and scoring keys may stay missing from
		// the file and are served from resource defaults.
		mDefBoolList.put(this.mRes
				.getString(R.string.config_key_solitaire_timed),
				this.mRes.getBoolean(R.bool.def_value_solitaire_timed));
		SharedPreferences.Editor editor = mPreferences.edit();
		Iterator<String> it = mDefBoolList.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			// The contains check keeps any value already saved, so a player's choice is not reset
			// each time a config is built.
			if (!mPreferences.contains(key))
				editor.putBoolean(key, mDefBoolList.get(key).booleanValue());
		}
		editor.commit();
	}
	
	@Override
	public int getAnimationMove() {
        String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_anim_move),
        			mRes.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }
	
	/**
	 * Parses the stored scoring string; for example "1" returns 1, which equals SCORING_STANDART.
	 */
	public int getScoring() {
		String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_pyramid_scoring),
        			mRes.getString(R.string.def_value_pyramid_scoring));
        return Integer.parseInt(valueStr);
	}
	
	public boolean isCountTime() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_solitaire_timed),
        		mRes.getBoolean(R.bool.def_value_solitaire_timed));
    }
	
	/**
	 * Reads the key named config_key_jedi, which the constructor does not seed, so the resource
	 * default applies until the player sets it.
	 */
	public boolean isSensor() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_jedi),
        		mRes.getBoolean(R.bool.def_value_solitaire_jedi));
	}
	
}
