/*
 * Builds and queries a fixed pack of Card objects for one or more decks. The constructor creates
 * each card with a rank, suit, weight, image names and an id, storing them in an array and in an
 * id map; the map is transient, so init rebuilds it and also renames images when the configured
 * design differs. Lookups scan the array through checkCard, where a 0 filter means any value.
 * release returns every card to the pool, and refreshImagesId renames all faces and backs for a
 * new design.
 */
package ru.belnotra.atlas.android.game;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Smart;

@SuppressLint("UseSparseArrays")
public class PackOfCards extends Cards implements Serializable {

	private static final long serialVersionUID = 2L;

	public static final String BACK_ID = "cardback";
	public static final String TYPE_ID = "c";
	public static final String SUIT_ID = "s";
	public static final String DECK_ID = "d";
	public static final String NUMBER_ID = "n";

	/**
	 * Transient and so not serialized; init rebuilds it from cards.
	 */
	private transient HashMap<Integer, Card> mapCards;

	/**
	 * Ordered by deck, then suit slot, then ascending rank; getMin and getMax depend on this
	 * order.
	 */
	private Card[] cards;

	private int suitsSize;

	/**
	 * Design currently reflected in the image names; init compares against it to skip a needless
	 * refresh.
	 */
	private int deckImageId;

	public PackOfCards(int size, int[] weights, int designDeck, int cardbackNumberImageId) {
		// One deck with four distinct suits.
		this(size, 1, 4, weights, designDeck, cardbackNumberImageId);
	}

	public PackOfCards(int size, int decksSize, int suitsSize, int[] weights, int designDeck,
	        int cardbackNumberImageId) {

		this.suitsSize = suitsSize;
		this.deckImageId = designDeck;

		// Ranks run from 2 to 14; weights is indexed in step with this array, so it needs at least
		// 13 entries.
		int[] types = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

		int[] suits;
		// One suit repeats suit 1 in every slot, two suits alternate 1 and 4, and any other value
		// gives four distinct suits.
		if (suitsSize == 1) {
			suits = new int[] { 1, 1, 1, 1 };
		} else if (suitsSize == 2) {
			suits = new int[] { 1, 4, 1, 4 };
		} else {
			suits = new int[] { 1, 2, 3, 4 };
		}

		// Slot numbers used only in ids, so ids stay distinct even when suits repeat.
		int[] suitsVirtual = new int[] { 1, 2, 3, 4 };

		int ti, si, ci, ciPrefix, idPrefix, id, countDecks, endIx;
		// Each suit slot takes the top size/4 ranks: size 36 gives endIx 13 - 9 = 4, ranks 6
		// through 14, while size 52 gives every rank.
		endIx = types.length - size / (suits.length);

		mapCards = new HashMap<Integer, Card>(size * decksSize);
		cards = new Card[size * decksSize];
		ciPrefix = 0;
		countDecks = 0;
		// All cards share one back name: sw from App, then "_cardback_d", the design and "n" with
		// the back number.
		String backImageName = createBackImageName(designDeck, cardbackNumberImageId);
		do {
			idPrefix = countDecks * 1000;
			ci = 0;
			for (si = 0; si < suits.length; si++) {
				for (ti = endIx; ti < types.length; ti++) {
					Card card = new Card(types[ti], suits[si], weights[ti]);
					createCardImageName(card, designDeck);

					card.setBackImageName(backImageName);

					// Id is deck*1000 + rank*10 + slot: second deck, rank 10, slot 3 gives 1000 +
					// 100 + 3 = 1103.
					id = idPrefix + (types[ti] * 10 + suitsVirtual[si]);
					card.setId(id);

					cards[ciPrefix + ci] = card;
					mapCards.put(card.getId(), card);

					ci++;
				}
			}
			// The next deck starts size slots further on in the array.
			ciPrefix += size;
		} while (++countDecks < decksSize);
	}

	@Override
	public HashMap<Integer, Card> getMapCards() {
		return mapCards;
	}

	@Override
	public void init(GameConfig properties) {

		mapCards = new HashMap<Integer, Card>(cards.length);
		for (Card card : cards) {
			mapCards.put(card.getId(), card);
		}

		if (properties.getDesignDeck() != deckImageId) {
			deckImageId = properties.getDesignDeck();
			// A changed design renames all images and resets the back number to 0.
			refreshImagesId(deckImageId, 0);
		}
	}

	public static void createCardImageName(Card card, int designDeck) {
		// Name pattern is sw, "_c", rank, "s", suit, "_d", design: rank 14, suit 2, design 3 gives
		// sw followed by _c14s2_d3.
		card.setImageName(App.i().getSw() + "_" + TYPE_ID + card.getType() + SUIT_ID + card.getSuit() + "_" + DECK_ID + designDeck);
	}

	public static String createBackImageName(int designDeck, int numberId) {
		StringBuilder backImageNameBuff = new StringBuilder();
		backImageNameBuff.append(App.i().getSw()).append("_").append(BACK_ID);
		backImageNameBuff.append("_").append(DECK_ID).append(designDeck);
		backImageNameBuff.append(NUMBER_ID).append(numberId);
		return backImageNameBuff.toString();
	}

	public static void createBackImageName(Card card, int designDeck, int numberId) {
		card.setBackImageName(createBackImageName(designDeck, numberId));
	}

	public static String createImageName(String imgName, int deckId) {
		return App.i().getSw() + "_" + imgName + "_" + DECK_ID + deckId;
	}

	@Override
	public String createNewImageName(String imageNameDef, int newDeckId) {
		return createImageName(imageNameDef, newDeckId);
	}

	@Override
	public void refreshImagesId(int newDesignDeck, int newCardBackId) {

		deckImageId = newDesignDeck;

		for (Card card : cards) {
			PackOfCards.createCardImageName(card, newDesignDeck);
			PackOfCards.createBackImageName(card, newDesignDeck, newCardBackId);
			// Resource ids are cleared so none resolved for the old names remain.
			card.setImgFaceResId(0);
			card.setImgBackResId(0);
		}
	}

	public int getSuitSize() {
		return suitsSize;
	}

	@Override
	public Card getCard(int cardId) {
		// Returns null for an unknown id.
		return mapCards.get(cardId);
	}

	@Override
	public Card[] getCards() {
		return cards;
	}

	@Override
	public List<Card> toList() {
		ArrayList<Card> list = new ArrayList<Card>(cards.length);
		for (int i = 0; i < cards.length; i++) {
			list.add(cards[i]);
		}
		return list;
	}

	@Override
	public synchronized Card getCardAt(int index) {
		return cards[index];
	}

	@Override
	public int size() {
		return cards.length;
	}

	@Override
	public void release() {
		// Every card goes back to the pool with no owner, target or binding, all attributes
		// cleared and then only the visibility flag set.
		Card card;
		for (int i = 0; i < cards.length; i++) {
			card = cards[i];
			card.setWhere(Card.POOLCARD);
			card.setWhose(0);
			card.setTargetWhose(0);
			card.setBindSmartId(0);
			card.setAttr(0);
			card.setAttr(Card.FLAG_VIS, true);
			card.phantomCard = null;
		}
	}

	@Override
	public void copyAllInto(Smart smart) {
		for (int i = 0; i < cards.length; i++) {
			smart.addCard(cards[i]);
		}
	}

	@Override
	public void copyCardInto(Smart smart) {
		for (Card card : cards) {
			// Only cards bound to this smart's id are added.
			if (card.getBindSmartId() == smart.getId()) {
				smart.addCard(card);
			}
		}
	}

	@Override
	public Card getCard(int type, int suit, int where, int whose) {
		for (int i = 0; i < cards.length; i++) {
			if (checkCard(cards[i], type, suit, where, whose)) {
				return cards[i];
			}
		}
		return null;
	}

	public boolean checkCard(Card card, int type, int suit, int where, int whose) {
		// A 0 filter matches anything; where is a bit mask that matches when any bit overlaps,
		// while the other filters need equality.
		return ( (type == 0 || type == card.getType()) && (suit == 0 || suit == card.getSuit()) &&
		         (where == 0 ||
		         (card.getWhere() & where) > 0) && (whose == 0 || whose == card.getWhose()) );
	}

	@Override
	@Deprecated
	public int getVolCards(int type, int suit, int where, int whose) {
		int vol = 0;
		for (int i = 0; i < cards.length; i++) {
			if (checkCard(cards[i], type, suit, where, whose)) {
				++vol;
			}
		}
		return vol;
	}

	@Override
	public Card getMin(int suit, int where, int whose) {

		// First match in array order, so the lowest rank of the first matching suit slot in the
		// first deck; it goes by rank position, not weight.
		for (int i = 0; i < cards.length; i++) {
			if (checkCard(cards[i], 0, suit, where, whose)) {
				return cards[i];
			}
		}
		return null;
	}

	@Override
	public Card getMax(int suit, int where, int whose) {
		// Last match in array order, the highest-placed matching card.
		for (int i = cards.length - 1; i >= 0; i--) {
			if (checkCard(cards[i], 0, suit, where, whose)) {
				return cards[i];
			}
		}
		return null;
	}

	@Override
	public Card getMinWeightCard(int suit, int where, int whose) {

		int weightMin = Integer.MAX_VALUE;
		Card card, resultCard = null;

		// Scans backwards with a strict comparison, so among equal weights the card at the highest
		// index wins; null when nothing matches.
		for (int i = cards.length - 1; i >= 0; i--) {
			card = cards[i];
			if (checkCard(card, 0, suit, where, whose)) {
				if (card.getWeight() < weightMin) {
					resultCard = card;
					weightMin = resultCard.getWeight();
				}
			}
		}
		return resultCard;
	}

	@Override
	public Card getMaxWeightCard(int suit, int where, int whose) {

		int weightMax = Integer.MIN_VALUE;
		Card card, resultCard = null;

		for (int i = cards.length - 1; i >= 0; i--) {
			card = cards[i];
			if (checkCard(card, 0, suit, where, whose)) {
				// Same backward scan; ties also go to the highest index.
				if (card.getWeight() > weightMax) {
					resultCard = card;
					weightMax = resultCard.getWeight();
				}
			}
		}
		return resultCard;
	}
}
