/*
 * Models the face-up waste pile, from which only the top card can leave, both through the export
 * list and when picked by the player. Both methods fill the cardsAvailableForExp buffer shared
 * from SolitaireSmart, so a list returned earlier is overwritten by the next call.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.util.Log;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class DeckFaceSmart extends SolitaireSmart {

	private static final long serialVersionUID = -8637429158102562830L;
	private static final String TAG = "DeckFaceSmart";

	@Override
	public List<Card> getCardsAvailableForExp() {
		cardsAvailableForExp.clear();
		// getLastCard yields the blank card when the pile is empty, so this list always holds
		// exactly one entry.
		cardsAvailableForExp.add(getLastCard());
		return cardsAvailableForExp;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card targetCard) {
		return null;
	}

	@Override
	public List<Card> getSubCards(Card card) {
		List<Card> cards = null;

		if (card != null && card.isAttr(Card.FLAG_FACE)) {
			List<Card> listCard = (List<Card>)getCards();
			int ix = listCard.indexOf(card);
			if (ix < 0) {
				Log.e(TAG, "error getSubCards card no found " + card);
			} else if (card.equals(listCard.get(listCard.size() - 1))) {
				cardsAvailableForExp.clear();
				cardsAvailableForExp.addAll(listCard.subList(ix, getCards().size()));
				cards = cardsAvailableForExp;
			}
		}

		return cards;
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		return true;
	}

}
