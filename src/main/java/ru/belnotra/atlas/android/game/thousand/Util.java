/*
 * Static scoring and card helpers: fixed point tables per suit and per trick count, rounding to
 * multiples of five, counting cards by type and suit, finding a king–queen pair in a hand, cycling
 * player ids, and building an animation request that turns a pile's cards face up. No method keeps
 * state, so they can be called in any order.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public final class Util {

	private static final String TAG = "thousand.Util";

	/**
	 * Suits 1 to 4 map to 40, 60, 80 and 100; any other value gives 0.
	 */
	public static int getSuitWeight(int suit) {
		int ret = 0;

		if (suit == 1)
			ret = 40;
		else if (suit == 2)
			ret = 60;
		else if (suit == 3)
			ret = 80;
		else if (suit == 4)
			ret = 100;

		return ret;
	}

	public static int getMarAceWeight() {
		int ret = 200;

		return ret;
	}

	/**
	 * Counts 1 to 5 give ten per trick (4 gives 40), 6 gives 70, 7 gives 90 and 8 or more give
	 * 120; zero or a negative count gives 0.
	 */
	public static int getTrickWeight(int volTrick) {
		int ret = 0;

		if (volTrick >= 1 && volTrick <= 5)
			ret = volTrick * 10;
		else if (volTrick == 6)
			ret = 70;
		else if (volTrick == 7)
			ret = 90;
		else if (volTrick >= 8)
			ret = 120;

		return ret;
	}

	/**
	 * The scan starts at index 1, so slot 0 is never chosen. The first strictly largest positive
	 * entry wins: {0,2,5,5,1} gives 2. If every entry is 0 or less, the result is 0.
	 */
	public static int getSuitMax(int[] data) {
		int ret = 0;
		int max = 0;
		for (int i = 1; i < data.length; i++) {
			if (data[i] > max) {
				max = data[i];
				ret = i;
			}
		}
		return ret;
	}

	public static void fillArr(int[] arr, int data) {
		for (int i = arr.length - 1; i >= 0; i--) {
			arr[i] = data;
		}
	}

	/**
	 * Cycles the ids 1, 2, 3: 3 wraps to 1, and 0 also gives 1.
	 */
	public static int getNextPlayerId(int playerId) {
		int nextPlayerId = playerId + 1;
		if (nextPlayerId >= 4)
			nextPlayerId = 1;
		return nextPlayerId;
	}

	/**
	 * Returns the card's suit when srcCards hold a card of the same suit whose weight plus this
	 * card's weight equals 7, and 0 otherwise; any type other than 12 or 13 always gives 0.
	 */
	public static int getSuitTrump(Collection<Card> srcCards, Card card) {
		int result = 0;

		int type = card.getType();
		// king (13) or queen (12): trump is set if the pair card of the same suit is held
		if (type == 13 || type == 12) {
			int suit = card.getSuit();
			int weight = card.getWeight();
			Log.d(TAG, "getSuitTrump suit="+suit+" weight="+weight);
			for (Card srcCard : srcCards) {
				if (srcCard.getSuit() == suit && srcCard.getWeight()
						+ weight == 7) {
					Log.d(TAG, "getSuitTrump 2");
					result = suit;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * A zero type or suit acts as a wildcard, so (0, 0) counts every card and (0, s) counts every
	 * card of suit s.
	 */
	public static int getCardSize(Collection<Card> srcCards, int type, int suit) {
		int result = 0;

		for (Card card : srcCards) {
			if ((type == 0 || card.getType() == type)
					&& (suit == 0 || card.getSuit() == suit))
				result++;
		}

		return result;
	}

	/**
	 * Adds one item per card, each moving that card from the smart back to the same smart with
	 * toFace set, so the cards stay where they are and are shown face up.
	 */
	public static RelocateData getOpenCardsData(Smart smart) {
		RelocateData relocateData = new RelocateData(1);

		for (Card card : smart.getCards()) {
			RelocateItem item = new RelocateItem();
			item.srcSmartId = smart.getId();
			item.targetSmartId = item.srcSmartId;
			item.cards = new ArrayList<Card>(1);
			item.cards.add(card);
			item.inversion = false;
			item.toFace = true;

			relocateData.relocateItems.add(item);
		}

		relocateData.zOrdering = 3;
		relocateData.startOffset = 0;

		return relocateData;
	}
	
	/**
	 * Rounds to the nearest multiple of five, and remainders 3 and 4 round up: 122 gives 120 and
	 * 123 gives 125.
	 */
	public static int roundScore(int value) {
		int score = value % 5;
		if (score < 3)
			score = value - score;
		else
			score = value - score + 5;
		return score;
	}
}
