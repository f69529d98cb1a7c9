/*
 * Implements a table slot that takes cards played from a hand and decides which hand card may be
 * dropped on it. getCardsAvailableForImp filters by the running phase id from
 * ThousandPlayMechanics and compares the source player's column with the slot's own column. In
 * phase 3 it also defers to chekLead, which applies lead and follow rules from the shared
 * ThousandStatus and the agreement settings. A card that lands here is bound to the slot and loses
 * its hand state.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Smart;

public class HomeSmart extends ThousandSmart
{
	public static final String TAG = "HomeSmart";
	private static final long serialVersionUID = -5517403656062993641L;

	public HomeSmart()
	{
	}
	
	/**
	 * Marking the card MOVECARD means it no longer passes the HANDCARD check in
	 * getCardsAvailableForImp, so a placed card is never offered again.
	 */
	@Override
	public void addCard(final Card card)
	{
		getCards().add(card);
		card.setWhere(Card.MOVECARD);
		card.setBindSmartId(getId());
	}

	@Override
	public List<Card> getSubCards(final Card card)
	{
		return null;
	}
	
	public static final class BlankCardComparator implements Comparator<Card>
	{
		@Override
		public int compare(Card lhs, Card rhs)
		{
			return 0;
		}
		
	}

	@Override
	public TreeSet<Card> getCardsAvailableForExp()
	{
		cardsAvailableForExp.clear();
		return null;
	}
        
	@Override
	public List<Card> getCardsAvailableForImp(final Card src, final Card target)
	{
		// The shared result list is reused, so the returned list is only valid until the next
		// call; an empty list means the drop is refused.
		cardsAvailableForImp.clear();
		if (src.getWhere() != Card.HANDCARD) return cardsAvailableForImp; 
		ThousandPlayMechanics manager = (ThousandPlayMechanics) getGameManager();
		Smart srcSmart = (Smart) manager.getSmartsMap().get(src.getWhose());
		if(manager.getRunningVisibleFazeId() == 1)
		{
			if(getCardsSize() == 0)
				if(srcSmart.getColumn() != getColumn())
					cardsAvailableForImp.add(src);
		}
		else if(manager.getRunningVisibleFazeId() == 3)
			if(getCardsSize() == 0)
				if(srcSmart.getColumn() == getColumn())
					if(chekLead(src)) cardsAvailableForImp.add(src);
		return cardsAvailableForImp;
	}
	
	@Override
	public boolean hasFace(List<Card> cards)
	{
		if(cards == null || cards.size() <= 0) return true;
		Card cardBottom = cards.get(0);
		return cardBottom.isAttr(Card.FLAG_FACE);
	}
	
	private boolean chekLead(final Card cardMove)
	{
		ThousandPlayMechanics manager = (ThousandPlayMechanics) getGameManager();
		ThousandStatus status = (ThousandStatus) manager.getReferee().getStatus();
		Cards packOfCards = manager.getPackOfCards();
		PlayerSmart playerSmart = (PlayerSmart) manager.getSmartsMap().get(cardMove.getWhose()); 
		int playerId = playerSmart.getId();
		// Leader case: a trump lead is refused only when the trump rule is on, the leader did not
		// declare trump, and the leader still holds a non-trump card. For example, with trump suit
		// 2 and a hand of 4 holding 3 trumps, leading a suit-2 card returns false.
		if(status.playerIdBeginDrawing == playerId) //1. Заход!
		{
			if(!manager.getAgreement().getBool(R.string.config_key_thousand_trumps4)) return true; // правило о заходе с козыря выключено - любая карта
			if(cardMove.getSuit() != status.suitTrump) return true; // заход не с козыря
			if(status.playerIdSetTramp == status.playerIdBeginDrawing) return true; // козырь объявил сам заходящий
			int trampCount = Util.getCardSize(playerSmart.getCards(), 0, status.suitTrump); //Смотрим сколько козырей у этого игрока
			if(trampCount == playerSmart.getCardsSize()) return true; // все карты на руках козыри
			else return false;
		}
		else // 2. Ход!
		{
			Card cardBeginDrawing = packOfCards.getCard(0, 0, 2, status.playerIdBeginDrawing);
			if(cardBeginDrawing == null) return true; // карты захода нет - проверки не нужны
			// Follower case: a positive lead-suit count forces the lead suit. Otherwise a positive
			// trump count, with the trump suit in 1..4, forces trump; when both counts are zero
			// any card passes.
			int cardsSizeWithSuitLead = packOfCards.getVolCards(0, cardBeginDrawing.getSuit(), 1, playerId);
			
			if(cardsSizeWithSuitLead > 0) // на руках есть масть захода
			{
				if(cardMove.getSuit() != cardBeginDrawing.getSuit()) return false; // надо ходить в масть
			}
			else // масти захода нет - если есть козырь, надо кинуть козырь
			{
				int cardsTrump = packOfCards.getVolCards(0, status.suitTrump, 1, playerId);
				if(cardsTrump > 0 && cardMove.getSuit() != status.suitTrump && status.suitTrump > 0 && status.suitTrump <= 4) return false;
			} 
		}
		return true;
	}
}
