/*
 * Pairs a readiness flag with a card in public mutable fields.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.game.Card;

public class SmartResponse {
	public boolean ready;
	public Card card;
}
