/*
 * Stacks cards top-down in one column, advancing by a density-scaled step after each card:
 * stepAltY after a face-up card and stepY after a face-down one. A first pass counts face and back
 * cards to size the stack, shrinking both steps together when the stack would overrun the height.
 * The second pass places the cards. Blank or untagged children are pinned at the top-left and take
 * no step.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

public class CardLayoutColumn extends CardLayout {
	
	private static final String TAG = "CardLayoutColumn";

	public CardLayoutColumn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardLayoutColumn(Context context) {
		super(context);
	}


	@Override
	public CardLayout createFlyLayout() {
		CardLayout cardLayout = new CardLayoutColumn(getContext());
		cardLayout.copyFrom(this);

		// The flying copy wraps its content horizontally and matches its parent's height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		cardLayout.setLayoutParams(lp);

		return cardLayout;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {

		int size = getChildCount();
		if (size == 0) {
			return;
		}

		float y = 0;
		// Both steps are scaled by density and rounded to whole pixels.
		float sy = Math.round(stepY * density);
		float ssy = Math.round(stepAltY * density);

		int faceCount = 0;
		int backCount = 0;

		int cardViewWidth = getChildAt(0).getMeasuredWidth();
		int cardViewHeight = getChildAt(0).getMeasuredHeight();
		int height = getMeasuredHeight();

		for (int i = 0; i < size; ++i) {
			CardView cardView = (CardView) getChildAt(i);
			Card card = (Card) cardView.getTag();
			if (card == null || card.isAttr(Card.FLAG_BLANK)) {
				continue;
			}

			if (card.isAttr(Card.FLAG_FACE)) {
				++faceCount;
			} else {
				++backCount;
			}
		}

		// The last card shows its full height rather than a step, so one step is dropped: a face
		// step if there is one, otherwise a back step, never going below zero.
		faceCount--;
		if (faceCount < 0) {
			faceCount = 0;
			backCount--;
			if (backCount < 0) {
				backCount = 0;
			}
		}

		// shrink both steps when the column does not fit into the height
		float cardsH = faceCount * ssy + backCount * sy;
		// With no steps counted (one card or none), the division would be by zero, so scaling is
		// skipped.
		if (cardsH != 0) {

			// Example: 2 face and 3 back cards with ssy 40 and sy 20 give cardsH = 40 + 60 = 100
			// after the drop; a height of 500 and a card of 450 give factor 0.5, which halves both
			// steps. A factor of 1 or more leaves the steps unchanged.
			float factor = (height - cardViewHeight) / cardsH;
			if (factor < 1) {
				ssy *= factor;
				sy *= factor;
			}
		}

		for (int i = 0; i < size; ++i) {
			CardView cardView = (CardView) getChildAt(i);
			Card card = (Card) cardView.getTag();
			if (card == null || card.isAttr(Card.FLAG_BLANK)) {
				cardView.layout(0, 0, cardViewWidth, cardViewHeight);
				continue;
			}

			cardView.layout(0, (int) y, cardViewWidth, (int) (y + cardViewHeight));

			if (card.isAttr(Card.FLAG_FACE)) {
				y += ssy;
			} else {
				y += sy;
			}
		}
	}
}
