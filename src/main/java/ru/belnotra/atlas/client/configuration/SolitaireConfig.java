/*
 * Settings for the solitaire game, kept in the private preferences file whose name ends in
 * "_preferences_solitaire". The constructor seeds the save-score and timed boolean options with
 * resource defaults, but only where the keys are missing, and then commits. The getters read the
 * animation, draw count, scoring and flag options, falling back to the same resource defaults.
 * String-typed numeric options are parsed with Integer.parseInt.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Iterator;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class SolitaireConfig extends AndroidGameConfig {
	/**
	 * Values that getScoring can be compared against: 0 means none, 1 means standard and 2 means
	 * Vegas.
	 */
	public static final int SCORING_NO = 0;
	public static final int SCORING_STANDART = 1;
	public static final int SCORING_VEGAS = 2;
	
	private HashMap<String, Boolean> mDefBoolList;
	private SharedPreferences mPreferences;
	private Resources mRes;

	public SolitaireConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_solitaire",
				Context.MODE_PRIVATE);
		this.mDefBoolList = new HashMap<String, Boolean>();
		this.mPreferences = this.getSharedPreferences();
		this.mRes = context.getResources();

		// Two keys are seeded here; the draw, scoring and sensor options are left to the getters'
		// fallbacks.
		mDefBoolList.put(this.mRes.getString(R.string.config_key_savescore),
				this.mRes.getBoolean(R.bool.def_value_solitaire_savescore));
		mDefBoolList.put(this.mRes
				.getString(R.string.config_key_solitaire_timed),
				this.mRes.getBoolean(R.bool.def_value_solitaire_timed));
		SharedPreferences.Editor editor = mPreferences.edit();
		Iterator<String> it = mDefBoolList.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			// A key that is already stored is left alone, so repeated construction keeps the
			// player's settings.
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
	 * Returns the stored draw option as an int, for example "3" gives 3; text that is not numeric
	 * throws NumberFormatException.
	 */
	public int getTakeCard() {
		String string = this.mPreferences.getString(mRes
					.getString(R.string.config_key_draw), this.mRes
					.getString(R.string.def_value_solitaire_draw));
		return Integer.parseInt(string);
	}
	
	/**
	 * The result is meant to match SCORING_NO, SCORING_STANDART or SCORING_VEGAS; for example, a
	 * stored "2" means Vegas.
	 */
	public int getScoring() {
		return Integer.parseInt(this.mPreferences.getString(this.mRes
				.getString(R.string.config_key_scoring), this.mRes
				.getString(R.string.def_value_solitaire_scoring)));
	}
	
	/**
	 * After construction this key is present, so the resource default here only covers a key
	 * removed later.
	 */
	public boolean isScoreSaved() {
		return this.mPreferences.getBoolean(this.mRes
				.getString(R.string.config_key_savescore), this.mRes
				.getBoolean(R.bool.def_value_solitaire_savescore));
	}

	
	public boolean isCountTime() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_solitaire_timed),
        		mRes.getBoolean(R.bool.def_value_solitaire_timed));
    }
	
	public boolean isSensor() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_jedi),
        		mRes.getBoolean(R.bool.def_value_solitaire_jedi));
	}
}
