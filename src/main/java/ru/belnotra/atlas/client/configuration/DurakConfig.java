/*
 * Holds the settings for one card game in a private SharedPreferences file named after the package
 * plus "_preferences_durak". The constructor first writes resource defaults for four boolean
 * options that are missing from the file. It then has PreferenceManager store the defaults
 * declared in the game-options XML, so code that reads the file directly finds every value
 * present. Each getter reads a key named by a string resource and falls back to a resource
 * default. Numeric options are stored as strings and parsed with Integer.parseInt, which throws
 * NumberFormatException on text that is not a number.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class DurakConfig extends AndroidGameConfig {
	public static final String TAG = "DurakConfig";
	/**
	 * Maps each boolean option key to its resource default; it is only used inside the constructor
	 * to seed the file.
	 */
	private HashMap<String, Boolean> mDefBoolList;
	private SharedPreferences mPreferences;
	private Resources mRes;
	
	public DurakConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_durak",
				Context.MODE_PRIVATE);
		this.mDefBoolList = new HashMap<String, Boolean>();
		// The superclass opens the file named in the super call, so this reference is set only
		// after that call.
		this.mPreferences = this.getSharedPreferences();
		this.mRes = context.getResources();
		
		mDefBoolList.put(this.mRes.getString(R.string.config_key_durak_translated),
				this.mRes.getBoolean(R.bool.def_value_durak_translated));
		mDefBoolList.put(this.mRes.getString(R.string.config_key_durak_learn),
				this.mRes.getBoolean(R.bool.def_value_durak_learn));
		
		mDefBoolList.put(this.mRes.getString(R.string.config_key_durak_first_5_cards),
				this.mRes.getBoolean(R.bool.def_value_durak_first_5_cards));
		mDefBoolList.put(this.mRes.getString(R.string.config_key_durak_single_move),
				this.mRes.getBoolean(R.bool.def_value_durak_single_move));
		
		SharedPreferences.Editor editor = mPreferences.edit();
		Iterator<String> it = mDefBoolList.keySet().iterator();
		String key;
		while (it.hasNext()) {
			key = it.next();
			// Keys already present are skipped, so seeding never overwrites a value the player has
			// chosen.
			if (!mPreferences.contains(key))
				editor.putBoolean(key, mDefBoolList.get(key).booleanValue());
		}
		// commit writes synchronously, so the seeded values are on disk before setDefaultValues
		// runs and before the constructor returns.
		editor.commit();
		// The game log reads the list options from the file too, so their defaults are stored as well.
		PreferenceManager.setDefaultValues(context, context.getPackageName() + "_preferences_durak",
				Context.MODE_PRIVATE, R.xml.durak_preference_game_options, true);
	}
	
	@Override
	public int getDifficultyLevel() {
		// The value comes from a list-style option stored as text; for example, a stored "2"
		// returns 2.
		String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_difficulty_level),
        			mRes.getString(R.string.def_value_thousand_difficulty_level));
        return Integer.parseInt(valueStr);
	}
	
	@Override
	public int getPlayersSize() {
    	String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_player_size),
        			mRes.getString(R.string.def_value_durak_player_size));
        return Integer.parseInt(valueStr);
	}
	
	@Override
	public int getOrderSortedCards() {
    	String string = mPreferences.getString(mRes.getString(R.string.config_key_sorted_cards),
    			mRes.getString(R.string.def_value_durak_sorted_cards));
    	return Integer.parseInt(string);
    }
	/**
	 * After the constructor has run this key is always in the file, so the resource default only
	 * applies if the key is removed later.
	 */
	public boolean isTranslated() {
    	return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_translated),
    			mRes.getBoolean(R.bool.def_value_durak_translated));
    }
	
    public boolean isDurakLearn() {
    	return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_learn),
    			mRes.getBoolean(R.bool.def_value_durak_learn));
    }
    
    public boolean isFirst5Cards() {
    	return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_first_5_cards),
    			mRes.getBoolean(R.bool.def_value_durak_first_5_cards));
    }
    
    public boolean isSingleMove() {
    	return mPreferences.getBoolean(mRes.getString(R.string.config_key_durak_single_move),
    			mRes.getBoolean(R.bool.def_value_durak_single_move));
    }
}
