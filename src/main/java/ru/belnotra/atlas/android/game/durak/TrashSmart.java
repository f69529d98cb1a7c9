/*
 * Discard pile: hasFace answers false for any path, and each card is marked invisible before the
 * parent stores it.
 */
package ru.belnotra.atlas.android.game.durak;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class TrashSmart extends DeckSmart {

	private static final long serialVersionUID = -6919763356264534903L;
	
	public TrashSmart() {
		super();
	}
	
	@Override
	public boolean hasFace(List<Card> path) {
		return false;
	}

	@Override
	public void addCard(Card card) {
		card.setAttr(Card.FLAG_VIS, false);
		super.addCard(card);
	}
	
}
