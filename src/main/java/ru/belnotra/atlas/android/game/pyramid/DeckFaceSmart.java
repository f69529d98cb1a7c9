/*
 * Face-up waste pile of the pyramid game. Only its top card is offered for export. It accepts a
 * pairing only with a card from a row whose weight adds up to a king's. A face-up card is returned
 * as its own single-card move group.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class DeckFaceSmart extends PyramidSmart {

	private static final long serialVersionUID = -8637429158102562830L;

	@Override
	public List<Card> getCardsAvailableForImp(Card srcCard, Card targetCard) {
		cardsAvailableForImp.clear();
		// A whose value of 0 marks a card held by no smart, so it cannot pair. Otherwise the owner
		// is looked up to require a row. Example: 4 + 9 = 13 pairs, and the result lists the
		// target first, then the source.
		if (srcCard != null && srcCard.getWhose() != 0) {
			Smart srcSmart = getGameManager().getSmartsMap().get(srcCard.getWhose());
			if (srcSmart.getName() == Smart.SMART_NAME_ROW &&
					srcCard.getWeight() + targetCard.getWeight() == Referee.KING_WEIGHT) {
				cardsAvailableForImp.add(targetCard);
				cardsAvailableForImp.add(srcCard);
			}
		}
		return cardsAvailableForImp;
	}

	@Override
	public List<Card> getSubCards(Card card) {
		// attribute 2: face-up card
		if (card != null && card.isAttr(Card.FLAG_FACE)) {
			cardsAvailableForExp.clear();
			cardsAvailableForExp.add(card);
			return cardsAvailableForExp;
		}
		return null;
	}

	@Override
	public boolean hasSelectableCard(Card card) {
		return getCardsSize() > 0;
	}

	@Override
	public List<Card> getCardsAvailableForExp() {
		cardsAvailableForExp.clear();
		// On an empty pile getLastCard yields the blank card, so the list still holds one entry.
		cardsAvailableForExp.add(getLastCard());
		return cardsAvailableForExp;
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		return true;
	}
}
