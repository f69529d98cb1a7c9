/*
 * One row of the pyramid, where removed cards are swapped for phantom copies flagged 512 so each
 * remaining card keeps its index. Those fixed indices let a card at index k be checked against
 * cards k and k+1 of the next row, taken from the manager's row list at this row's column. Any
 * card not held by home can pair with a card here when their weights sum to 13.
 */
package ru.belnotra.atlas.android.game.pyramid;

import android.util.Log;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class RowSmart extends PyramidSmart {

	private static final long serialVersionUID = -2731845210873804942L;

	private static final String TAG = "RowSmart";

	// attribute 512: phantom placeholder of a removed card
	@Override
	public void removeCard(Card card) {
		List<Card> cards = (List<Card>) getCards();
		int indexCard = getIndexCardById(card.getId());
		if (indexCard > -1) {
			Card currentCard = cards.get(indexCard);
			if (!currentCard.isAttr(512)) {
				// The phantom is made once per card and cached on it, so repeated removals reuse
				// the same object: no tag, flagged 512, owned by this row.
				if (currentCard.phantomCard == null) { // clone card
					Card phantomCard = new Card(currentCard);
					phantomCard.setTag(null);
					phantomCard.setAttr(512, true);
					phantomCard.setWhose(getId());
					currentCard.phantomCard = phantomCard;
				}
				cards.set(indexCard, currentCard.phantomCard);
			}
		} else {
			Log.e(TAG, "removeCard error card " + card.getImageName() + "smart id=" + getId());
		}
		// Ownership is cleared only if this row still owns the card, so a card already taken by
		// another smart keeps its owner.
		if (card.getWhose() == getId())
			card.setWhose(0);
	}

	@Override
	public void addCard(Card card) {
		List<Card> cards = (List<Card>) getCards();
		int indexCard = getIndexCardById(card.getId());
		// A card whose id already occupies a slot goes back into that slot, overwriting it.
		// Otherwise the card is appended and any cached phantom is dropped.
		if (indexCard  > -1) {
			cards.set(indexCard, card);
		} else {
			cards.add(card);
			card.phantomCard = null;
		}

		card.setBindSmartId(getId());
		card.setWhose(getId());
	}

	// attribute 2: face-up card
	@Override
	public List<Card> getSubCards(Card srcCard) {
		if (srcCard == null)
			return null;
		else if (srcCard.isAttr(Card.FLAG_FACE)) {
			cardsAvailableForExp.clear();
			int column = getColumn();
			List<PyramidSmart> smarts = pyramidGameManager.getRowSmarts();
			// The bottom row has nothing below it, so a face-up card there is always free.
			if (column + 1 >= smarts.size()) {
				cardsAvailableForExp.add(srcCard);
			} else {
				PyramidSmart downSmart = smarts.get(column + 1);

				int index = ((List<Card>) getCards()).indexOf(srcCard);
				if (index < 0) {
					return null;
				}
				Card cardUp = getCardAt(index);
				Card cardDown1 = downSmart.getCardAt(index);
				Card cardDown2 = downSmart.getCardAt(index + 1);
				// Both lower neighbours must be phantoms; cards only collected by
				// createAutoMoveCards do not count here.
				if (cardDown1.isAttr(512) && cardDown2.isAttr(512))
					cardsAvailableForExp.add(cardUp);
			}

			return cardsAvailableForExp;
		}
		return null;
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		return true;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card srcCard, Card targetCard) {
		cardsAvailableForImp.clear();
		if (srcCard != null && srcCard.getWhose() != 0) {
			Smart srcSmart = getGameManager().getSmartsMap().get(srcCard.getWhose());
			if (srcSmart.getName() != Smart.SMART_NAME_HOME &&
					srcCard.getWeight() + targetCard.getWeight() == Referee.KING_WEIGHT) {
				cardsAvailableForImp.add(targetCard);
				cardsAvailableForImp.add(srcCard);
			}
		}
		return cardsAvailableForImp;
	}

	@Override
	public boolean hasSelectableCard(Card card) {
		List<Card> listCards = getSubCards(card);
		return listCards != null && listCards.size() > 0;
	}

	private int getIndexCardById(int cardId) {
		List<Card> cards = (List<Card>) getCards();
		for (int i = 0; i < cards.size(); ++i) {
			Card card = cards.get(i);
			if (card.getId() == cardId)
				return i;
		}
		return -1;
	}
}
