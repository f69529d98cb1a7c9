/*
 * Settings for the Thousand card game, kept in the private preferences file whose name ends in
 * "_preferences_thousand". Some superclass options are fixed here: the player count and the hidden
 * screen menu. The sound, paging, animation and difficulty options are read from the file with
 * Thousand-specific resource defaults. Numeric options are stored as text and parsed to ints.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class ThousandConfig extends AndroidGameConfig {
    public static final String TAG = "ThousandConfig";
    private SharedPreferences mPreferences;
    private Resources mRes;
    
    public ThousandConfig(Context context) {
        super(context, context.getPackageName() + "_preferences_thousand", Context.MODE_PRIVATE);
        this.mPreferences = this.getSharedPreferences();
        this.mRes = context.getResources();
    }
    
    /**
     * Always returns 3 without reading the preferences, so no stored player-size value has any
     * effect for this game.
     */
    @Override
    public int getPlayersSize() {
    	return 3;
    }
    
    public boolean isSortingScoresheet() {
    	return mPreferences.getBoolean(mRes.getString(R.string.config_key_thousand_scoresheet_sorting),
    			mRes.getBoolean(R.bool.def_value_scoresheet_sorting));
    }
    
    public boolean isDialogTrickFinish() {
    	return mPreferences.getBoolean(mRes.getString(R.string.config_key_dialog_trick_finish),
    			mRes.getBoolean(R.bool.def_value_dialog_trick_finish));
    }
    
    /**
     * Fixed at false regardless of any stored value.
     */
    @Override
    public boolean isHiddenScreenMenu() {
        return false;
    }
    
    /**
     * Uses the Thousand-specific sound default when the key is absent, instead of whatever default
     * the superclass provides.
     */
    @Override
    public boolean isSound() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_sound),
                                      mRes.getBoolean(R.bool.def_value_thousand_sound));
    }
    
    /**
     * Reads the scrolled-pager key; its default comes from the def_value_scrolled_pager resource.
     */
    @Override
    public boolean isPagingGameScreen() {
        return mPreferences.getBoolean(mRes.getString(R.string.config_key_scrolled_pager),
                                      mRes.getBoolean(R.bool.def_value_scrolled_pager));
    }
    
    /**
     * Parses the stored animation text; for example "300" gives 300, and non-numeric text throws
     * NumberFormatException.
     */
    @Override
    public int getAnimationMove() {
        String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_anim_move),
        			mRes.getString(R.string.def_value_thousand_anim_move));
        return Integer.parseInt(valueStr);
    }
    
    @Override
    public int getDifficultyLevel() {
        String valueStr = mPreferences.getString(
        			mRes.getString(R.string.config_key_difficulty_level),
        			mRes.getString(R.string.def_value_thousand_difficulty_level));
        return Integer.parseInt(valueStr);
    }
}
