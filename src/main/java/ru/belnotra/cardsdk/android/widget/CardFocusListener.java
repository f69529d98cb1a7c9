/*
 * While an ImageView has focus, a translucent yellow is laid over it, and the filter is cleared
 * when focus leaves.
 */
package ru.belnotra.cardsdk.android.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints a face-up card view while it holds the focus (key navigation).
 */
public class CardFocusListener implements View.OnFocusChangeListener {

	/**
	 * An alpha of 64 out of 255 keeps the card readable under the tint.
	 */
	private static final int FOCUS_TINT = Color.argb(64, 255, 255, 0);

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Focus changes on views that are not images are ignored.
		if (!(view instanceof ImageView)) {
			return;
		}
		if (hasFocus) {
			((ImageView) view).setColorFilter(FOCUS_TINT, PorterDuff.Mode.SRC_ATOP);
		} else {
			((ImageView) view).clearColorFilter();
		}
	}
}
