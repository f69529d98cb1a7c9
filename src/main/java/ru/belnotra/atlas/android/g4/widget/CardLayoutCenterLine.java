/*
 * Lays cards in one row around a split point three sevenths across the free width. Cards below
 * TYPE_TEN fan leftward from just left of the split, and the others fan rightward from it. Child 0
 * supplies the card size and is not placed by either loop. blankView, if present, takes the slot
 * just left of the split.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.game.Card;

public class CardLayoutCenterLine extends CardLayout {

	public CardLayoutCenterLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutCenterLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutCenterLine(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		// The flying copy is a CardLayoutColumn, not this class, and gets its settings through
		// copyFrom.
		CardLayout cardLayout = new CardLayoutColumn(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {

		int size = getChildCount();
		if (size == 0) {
			return;
		}

		int contW = getMeasuredWidth();
		contW -= getPaddingLeft() + getPaddingRight();

		float xLeft;
		float xRight;
		float viewWidth = getChildAt(0).getMeasuredWidth();
		int viewHeight = getChildAt(0).getMeasuredHeight();

		// With contW 700 and card width 100, (700-200)/7*3+100 is about 314.3, so xLeft starts at
		// about 214.3.
		xRight = (contW - 2 * viewWidth) / 7 * 3 + viewWidth;

		xLeft = xRight;
		xLeft -= viewWidth;

		if (blankView != null) {
			blankView.layout((int) xLeft, 0, (int) (xLeft + viewWidth), viewHeight);
		}

		// cards with type below 10 go to the left of the center, the rest to the right
		float dI;
		// The room left of the split is spread over three steps and capped at one card width; 700
		// and 100 give about 71.4.
		dI = Math.min((xRight - viewWidth) / 3, viewWidth);
		// Walking backwards puts the last-added low card next to the split and earlier ones
		// further left; untagged children are not placed here.
		for (int i = size - 1; i > 0; --i) {
			View child = getChildAt(i);
			Card card = (Card) child.getTag();
			if (card == null || card.getType() >= Card.TYPE_TEN) {
				continue;
			}

			int cardViewWidth = getChildAt(i).getMeasuredWidth();
			int cardViewHeight = getChildAt(i).getMeasuredHeight();
			
			child.layout((int) xLeft, 0, (int) (xLeft + cardViewWidth), cardViewHeight);
			xLeft -= dI;
		}

		xLeft = xRight;

		// The room beyond the first right-hand card is spread over four steps, again capped at one
		// card width.
		dI = Math.min((contW - xRight - viewWidth) / 4, viewWidth);
		for (int i = 1; i < size; ++i) {
			View child = getChildAt(i);
			Card card = (Card) child.getTag();
			if (card == null || card.getType() <= Card.TYPE_NINE) {
				continue;
			}

			int cardViewWidth = getChildAt(i).getMeasuredWidth();
			int cardViewHeight = getChildAt(i).getMeasuredHeight();
			
			child.layout((int) xLeft, 0, (int) (xLeft + cardViewWidth), cardViewHeight);
			xLeft += dI;
		}
	}
}
