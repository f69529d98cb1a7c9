/*
 * Settings for one solitaire variant, kept in the private preferences file whose name ends in
 * "_preferences_freecell"; only the animation-move option is overridden, read as text and parsed
 * to an int.
 */
package ru.belnotra.atlas.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ru.belnotra.atlas.android.AndroidGameConfig;
import ru.belnotra.atlas.android.R;

public class FreeCellConfig extends AndroidGameConfig {
	private SharedPreferences preferences;
	private Resources res;
	
	public FreeCellConfig(Context context) {
		super(context, context.getPackageName() + "_preferences_freecell", Context.MODE_PRIVATE);
		this.preferences = this.getSharedPreferences();
		this.res = context.getResources();
	}
	
	/**
	 * Falls back to the shared solitaire animation default when the key is absent; stored text
	 * that is not numeric throws NumberFormatException.
	 */
	@Override
	public int getAnimationMove() {
        String valueStr = preferences.getString(
        			this.res.getString(R.string.config_key_anim_move),
        			this.res.getString(R.string.def_value_solitaire_anim_move));
        return Integer.parseInt(valueStr);
    }
	
}
