package ru.belnotra.atlas.android.game.thousand;

import java.util.Comparator;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

/**
 * The Thousand deck before the deal: face down, nothing is taken from it or put on it by hand.
 */
public class DeckSmart extends ThousandSmart {

	private static final long serialVersionUID = 6150932877215703921L;

	public static final String TAG = "DeckSmart";

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card target) {
		return null;
	}

	@Override
	public List<Card> getSubCards(Card card) {
		return null;
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		return false;
	}

	@Override
	protected Comparator<Card> createCardComparator() {
		return new Smart.CardComparator();
	}
}
