/*
 * Draws a face-down pile whose cards shift right by stepXDp once every ten cards, so the pile's
 * thickness shows. Fewer than 11 children defer to CardLayout.onLayout, and blank or untagged
 * children sit at the origin. onMeasure raises the minimum width to fit the card plus three
 * shifts.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

public class CardLayoutDeckBack extends CardLayout {

	private static final String TAG = "CardLayoutDeckBack";

	public CardLayoutDeckBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutDeckBack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardLayoutDeckBack(Context context) {
		super(context);
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutDeckBack(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getChildCount() != 0) {
			// Three shifts is the offset reached by cards 30 to 39.
			int d = stepXDp * 3;
			int cardViewWidth = getChildAt(0).getMeasuredWidth();
			setMinimumWidth(cardViewWidth + d);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {
		
		int size = getChildCount();
		if (size < 11) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			
			int x = 0;
			
			View child = getChildAt(0);
			
			int cardViewWidth = child.getMeasuredWidth();
			int cardViewHeight = child.getMeasuredHeight();
			
			for (int i = 0; i < size; ++i) {
				CardView cardView = (CardView) getChildAt(i);
				Card card = (Card) cardView.getTag();
				if (card == null || card.isAttr(Card.FLAG_BLANK)) {
					cardView.layout(0, 0, cardViewWidth, cardViewHeight);
					continue;
				}

				cardView.layout(x, 0, x + cardViewWidth, cardViewHeight);

				// shift by one step for every ten cards
				int dis = (i + 1) / 10 * stepXDp;
				// With stepXDp 4, cards 0–9 sit at 0, cards 10–19 at 4 and cards 20–29 at 8. x
				// only grows, and because blank cards skip this update they do not advance it.
				if (x < dis) {
					x = dis;
				}
			}
		}
	}
}
