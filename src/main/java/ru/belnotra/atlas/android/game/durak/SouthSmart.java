/*
 * Hand whose cards always show their face: each added card gets FLAG_FACE, and hasFace answers
 * true for any path.
 */
package ru.belnotra.atlas.android.game.durak;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class SouthSmart extends PlayerSmart {

	private static final long serialVersionUID = -5127343159712361107L;
	
	public SouthSmart() {
		super();
	}

	@Override
	public void addCard(Card card) {
		// The parent stores the card first, then the face flag is set on it.
		super.addCard(card);
		card.setAttr(Card.FLAG_FACE, true);
	}

	@Override
	public boolean hasFace(List<Card> path) {
		return true;
	}

}
