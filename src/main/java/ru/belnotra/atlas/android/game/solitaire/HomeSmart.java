/*
 * Models a foundation pile, which takes only a source pile's top card: an ace when empty,
 * otherwise the same suit one rank above the target. Its top card is its only exportable card, and
 * any card in it counts as selectable.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.util.Log;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class HomeSmart extends SolitaireSmart {

	private static final long serialVersionUID = 6921612625112623375L;

	private static final String TAG = "HomeSmart";

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card targetCard) {
		cardsAvailableForImp.clear();

		Smart smartSrc = getGameManager().getSmartsMap().get(src.getWhose());
		// If the source pile is unknown or src is not its top card, no branch adds anything and
		// the empty list is returned.
		if (smartSrc == null) {
		} else if (!smartSrc.getLastCard().equals(src)) {
		} else if (getCards().size() == 0) {
			// An empty foundation accepts only an ace; any other card leaves the list empty.
			if (src.getType() == Card.TYPE_ACE) {
				cardsAvailableForImp.add(src);
			}
		} else {
			// A target of type 14 counts as 1 for the sequence check
			int type = targetCard.getType() == Card.TYPE_ACE ? 1 : targetCard.getType();
			// With an ace target mapped to 1, a same-suit card of type 2 gives 2 - 1 = 1 and is
			// accepted; a gap of any other size is refused.
			if (src.getSuit() == targetCard.getSuit() && src.getType() - type == 1) {
				cardsAvailableForImp.add(src);
			}
		}

		return cardsAvailableForImp;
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
	public List<Card> getCardsAvailableForExp() {
		cardsAvailableForExp.clear();

		if (getCards().isEmpty()) {
		} else {
			// An empty foundation exports nothing, unlike the waste pile, which exports the blank
			// card.
			cardsAvailableForExp.add(((List<Card>)getCards()).get(getCards().size() - 1));
		}

		return cardsAvailableForExp;
	}

	@Override
	public boolean hasSelectableCard(Card card) {
		return true;
	}

}
