/*
 * Spreads cards left to right across the width, overlapping them when they do not fit and centring
 * them when they do. Fewer than three children defer to CardLayout.onLayout. Blank or untagged
 * children sit at the origin without advancing x. supportPhantoms returns true.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

public class CardLayoutRowPyramid extends CardLayout {

	private static final String TAG = "CardLayoutRowPyramid";

	public CardLayoutRowPyramid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutRowPyramid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutRowPyramid(Context context) {
		super(context);
	}

	@Override
	public boolean supportPhantoms() {
		return true;
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutRowPyramid(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {
		
		int size = getChildCount();
		if (size < 3) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			float x, dX;
			
			float contW = getMeasuredWidth();
			
			int cardViewWidth = getChildAt(0).getMeasuredWidth();
			int cardViewHeight = getChildAt(0).getMeasuredHeight();

			float viewWidth = cardViewWidth;
			// Using size-2 gaps lets size-1 cards span the full width: a width of 600, cards of
			// 100 and twelve children give 500/10 = 50.
			dX = (contW - viewWidth) / (size - 2);

			x = 0;

			// when the cards do not overlap, center the row
			if (dX > viewWidth) {
				dX = viewWidth;
				// Six children give 500/4 = 125, capped at 100, so x = (600-500)/2 = 50 and the
				// five cards end at 550.
				x = (contW - ((size - 2) * dX + viewWidth)) / 2;
			}

			for (int i = 0; i < size; ++i) {
				CardView cardView = (CardView) getChildAt(i);
				Card card = (Card) cardView.getTag();
				if (card == null || card.isAttr(Card.FLAG_BLANK)) {
					cardView.layout(0, 0, cardViewWidth, cardViewHeight);
					continue;
				}

				cardView.layout((int) x, 0, (int) (x + cardViewWidth), cardViewHeight);

				x += dX;
			}
		}
	}
}
