package ru.belnotra.atlas.android.game.spider;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * Home pile: the manager fills it with complete runs; it takes no manual moves.
 */
public class HomeSmart extends SpiderSmart
{
	private static final long serialVersionUID = 3398507214479628561L;
	
	@Override
	public boolean hasFace(List<Card> cards)
	{
		return true;
	}
	
	@Override
	public List<Card> getSubCards(Card card)
	{
		return null;
	}
	
	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card targetCard)
	{
		return null;
	}
	
	@Override
	public boolean hasSelectableCard(Card card)
	{
		return false;
	}
}
