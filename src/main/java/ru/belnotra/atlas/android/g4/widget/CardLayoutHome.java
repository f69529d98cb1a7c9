/*
 * Adds nothing to CardLayout's layout. Only createFlyLayout is overridden: it creates another
 * CardLayoutHome on the same context and calls copyFrom(this) on it.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;

public class CardLayoutHome extends CardLayout {
	
	public CardLayoutHome(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutHome(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutHome(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutHome(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}
}
