package ru.belnotra.atlas.android.game.spider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/**
 * Spider column: runs of one suit descending by one move together; any card one lower may land.
 */
public class SpiderSmart extends Smart
{
	private static final long serialVersionUID = -2710245528964419837L;
	
	private ArrayList<Card> myCards;
	protected transient ArrayList<Card> cardsAvailableForExp;
	protected transient ArrayList<Card> cardsAvailableForImp;
	
	@Override
	public void init(int id, GameManager manager)
	{
		super.init(id, manager);
		cardsAvailableForExp = new ArrayList<Card>(13);
		cardsAvailableForImp = new ArrayList<Card>(13);
		if(getCards() == null)
			setCards(new ArrayList<Card>());
	}
	
	@Override
	public Collection<Card> getCards()
	{
		return myCards;
	}
	
	@Override
	public void setCards(Collection<Card> cards)
	{
		myCards = (ArrayList<Card>)cards;
	}
	
	// The ace counts as 1 in sequences
	protected static int getRank(Card card)
	{
		return card.getType() == Card.TYPE_ACE ? 1 : card.getType();
	}
	
	// Index of card when it starts a face-up run of one suit up to the top, otherwise -1
	private int getRunIndex(Card card)
	{
		int ix = (card == null || !card.isAttr(Card.FLAG_FACE)) ? -1 : myCards.indexOf(card);
		if(ix < 0)
			return -1;
		for(int i = ix + 1; i < myCards.size(); ++i)
		{
			Card lower = myCards.get(i - 1), upper = myCards.get(i);
			if(upper.getSuit() != lower.getSuit() || getRank(lower) - getRank(upper) != 1)
				return -1;
		}
		return ix;
	}
	
	@Override
	public List<Card> getSubCards(Card card)
	{
		int ix = getRunIndex(card);
		if(ix < 0)
			return null;
		
		cardsAvailableForExp.clear();
		cardsAvailableForExp.addAll(myCards.subList(ix, myCards.size()));
		return cardsAvailableForExp;
	}
	
	/**
	 * Takes the run from src, or from the card in it one lower than this column's top card; an
	 * empty column takes the whole run.
	 */
	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card targetCard)
	{
		cardsAvailableForImp.clear();
		
		Smart smart = getGameManager().getSmartsMap().get(src.getWhose());
		if(smart == null || smart == this || smart.getName() != Smart.SMART_NAME_COLUMN)
			return cardsAvailableForImp;
		
		SpiderSmart srcSmart = (SpiderSmart)smart;
		List<Card> srcCards = srcSmart.myCards;
		int ix = srcSmart.getRunIndex(src);
		if(ix < 0)
			return cardsAvailableForImp;
		
		if(!myCards.isEmpty())
		{
			// A run holds each rank once, so at most one card fits
			int rank = getRank(getLastCard()) - 1;
			while(ix < srcCards.size() && getRank(srcCards.get(ix)) != rank)
				++ix;
		}
		
		cardsAvailableForImp.addAll(srcCards.subList(ix, srcCards.size()));
		return cardsAvailableForImp;
	}
	
	/**
	 * A complete King-to-Ace run of one suit on top, top card first (A..K), or null.
	 */
	public List<Card> getCardsForMoveHome()
	{
		int size = myCards.size();
		if(size < 13)
			return null;
		
		ArrayList<Card> cards = new ArrayList<Card>(13);
		Card top = myCards.get(size - 1);
		for(int i = 0; i < 13; ++i)
		{
			Card card = myCards.get(size - 1 - i);
			if(!card.isAttr(Card.FLAG_FACE) || card.getSuit() != top.getSuit() || getRank(card) != i + 1)
				return null;
			cards.add(card);
		}
		return cards;
	}
	
	@Override
	public Card getLastCard()
	{
		// An empty column gives its blank card, the drop target
		return myCards.isEmpty() ? getBlankCard() : myCards.get(myCards.size() - 1);
	}
	
	@Override
	public boolean hasSelectableCard(Card card)
	{
		if(getCardsSize() == 0)
			return true;
		List<Card> cards = getSubCards(card);
		return cards != null && cards.size() > 0;
	}
	
	/**
	 * While dealing the card decides its face; once the game is under way a column only receives
	 * face-up cards (a redone draw brings them from the deck face down).
	 */
	@Override
	public boolean hasFace(List<Card> cards)
	{
		return cards == null || cards.isEmpty() || cards.get(0).isAttr(Card.FLAG_FACE)
				|| getGameManager().isGameInProgress();
	}
}
