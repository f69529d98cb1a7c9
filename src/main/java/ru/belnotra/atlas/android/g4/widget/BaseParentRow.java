/*
 * Caps card width at one seventh of the wrapped ViewGroup's measured width, whatever its child
 * count.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.view.ViewGroup;

import ru.belnotra.cardsdk.android.g4.widget.BaseParent;

public class BaseParentRow implements BaseParent {

	ViewGroup viewGroup;

	public BaseParentRow(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}

	@Override
	public int getMaxWidth() {
		// Integer division means 700 and 704 both give 100.
		return viewGroup.getMeasuredWidth() / 7;
	}
}
