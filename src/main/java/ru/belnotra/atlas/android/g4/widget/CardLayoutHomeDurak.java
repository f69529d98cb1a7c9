/*
 * Lays children in a left-aligned row with an even step: children 1 onward in order, then child 0
 * after the last of them. The step fits the width and is capped at one card width. When a
 * container is linked, the step is also capped at that container's last step. The step is stored
 * in stepX so that such a link can read it. Adding a child hides blankView, and the flying copy is
 * a plain CardLayoutHome.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;

public class CardLayoutHomeDurak extends CardLayout {

	/**
	 * Another layout whose stored stepX, taken from its own last layout, caps this layout's step;
	 * null means no cap.
	 */
	private CardLayoutHomeDurak relativeContainer;
	
	public CardLayoutHomeDurak(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutHomeDurak(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutHomeDurak(Context context) {
		super(context);
	}

	public void setRelativeContainer(CardLayoutHomeDurak relativeContainer) {
		this.relativeContainer = relativeContainer;
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutHome(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}
	
	@Override
	public void addView(View child) {
		super.addView(child);

		if (blankView != null) {
			blankView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {

		int size = getChildCount();
		if (size == 0) {
			return;
		}

		int contW = getMeasuredWidth();
		int cardViewHeight;

		View view;

		view = getChildAt(0);
		float viewWidth = view.getMeasuredWidth();
		// The divisor equals size, since an empty layout has already returned. A width of 500,
		// cards of 100 and five children give 400/5 = 80, so children 1–4 land at 0, 80, 160 and
		// 240, and child 0 lands at 320.
		float stepX = (contW - viewWidth) / ((float) (size < 1 ? 1 : size + 1) - 1);
		float x = 0;

		if (stepX > viewWidth) {
			stepX = viewWidth;
		}

		// do not spread wider than the linked container
		if (relativeContainer != null && relativeContainer.stepX > 0 && relativeContainer.stepX < stepX) {
			stepX = relativeContainer.stepX;
		}

		// The step is truncated to int, so 80.6 is stored as 80.
		this.stepX = (int) stepX;

		for (int i = 1; i < size; ++i) {
			view = getChildAt(i);
			int cardViewWidth = getChildAt(i).getMeasuredWidth();
			cardViewHeight = getChildAt(i).getMeasuredHeight();

			view.layout((int) x, 0, (int) (x + cardViewWidth), cardViewHeight);

			x += stepX;
		}

		// the first child is placed after the last card
		view = getChildAt(0);
		cardViewHeight = view.getMeasuredHeight();
		view.layout((int) x, 0, (int) (x + viewWidth), cardViewHeight);
	}
}
