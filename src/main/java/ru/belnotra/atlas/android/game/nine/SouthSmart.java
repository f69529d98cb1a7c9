/*
 * A NineSmart whose hasFace() returns true for any list, where the base class returns false.
 */
package ru.belnotra.atlas.android.game.nine;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class SouthSmart extends NineSmart {

	private static final long serialVersionUID = -5922172472540301188L;

	@Override
	public boolean hasFace(List<Card> cards) {
		return true;
	}

}
