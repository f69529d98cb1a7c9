/*
 * Models the face-down stock, which never takes cards dropped on it and reports itself as not
 * face-up. A click on it returns the cards to deal, counted by the game manager's take-card
 * setting.
 */
package ru.belnotra.atlas.android.game.solitaire;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class DeckSmart extends SolitaireSmart {

	private static final long serialVersionUID = -6463932097856722884L;

	@Override
	public List<Card> getSubCards(Card card) {
		return null;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card targetCard) {
		return null;
	}

	@Override
	public List<Card> getResponseToClick(Card card) {
		ArrayList<Card> result;

		if (getCards().isEmpty()) {
			result = null;
		} else {
			int ix = getCards().size() - 1;
			int takeCard = ((SolitaireGameManager)getGameManager()).getTakeCard();

			// Take up to takeCard cards from the top of the deck
			result = new ArrayList<Card>(takeCard);
			// The loop stops when the count is reached or the pile runs out, topmost card first:
			// with two cards and takeCard 3, it adds index 1, then index 0, and stops at ix -1.
			for (int i = 0; ix > -1 && i < takeCard; i++, ix--) {
				Card c = ((List<Card>)getCards()).get(ix);
				result.add(c);
			}
		}

		return result;
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		return false;
	}

}
