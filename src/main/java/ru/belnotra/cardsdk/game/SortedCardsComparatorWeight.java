package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders a hand in suit groups (suits 1, 3, 2, 4, so colours alternate), by weight within a suit.
 * It returns 0 only for the same card id, so a TreeSet keeps every card.
 */
public class SortedCardsComparatorWeight implements Comparator<Card>, Serializable
{
	private static final long serialVersionUID = 1L;

	private static final int[] SUIT_ORDER = {0, 1, 3, 2, 4};

	@Override
	public int compare(Card lhs, Card rhs)
	{
		if (lhs.getId() == rhs.getId())
			return 0;
		// Sort key: suit group, then weight, then type (weights and types are below 100).
		int result = getKey(lhs) - getKey(rhs);
		return result != 0 ? result : lhs.getId() - rhs.getId();
	}

	private static int getKey(Card card)
	{
		int suit = card.getSuit();
		int suitOrder = suit > 0 && suit < SUIT_ORDER.length ? SUIT_ORDER[suit] : 0;
		return suitOrder * 10000 + card.getWeight() * 100 + card.getType();
	}
}
