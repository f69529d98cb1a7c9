/*
 * Discard pile for removed cards: it takes a card only when that card alone weighs a king's 13,
 * and it never offers anything for export.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class HomeSmart extends PyramidSmart {

	private static final long serialVersionUID = 6921612625112623375L;

	@Override
	public boolean hasFace(List<Card> cards) {
		return true;
	}

	@Override
	public List<Card> getSubCards(Card card) {
		return null;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card srcCard, Card targetCard) {
		cardsAvailableForImp.clear();
		// srcCard must not be null here. targetCard is ignored, since a king leaves without a
		// partner.
		if (srcCard.getWeight() == Referee.KING_WEIGHT)
			cardsAvailableForImp.add(srcCard);
		return cardsAvailableForImp;
	}

	@Override
	public List<Card> getCardsAvailableForExp() {
		cardsAvailableForExp.clear();
		return cardsAvailableForExp;
	}

	@Override
	public boolean hasSelectableCard(Card card) {
		return true;
	}
}
