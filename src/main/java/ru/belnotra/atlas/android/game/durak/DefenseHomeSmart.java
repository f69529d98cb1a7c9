/*
 * Applies defense rules through the inherited getCardsAvailableForImp by overriding chekLead.
 * Cards not owned by the defender are NOT_AVAILABLE, and both home piles must be bound first.
 */
package ru.belnotra.atlas.android.game.durak;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class DefenseHomeSmart extends AttackHomeSmart {

	private static final long serialVersionUID = 3364117461023506366L;
	protected static final String TAG = "DefenseHomeSmart";
	
	@Override
	protected int chekLead(Card cardMove){
		DurakGameManager manager = (DurakGameManager) getGameManager();
		DurakStatus status = ((DurakStatus)manager.getReferee().getStatus());
		if(status.getPlayerIdDefense() != cardMove.getWhose()) return CHEKLEAD_NOT_AVAILABLE;
		
		int result = CHEKLEAD_NOT_AVAILABLE;
		
		List<Card> attackHomeCards = (List<Card>) getAttackHomeSmart().getCards();
		List<Card> defenseHomeCards = (List<Card>) getStruggleHomeSmart().getCards();
		// Defense cards pair with attack cards by index. With 3 attack cards and 2 defense cards,
		// the target is attack card 2. When every attack card is covered, the target is null and
		// the result stays NOT_AVAILABLE.
		Card attackCard = defenseHomeCards.size() < attackHomeCards.size() ? attackHomeCards.get(defenseHomeCards.size()) : null;
		if(attackCard != null){
			// Only a higher trump beats a trump, while a plain card falls to any trump or to a
			// higher card of its own suit.
			if (attackCard.getSuit() == status.suitTrump){//атакующая карта козырная
				if(cardMove.getSuit() == attackCard.getSuit() && cardMove.getWeight() > attackCard.getWeight())
					result = CHEKLEAD_AVAILABLE;
				else result = CHEKLEAD_WRONG;
			}
			else if(cardMove.getSuit() == status.suitTrump ||
					(cardMove.getSuit() == attackCard.getSuit() && cardMove.getWeight() > attackCard.getWeight())){
				result = CHEKLEAD_AVAILABLE;
			}
			else result = CHEKLEAD_WRONG;
		}
		return result;
	}
	
}
