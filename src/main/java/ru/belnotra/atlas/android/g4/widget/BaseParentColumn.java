/*
 * Caps card width at an equal share of the wrapped ViewGroup's measured width for each child.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.view.ViewGroup;

import ru.belnotra.cardsdk.android.g4.widget.BaseParent;

public class BaseParentColumn implements BaseParent {

	ViewGroup viewGroup;

	public BaseParentColumn(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	@Override
	public int getMaxWidth() {
		int count = viewGroup.getChildCount();
		// No children gives 0, which avoids dividing by zero; a width of 700 over 5 children gives
		// 140.
		return count == 0 ? 0 : viewGroup.getMeasuredWidth() / count;
	}
}
