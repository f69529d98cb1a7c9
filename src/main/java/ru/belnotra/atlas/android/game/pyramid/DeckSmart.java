/*
 * Face-down stock: nothing can be placed on it or picked from it. A click answers with its top
 * card, or null when it is empty.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class DeckSmart extends PyramidSmart {

	private static final long serialVersionUID = -6463932097856722884L;

	@Override
	public List<Card> getSubCards(Card card) {
		return null;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card traget) {
		return null;
	}

	@Override
	public List<Card> getResponseToClick(Card card) {
		List<Card> respCards = null;
		if (getCards().isEmpty())
			return null;
		else {
			// downTo caps how many cards are returned. With 1 and a stock of 24 cards, the loop
			// reads only index 23, the last element, which is the top.
			final int downTo = 1;
			int index = getCards().size() - 1;
			respCards = new ArrayList<Card>(downTo);
			for (int i = 0; index > -1 && i < downTo; index--, i++) {
				Card respCard = ((List<Card>) getCards()).get(index);
				respCards.add(respCard);
			}
		}
		return respCards;
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		return false;
	}


	@Override
	public boolean hasSelectableCard(Card card) {
		return false;
	}

}
