package ru.belnotra.cardsdk.android.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

/**
 * A double click sends a card straight to a target the controller finds, without any prior
 * selection.
 */
public final class CardDoubleClickListener implements LockedOnAction {

	private GameScreenController mGsc;
	private ViewGroup mainView;

	/**
	 * Constructor
	 * 
	 * @param gsc
	 *            manager game
	 */
	public CardDoubleClickListener(GameScreenController gsc) {
		mGsc = gsc;
		mainView = gsc.getGameMainView();
	}

	/**
	 * lock touch screen
	 */
	private boolean lockTouch = false;

	@Override
	public void setLockTouch(boolean lock) {
		lockTouch = lock;
	}

	/**
	 * A method that is called when a card double-clicked.
	 * 
	 * @param view
	 *            view the selected card
	 */
	public boolean onDoubleClick(View view) {
		boolean result = false;
		// Returns false whenever nothing moved, including while touch is locked or no UI move is
		// allowed.
		if(mGsc.getGameManager().hasOnUiMove() && !lockTouch) {
			if (mGsc.isOpenMenu()) {
				return result;
			}
			Card card0 = (Card) view.getTag();
			if (card0 == null) {
				return result;
			}
			// the controller sets the target owner when a move is found
			Card card1 = new Card();
			// 0 is the no-target value checked below, so returned cards without a target owner are
			// still rejected.
			card1.setWhose(0);
			List<Card> cards = mGsc.getCardsAvailableForMove(card0, card1);
			int targetSmart = card1.getWhose();
			if (cards == null || cards.size() == 0 || targetSmart == 0) {
				mGsc.showWrongMove();
				return result;
			}
			mainView.requestLayout();
			int srcSmart = card0.getWhose();
			mGsc.move(srcSmart, targetSmart, cards, false);
			result = true;
		}
		return result;
	}
}
