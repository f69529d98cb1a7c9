/*
 * A player seat whose cards are always shown: each added card gets FLAG_FACE after the parent's
 * handling, and hasFace reports true for any list.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class SouthSmart extends PlayerSmart
{
	private static final long serialVersionUID = 5976647989813996946L;
	
	public SouthSmart()
	{
	}

	@Override
	public void addCard(final Card card)
	{
		super.addCard(card);
		card.setAttr(Card.FLAG_FACE, true);
	}
	
	@Override
	public boolean hasFace(List<Card> cards)
	{
		return true;
	}
}
