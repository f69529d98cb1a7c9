package ru.belnotra.atlas.android.game.spider;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

/**
 * Stock: its cards lie face down and leave only through the manager's deal and draw.
 */
public class DeckSmart extends SpiderSmart
{
	private static final long serialVersionUID = -4120861772559301337L;
	
	@Override
	public boolean hasFace(List<Card> cards)
	{
		return false;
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
