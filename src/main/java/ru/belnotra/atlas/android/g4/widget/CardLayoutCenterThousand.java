/*
 * Stacks every child in a vertical column, each centred horizontally. The step fits the stack into
 * the height but never exceeds one card height. Mode true shrinks the step to a third and starts
 * at the top, while mode false centres the whole stack vertically. An empty layout defers to
 * CardLayout.onLayout.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;

public class CardLayoutCenterThousand extends CardLayout {
	
	private static final String TAG = "CardLayoutCenterThousand";

	public CardLayoutCenterThousand(Context context) {
		super(context);
	}

	public CardLayoutCenterThousand(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
    }

	public CardLayoutCenterThousand(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayoutCenterThousand cardLayout = new CardLayoutCenterThousand(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	/**
	 * True selects compressed, top-aligned stacking and false selects centred stacking; it
	 * defaults to false.
	 */
	private boolean mMode;

	public void setMode(boolean mode) {
		mMode = mode;
		// requestLayout makes the new mode take effect on the next layout pass.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {

		int size = getChildCount();
		if (size == 0) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			float contH = getMeasuredHeight();
			int contW = getMeasuredWidth();
			float y, dY;

			float viewHeight = getChildAt(0).getMeasuredHeight();
			// There are size-1 gaps between size cards: a height of 400 and cards of 100 give a
			// step of 100 for four cards and 50 for seven.
			dY = (contH - viewHeight) / (size - 1);
			dY = Math.min(dY, viewHeight / 1F);
			y = 0;

			if (mMode) {
				dY /= 3;
			} else {
				// Centres the stack: two cards of 100 in a height of 400 give a step capped at 100
				// and y = (400-200)/2 = 100.
				y = (contH - ((size - 1) * dY + viewHeight)) / 2;
			}

			for (int i = 0; i < size; ++i) {
				View child = getChildAt(i);
	
				int cardViewWidth = getChildAt(i).getMeasuredWidth();
				int cardViewHeight = getChildAt(i).getMeasuredHeight();
				
				int x = (contW - cardViewWidth) / 2;

				child.layout(x, (int) y, x + cardViewWidth, (int) y + cardViewHeight);

				y += dY;
			}
		}
	}
}
