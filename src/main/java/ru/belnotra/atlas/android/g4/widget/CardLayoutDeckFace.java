/*
 * Draws a face-up pile in which the last takeCard cards fan out by stepXAltDp each, while earlier
 * cards shift by stepXDp once every ten cards. Blank or untagged children sit at the origin.
 * onMeasure raises the minimum width to fit the card plus two fan steps and three pile shifts.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

public class CardLayoutDeckFace extends CardLayout {

	/**
	 * Holds the number of trailing cards to fan; every constructor sets it to 1 and
	 * createFlyLayout copies it.
	 */
	public int takeCard;
	
	public CardLayoutDeckFace(Context context) {
		super(context);
		takeCard = 1;
	}

	public CardLayoutDeckFace(Context context, AttributeSet attrs) {
		super(context, attrs);
		takeCard = 1;
	}

	public CardLayoutDeckFace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		takeCard = 1;
	}

	@Override
	public CardLayout createFlyLayout() {
		CardLayoutDeckFace cardLayout = new CardLayoutDeckFace(getContext());
		cardLayout.copyFrom(this);
		cardLayout.takeCard = takeCard;
		return cardLayout;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (getChildCount() != 0) {
			final int d = stepXAltDp * 2 + stepXDp * 3;
			final int cardViewWidth = getChildAt(0).getMeasuredWidth();
			setMinimumWidth(cardViewWidth + d);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
							int right, int bottom) {
		
		int size = getChildCount();
		if (size == 0) {
			return;
		}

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

			// the last takeCard cards are fanned out, the rest shift once per ten cards
			if (i > size - takeCard - 1) {
				// Example: with 25 cards and takeCard 3, the test picks i = 22 to 24. Card 22 sits
				// at the pile offset 2*stepXDp, and cards 23 and 24 sit one and two fan steps
				// beyond it, matching the two fan steps reserved in onMeasure.
				x += stepXAltDp;
			} else {
				int dis = (i + 1) / 10 * stepXDp;
				if (x < dis) {
					x = dis;
				}
			}
		}
	}
}
