/*
 * Card layout that draws its children in reverse order, so the first child appears on top.
 * Reversal takes effect only while children drawing order is enabled on the view group.
 * createFlyLayout returns null, so this layout supplies no fly layout.
 */
package ru.belnotra.cardsdk.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CardFlayLayout extends CardLayout {

	public CardFlayLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardFlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardFlayLayout(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		
		return null;
	}
	
	/**
	 * With 3 children, draw step 0 draws child 2 and step 2 draws child 0.
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// draw children in reverse order
		return childCount - 1 -  i;
	}

	@Override
	public void setChildrenDrawingOrderEnabled(boolean enabled) {
		super.setChildrenDrawingOrderEnabled(enabled);
	}
	
}
