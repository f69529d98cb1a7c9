/*
 * Decides whether a card dropped on the attack pile is accepted. getCardsAvailableForImp empties
 * the shared cardsAvailableForImp list, and only in visible phase 1 or on a multiplayer client
 * does it add the card, and only when chekLead returns CHEKLEAD_AVAILABLE. chekLead reads the
 * defender id and canTranslated from the referee's DurakStatus. A card from a player other than
 * the defender passes when every SMART_NAME_HOME pile is empty or one of them holds a card of the
 * same type. The defender's card passes only when canTranslated is set and it matches the type of
 * this pile's last card.
 */
package ru.belnotra.atlas.android.game.durak;

import android.util.Log;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class AttackHomeSmart extends DurakSmart {

	private static final long serialVersionUID = -7070914959855473206L;
	
	@SuppressWarnings("unused")
	protected static final String TAG = "AttackSmart";

	
	/**
	 * Treats every pair of cards as equal.
	 */
	public static final class BlankCardComparator implements Comparator<Card> {

		@Override
		public int compare(Card c1, Card c2) {
			return 0;
		}
		
	}
	
	
	/**
	 * Results of chekLead: only AVAILABLE puts the card in the returned list, and WRONG just adds
	 * a debug log.
	 */
	protected static final int CHEKLEAD_AVAILABLE = 1;
	protected static final int CHEKLEAD_NOT_AVAILABLE = 0;
	protected static final int CHEKLEAD_WRONG = 2; ///карта  эта уже не может пойти в текущем раунде
	
	@Override
	public List<Card> getCardsAvailableForImp(Card move, Card targetCard) {
		if (App.i().DEBUG) Log.d(TAG, "getCardsAvailableForImp");
		// Callers get this same list instance, so its contents last only until the next call.
		cardsAvailableForImp.clear();
		DurakGameManager manager = (DurakGameManager) getGameManager();
		if (manager.getRunningVisibleFazeId() == 1 || manager.isMpClient()) {
			int resultCheck = chekLead(move);
			switch (resultCheck) {
			case CHEKLEAD_AVAILABLE:
				cardsAvailableForImp.add(move);
				break;
			case CHEKLEAD_NOT_AVAILABLE:
				break;
			case CHEKLEAD_WRONG:
				if (App.i().DEBUG) Log.d(TAG, "getCardsAvailableForImp tost_wrong_move card= "+move.getImageName()+" getWhose() = "+move.getWhose());
				break;
			default:
				break;
			}
		}
    	return cardsAvailableForImp;
	}

	@Override
	public List<Card> getSubCards(Card expCard) {
		return null;
	}
	
	@Override
	public void addCard(Card card) {
		super.addCard(card);
		card.setWhere(Card.MOVECARD);
	}

	@Override
	public TreeSet<Card> getCardsAvailableForExp() {
        cardsAvailableForExp.clear();
		return null;
	}
	
	@Override
	public boolean hasFace(List<Card> children) {

		return true;
	}
	
	//проверяет возможность текщей карты
	protected int chekLead(Card cardMove){
		DurakGameManager manager = (DurakGameManager) getGameManager();
		DurakStatus status = ((DurakStatus)manager.getReferee().getStatus());
		if (status.getPlayerIdDefense() != cardMove.getWhose()) {
			int sizeCard=0;
			boolean isTypeCard = false;
			int cardMoveType = cardMove.getType();
			for (Smart smart : manager.getSmartsMap().values())	{			
				if (smart.getName() != Smart.SMART_NAME_HOME) continue;
				for (Card card : smart.getCards()) {
					if(cardMoveType == card.getType())	{
						isTypeCard = true;
						// This leaves only the inner loop, so sizeCard still adds the size of each
						// home pile. Example: if the piles hold types 6 and 9, a type-9 card is
						// AVAILABLE and a type-10 card is WRONG.
						break;
					}
				}
				sizeCard+=smart.getCardsSize();
			}

			if(sizeCard == 0 || isTypeCard){
				return CHEKLEAD_AVAILABLE;
			}
			return CHEKLEAD_WRONG;
		}
		int result = CHEKLEAD_NOT_AVAILABLE;
		if(status.canTranslated){
			if (getLastCard().getType() == cardMove.getType()) result = CHEKLEAD_AVAILABLE;
			else result = CHEKLEAD_WRONG;
			if (App.i().DEBUG) Log.d(TAG, "chekLead LastCard ="+getLastCard().getImageName()+
					" cardMove ="+cardMove.getImageName()+" result ="+result);
		}
		if (App.i().DEBUG) Log.d(TAG, "chekLead2 result="+result);
		return result;
	}

}
