/*
 * Base pile of the solitaire layout, with tableau-column rules by default. Cards live in a
 * serialized list, while the export and import results share two transient buffers that init
 * rebuilds. An empty pile takes a run headed by a face-up card of type 13; a non-empty one takes a
 * run headed by a face-up card of the other colour group, one rank below its top. Auto-move first
 * snapshots all piles into the inherited collections and then hands over to PatienceSmart.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.PatienceSmart;
import ru.belnotra.cardsdk.game.Smart;

public class SolitaireSmart extends PatienceSmart {

	private static final long serialVersionUID = 90265976362394357L;
	
	public static final String TAG = "SolitaireSmart";

	/**
	 * The buffers below are transient and every returned list is one of them, so a caller keeping
	 * a result sees it change on the next call on this pile.
	 */
	private Collection<Card> myCards;
	protected transient ArrayList<Card> cardsAvailableForExp;
	protected transient ArrayList<Card> cardsAvailableForImp;

	@Override
	public void init(final int id, final GameManager manager) {
		super.init(id, manager);
		cardsAvailableForExp = new ArrayList<>(20);
		cardsAvailableForImp = new ArrayList<>(14);

		// Keeps cards restored by deserialization; only a new pile gets an empty list.
		if (getCards() == null) {
			setCards(new ArrayList<Card>());
		}
	}

	@Override
	public Collection<Card> getCards() {
		return myCards;
	}

	@Override
	public void setCards(Collection<Card> cards) {
		myCards = cards;
	}

	public List<Card> getResponseToClick(Card card) {
		return null;
	}

	@Override
	public List<Card> getSubCards(Card card) {
		List<Card> cards = null;

		// A face-up card yields itself and everything above it: from five cards, picking index 2
		// returns indices 2 to 4. Null or face-down cards yield null, and a card not in the pile
		// is logged and yields null.
		if (card != null && card.isAttr(Card.FLAG_FACE)) {
			List<Card> listCard = (List<Card>)myCards;
			int ix = listCard.indexOf(card);
			if (ix < 0) {
				Log.e(TAG, "error getSubCards card no found " + card);
			} else {
				cardsAvailableForExp.clear();
				cardsAvailableForExp.addAll(listCard.subList(ix, myCards.size()));
				cards = cardsAvailableForExp;
			}
		}

		return cards;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card targetCard) {
		SolitaireSmart srcSmart = (SolitaireSmart)getGameManager().getSmartsMap().get(src.getWhose());

		// The source pile is found by the card's owner id through the manager's pile map.
		return (myCards.size() == 0) ?
					getFromCardTypeAndBelow(srcSmart, 13) :
					getFromAnyAndBelow(srcSmart);
	}

	/**
	 * Cards before the first qualifying one are skipped; from the first face-up card of typeCard
	 * onward, every card is taken. Worked case: the export list [face-down 5, face-up K, face-up
	 * Q] with typeCard 13 yields [K, Q].
	 */
	protected List<Card> getFromCardTypeAndBelow(Smart srcSmart, int typeCard) {
		cardsAvailableForImp.clear();

		boolean isAny = false;
		List<Card> cardsSrc = (List<Card>)srcSmart.getCardsAvailableForExp();
		int size = cardsSrc.size();
		for (int i = 0; i < size; i++) {
			Card card = cardsSrc.get(i);
			if (!isAny) {
				if (!card.isAttr(Card.FLAG_FACE) || card.getType() != typeCard) {
					isAny = false;
				} else {
					isAny = true;
				}
			}

			if (isAny) {
				cardsAvailableForImp.add(card);
			}
		}

		return cardsAvailableForImp;
	}

	protected List<Card> getFromAnyAndBelow(Smart srcSmart) {
		cardsAvailableForImp.clear();

		if (srcSmart == null) {
			return cardsAvailableForImp;
		}

		Card myLastCard = getLastCard();
		boolean isAny = false;
		List<Card> cardsSrc = (List<Card>)srcSmart.getCardsAvailableForExp();
		if (cardsSrc == null) {
			return cardsAvailableForImp;
		}

		int size = cardsSrc.size();
		for (int i = 0; i < size; i++) {
			Card card = cardsSrc.get(i);
			if (!isAny) {
				// Worked case: with a top card of type 8 in suit 3 and a face-up card of type 7 in
				// suit 1, the groups differ and 8 - 7 = 1, so that card and all after it are
				// taken.
				if (!card.isAttr(Card.FLAG_FACE) || !isNecessarySuit(card, myLastCard) || myLastCard.getType() - card.getType() != 1) {
					isAny = false;
				} else {
					isAny = true;
				}
			}

			if (isAny) {
				cardsAvailableForImp.add(card);
			}
		}

		return cardsAvailableForImp;
	}

	@Override
	public Card getLastCard() {
		// An empty pile answers with the blank card, so callers get a card to compare rather than
		// an index error.
		return (myCards.isEmpty()) ? getBlankCard() : ((List<Card>)myCards).get(myCards.size() - 1);
	}

	// Suits 1 and 2 form one group; the two cards must be from different groups
	protected boolean isNecessarySuit(Card src, Card target) {
		int srcSuitType = src.getSuit();
		boolean isSrcBlack = (srcSuitType == 1 || srcSuitType == 2);

		int targetSuitType = target.getSuit();
		boolean isTargetBlack = (targetSuitType == 1 || targetSuitType == 2);

		return isSrcBlack != isTargetBlack;
	}

	@Override
	public List<Card> createAutoMoveCards(int sense) {
		List<Card> cards = null;

		// In mode 0 auto move only when no closed cards remain and the decks are used up
		if (sense == 0) {
			// Leaves with null as soon as any column holds a face-down card, the stock holds any
			// card, or the waste holds more than one.
			for (Smart smart : getGameManager().getSmartsMap().values()) {
				switch (smart.getName()) {
					case Smart.SMART_NAME_COLUMN:
						for (Card card : smart.getCards()) {
							if (!card.isAttr(Card.FLAG_FACE)) {
								return cards;
							}
						}
						break;
					case Smart.SMART_NAME_DECK:
						if (smart.getCardsSize() > 0) {
							return cards;
						}
						break;
					case Smart.SMART_NAME_DECKFACE:
						if (smart.getCardsSize() > 1) {
							return cards;
						}
						break;
				}
			}
		}

		// The inherited collections are cleared and refilled with copies, so the parent's
		// auto-move works on a snapshot. Only non-empty columns and the waste are copied, and
		// foundation cards are listed both together and per pile id.
		mSmratCards.clear();
		mTargetWhoses.clear();
		mAllHomeCards.clear();
		for (Smart smart : getGameManager().getSmartsMap().values()) {
			switch (smart.getName()) {
				case Smart.SMART_NAME_COLUMN:
				case Smart.SMART_NAME_DECKFACE:
					if (smart.getCardsSize() > 0) {
						mSmratCards.add(new ArrayList<>(smart.getCards()));
					}
					break;
				case Smart.SMART_NAME_HOME:
					ArrayList<Card> homeCards = new ArrayList<>(smart.getCards());
					mAllHomeCards.addAll(homeCards);
					mTargetWhoses.put(smart.getId(), homeCards);
			}
		}

		return super.createAutoMoveCards(sense);
	}

	@Override
	public boolean hasSelectableCard(Card card) {
		// An empty pile is always selectable, so it can serve as a drop target; otherwise a card
		// must start a non-empty sub-list.
		if (getCardsSize() == 0) {
			return true;
		} else {
			List<Card> cards = getSubCards(card);
			return (cards != null && cards.size() > 0);
		}
	}

	@Override
	public boolean hasFace(List<Card> cards) {
		// A null or empty list counts as face-up; otherwise only its first card decides.
		return (cards == null || cards.size() <= 0) || cards.get(0).isAttr(Card.FLAG_FACE);
	}

	@Override
	public void addCard(Card card) {
		// Only pile id 1 logs; adding is passed unchanged to PatienceSmart.
		if (getId() == 1) {
			Log.d(TAG, "k100 addCard");
		}

		super.addCard(card);
	}

	@Override
	public void addCards(List<Card> cards) {
		if (getId() == 1) {
			Log.d(TAG, "k100 addCards");
		}

		super.addCards(cards);
	}

}
