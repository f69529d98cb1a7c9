/*
 * Supplies resource-backed customization values: the background order array, the card slap sound
 * and its delay.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.res.Resources;

import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public abstract class AndroidGameCustom extends GameCustom {
	public Resources res;
	
	public AndroidGameCustom(Context context, Customization customization) {
		super(customization);
		// Resources are taken from the context passed in.
		res = context.getResources();
	}
	
	@Override
	public String[] getContentBgGameOrder() {
		return res.getStringArray(R.array.content_bg_game_order);
	}

	@Override
	public int getSoundSlapCards() {
		return R.raw.slap_cards;
	}
	
	@Override
	public int getDelaySoundSlapCards() {
		// Fixed value, not read from resources.
		return 750;
	}
	
}
