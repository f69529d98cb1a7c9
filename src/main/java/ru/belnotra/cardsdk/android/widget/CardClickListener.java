/*
 * Turns a click on a selectable card into a selection or a move through the game controller. The
 * card comes from the view's tag: clicking the selected card unselects it, a first click selects,
 * and a click on another card asks the controller which cards may move there and moves them.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import java.util.List;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

public class CardClickListener extends LockedOnClickListener {
	private GameScreenController mGsc;

	/**
	 * Constructor
	 * 
	 * @param gsc
	 *            manager game
	 */
	public CardClickListener(GameScreenController gsc) {
		super(gsc);
		mGsc = gsc;
	}

	/**
	 * Selects the clicked card or moves the selected cards onto it
	 */
	public void onClickImp(View view) {
		if (mGsc.isOpenMenu()) {
			return;
		}
		Card selCard1 = (Card) view.getTag();
		if (selCard1 == null) {
			return;
		}
		if (mGsc.hasSelectableCard(selCard1)) {
			Card selCard0 = mGsc.getLastSelectCard();
			if (selCard1.equals(selCard0)) {
				mGsc.setSelectCard(view, false);
				mGsc.setLastSelectCard(null);
			} else if (selCard0 == null) {

				mGsc.setSelectCard(view, true);
			} else {

				List<Card> cards = mGsc.getCardsAvailableForMove(
						selCard0, selCard1);

				// With no legal move the clicked card is marked selected and a wrong-move notice
				// is shown.
				if (cards == null || cards.size() == 0) {
					mGsc.setSelectCard(view, true);
					mGsc.showWrongMove();
					return;
				}
				int srcSmartId = selCard0.getWhose();
				int targetSmartId = selCard1.getWhose();
				mGsc.move(srcSmartId, targetSmartId, cards, false);
				mGsc.setSelectCard((View) selCard0.getTag(), false);
				mGsc.setLastSelectCard(null);
			}
		}

	}
}
