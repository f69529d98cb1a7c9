/*
 * FreeCell deck whose cards are hidden: hasFace answers false for any path, and
 * getCardsAvailableForImp returns null for every source and target.
 */
package ru.belnotra.atlas.android.game.freecell;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class DeckSmart extends FreeCellSmart {

	private static final long serialVersionUID = -7733266174322133801L;
	
	public DeckSmart() {
		super();
	}

	@Override
	public boolean hasFace(List<Card> path) {
		
		return false;
		
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card target) {
		return null;
	}

}
