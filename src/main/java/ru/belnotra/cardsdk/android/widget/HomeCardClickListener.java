package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

public class HomeCardClickListener extends PlayerCardClickListener {

	private GameScreenController mGameScreenController;
	/**
	 * Constructor
	 * 
	 * @param gsc
	 *            manager game
	 */
	public HomeCardClickListener(GameScreenController gsc) {
		super(gsc);
		mGameScreenController = gsc;
	}

	/**
	 * Handles the click only while a card is selected
	 */
	public void onClickImp(View view) {
		if(!mGameScreenController.isOpenMenu()) {
			Card card = mGameScreenController.getLastSelectCard();
			if(card != null) {
				super.onClickImp(view);
			}
		}
	}
}
