/*
 * Deck pile that offers no import candidates or sub-cards, since both return null, and that sorts
 * with Smart.CardComparator.
 */
package ru.belnotra.atlas.android.game.durak;

import java.util.Comparator;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class DeckSmart extends DurakSmart {

	private static final long serialVersionUID = 998080027956512696L;
	
	public static final String TAG = "DeckSmart";

	@Override
	public List<Card> getCardsAvailableForImp(Card move, Card targetCard) {
		return null;
	}

	@Override
	public List<Card> getSubCards(Card expCard) {
		return null;
	}

	@Override
	public boolean hasFace(List<Card> children) {
		// Face state follows the first card's FLAG_FACE attribute; a null or empty list falls back
		// to the base rule.
		if (children != null && children.size() > 0) 
			return children.get(0).isAttr(Card.FLAG_FACE);
		return super.hasFace(children);
	}

	@Override
	protected Comparator<Card> createCardComparator() {
		return new Smart.CardComparator();
	}
	
}
