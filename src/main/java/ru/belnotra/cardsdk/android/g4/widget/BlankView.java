/*
 * Card view used as a placeholder slot in a CardLayout. CardLayout treats a BlankView at child
 * index 0 as the slot rather than as a card, and skips it when counting and indexing cards.
 * setBlankDrawable resolves an image by name in the design's resources and applies it to any
 * CardView.
 */
package ru.belnotra.cardsdk.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;

public class BlankView extends CardView {
	private static final String TAG = "BlankView";

	public BlankView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BlankView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlankView(Context context) {
		super(context);
	}

	/**
	 * Looks up the drawable named by name in the resources chosen for designDeck, so the name must
	 * exist in that package. An identifier of 0 means no match: it is logged and the view's image
	 * is left unchanged.
	 */
	public static void setBlankDrawable(CardView blankView, String name,
			int cardDensityDpi, int designDeck) {
		if (null == blankView) {
			Log.e(TAG, "setBlankDrawable blankView is null");
			return;
		}
		Context context = blankView.getContext();
		AtlasServicesUtil.CurrentResources cardRes = AtlasServicesUtil.getCurrentResources(
				context, designDeck);
		int imgResId = cardRes.res.getIdentifier(name, "drawable",
				cardRes.packageName);
		if (imgResId != 0)
			setImageToImageView(blankView, imgResId, cardDensityDpi, designDeck);
		else
			Log.e(TAG, "setBlankDrawable. No such resource was found. Res name = " + name);

	}
}
