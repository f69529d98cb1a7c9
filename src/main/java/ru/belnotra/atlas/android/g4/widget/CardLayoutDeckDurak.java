/*
 * Adjusts two hooks of CardLinearLayout. The step corrections change only when a blank view is
 * present and there are more than two children. The total child width is chosen from the child
 * count alone.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;

public class CardLayoutDeckDurak extends CardLinearLayout {

	private static final String TAG = "CardLayoutDeckDurak";

	public CardLayoutDeckDurak(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutDeckDurak(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutDeckDurak(Context context) {
		super(context);
	}

	@Override
	public CardLayout clone() {
		return null;
	}

	@Override
	protected void correctionStepXs(List<Float> stepXs, int count, boolean isBlankView) {
		if (count > 2) {
			if (isBlankView) {
				// The width is divided as an integer before widening, so a first child 100 wide
				// gives 33, and entries 1 and 2 become +33 and -33.
				float w = getChildAt(0).getMeasuredWidth() / 3;
				stepXs.set(1, w);
				stepXs.set(2, -1 * w);
			} else {
				super.correctionStepXs(stepXs, count, isBlankView);
			}
		} else {
			super.correctionStepXs(stepXs, count, isBlankView);
		}
	}

	/**
	 * The stepXs and count arguments are ignored. With three or more children, where child 1 and
	 * child 0 are each 100 wide, the result is 100 + 33 = 133.
	 */
	@Override
	protected float calculateChildsWidth(List<Float> stepXs, int count) {
		float res = 0;

		switch (getChildCount()) {
			case 0:
				res = 0;
				break;
			case 1:
				res = getChildAt(0).getMeasuredWidth();
				break;
			case 2:
				res = getChildAt(1).getMeasuredWidth();
				break;
			default:
				float w = getChildAt(0).getMeasuredWidth() / 3;
				res = getChildAt(1).getMeasuredWidth() + w;
				break;
		}

		return res;
	}
}
