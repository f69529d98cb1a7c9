/*
 * Settings for the spider solitaire game, kept in the private preferences file whose name ends in
 * "_preferences_sdider". The constructor stores the difficulty default as a string if the key is
 * absent. Both getters read string values and parse them to ints.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Iterator;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class SpiderConfig extends AndroidGameConfig {
	/**
	 * Maps option keys to default strings; it holds the difficulty key only and is used only for
	 * seeding in the constructor.
	 */
	private HashMap<String, String> defStringList;
	private SharedPreferences preferences;
	private Resources res;
	
	public SpiderConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_sdider",
				Context.MODE_PRIVATE);
		this.defStringList = new HashMap<String, String>();
		this.preferences = this.getSharedPreferences();
		this.res = context.getResources();

		// The seeded default and the getter's fallback use the same resource, so both paths give
		// the same difficulty.
		String def = this.res.getString(R.string.def_value_spider_difficulty_level);
		this.defStringList.put(this.res.getString(R.string.config_key_difficulty_level), def);
		SharedPreferences.Editor editor = this.preferences.edit();
		Iterator<String> it = this.defStringList.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			if (!this.preferences.contains(key))
				editor.putString(key, this.defStringList.get(key));
		}
		editor.commit();
	}
	
	@Override
	public int getAnimationMove() {
        String valueStr = this.preferences.getString(
        			this.res.getString(R.string.config_key_anim_move),
        			this.res.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }
	
	/**
	 * For example, a stored "4" returns 4; text that is not numeric throws NumberFormatException.
	 */
	@Override
	public int getDifficultyLevel() {
        String valueStr = this.preferences.getString(
        			this.res.getString(R.string.config_key_difficulty_level),
        			this.res.getString(R.string.def_value_spider_difficulty_level));
        return Integer.parseInt(valueStr);
	}
	
}
