/*
 * Handles clicks on player cards much like CardClickListener, whose onClickImp it replaces without
 * calling, but with no selectable-card check. A selection held by a card of the same owner is
 * dropped before the usual select, unselect or move step, so a move is tried against a card of
 * another owner.
 */
package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import java.util.List;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

public class PlayerCardClickListener extends CardClickListener {
	private GameScreenController mGameScreenController;

	/**
	 * Constructor
	 * 
	 * @param gsc
	 *            manager game
	 */
	public PlayerCardClickListener(GameScreenController gsc) {
		super(gsc);
		mGameScreenController = gsc;
	}

	/**
	 * Selects the clicked card or moves the selected cards onto it
	 */
	public void onClickImp(View view) {
		if(!mGameScreenController.isOpenMenu()) {
			Card selCard1 = (Card) view.getTag();
			Card selCard0 = mGameScreenController.getLastSelectCard();
			// a card of the same owner is selected: drop that selection first
			if (selCard0 != null && selCard1 != null && selCard0.getWhose() == selCard1.getWhose()) {
				mGameScreenController.setSelectCard((View) selCard0.getTag(), false);
				mGameScreenController.setLastSelectCard(null);
			}
			if (selCard1 != null) {
				// Read again because the step above may have cleared the selection.
				selCard0 = mGameScreenController.getLastSelectCard();
				if (selCard1.equals(selCard0)) {
					mGameScreenController.setSelectCard(view, false);
					mGameScreenController.setLastSelectCard(null);
				} else if (selCard0 == null) {
					mGameScreenController.setSelectCard(view, true);
				} else {
					List<Card> cards = mGameScreenController.getCardsAvailableForMove(
							selCard0, selCard1);
					// On a failed move the selection is left as it was and only the wrong-move
					// notice is shown.
					if (cards == null || cards.size() == 0) {
						mGameScreenController.showWrongMove();
						return;
					}
					int srcSmart = selCard0.getWhose();
					int targetSmart = selCard1.getWhose();
					mGameScreenController.move(srcSmart, targetSmart, cards, false);
					// The source card's view is taken from its own tag, since the clicked view
					// belongs to the target.
					mGameScreenController.setSelectCard((View) selCard0.getTag(), false);
					mGameScreenController.setLastSelectCard(null);
				}
			}
		}
	}
}
