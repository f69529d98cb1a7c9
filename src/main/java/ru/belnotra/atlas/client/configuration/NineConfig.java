/*
 * Settings for one card game, kept in the private preferences file whose name ends in
 * "_preferences_nine". The credit and difficulty options are stored as strings, and each getter
 * parses them with Integer.parseInt after falling back to a resource default when the key is
 * absent.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class NineConfig extends AndroidGameConfig {
	public static final String TAG = "NineConfig";
	private SharedPreferences mPreferences;
	private Resources mRes;
	
	public NineConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_nine", Context.MODE_PRIVATE);
		this.mPreferences = this.getSharedPreferences();
		this.mRes = context.getResources();
	}
	
	/**
	 * Returns the stored credit as an int, for example "100" gives 100; text that is not numeric
	 * throws NumberFormatException.
	 */
	public int getCredit() {
        String string = mPreferences.getString(mRes.getString(R.string.config_key_credit),
        		mRes.getString(R.string.def_value_nine_credit));
        return Integer.parseInt(string);
	}
	
	@Override
	public int getDifficultyLevel() {
		String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_difficulty_level),
        			mRes.getString(R.string.def_value_nine_difficulty_level));
        return Integer.parseInt(valueStr);
	}
	
}
