/*
 * Static helpers for durak rules. They rotate over player ids that run from 1 to numPlayers and
 * choose the next attacker, skipping the defender and optionally players with empty hands. They
 * count cards by rank or suit with early caps, and find the lowest non-trump card or the lowest
 * and highest trumps. They also test whether a trump can be beaten by no trump missing from a
 * given collection.
 */
package ru.belnotra.atlas.android.game.durak;

import android.util.Log;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public final class Util {
	
	private static final String TAG = "android.game.durak.Util";

	public static int getNextPlayerId(int currentId, int numPlayers) {
		
		currentId += 1;
		// Past the last id the count wraps to 1; for example, with 3 players the id after 3 is 1
		// and the id after 2 is 3.
		currentId = currentId >= numPlayers + 1? 1 : currentId;
		return currentId;
	
	}
	
	public static int getPrevPlayerId(int currentId, int numPlayers) {
		
		currentId -= 1;
		// Below 1 the count wraps to numPlayers; for example, with 3 players the id before 1 is 3.
		currentId = currentId < 1? numPlayers + 1 - 1 : currentId;
		return currentId;
		
	}
	
	/**
	 * 
	 * @param skeepPlayerBlank пропусткать игроков, у которых закончились карты в колоде
	 */
	public static int getNextAttackSmartId(int currentId, int defendingId, int numPlayers, Map<Integer, Smart> smarts, boolean skeepPlayerBlank) {
		
		// The caller's id is kept as the fallback for when no seat qualifies.
		int curPlayerId = currentId;
		currentId = getNextPlayerId(currentId, numPlayers);
		Smart nextSmart = smarts.get(currentId);
		int loop = numPlayers;
		while ( currentId == defendingId || skeepPlayerBlank && nextSmart.getCardsSize() == 0 ) {
			// The guard allows numPlayers + 1 extra steps, enough to pass every seat once. After
			// that the original id is returned. Example: with 3 players, current id 1, defender 2
			// and all hands non-empty, seat 2 is skipped and the result is 3.
			if ( loop < 0 ) {
				currentId = curPlayerId;
				Log.d(TAG, "getNextAttackSmart break");
				break;
			}
			currentId = getNextPlayerId(currentId, numPlayers);
			nextSmart = smarts.get(currentId);
			loop --;
		}
		
		return currentId;
		
	}
	
	/**
	 * Посчитать карты определённого типа(номинала).
	 * 
	 * @param src
	 * @param type
	 * @return количество карт
	 */
	public static int calculateCardTypeSize(Collection<Card> src, int type) {
		
		int result = 0;
		
		for ( Card card: src ) {
			if ( card.getType() == type ) {
				result ++;
			}
			// Counting stops at 4 matches, so the result never exceeds 4.
			if ( result > 3 ) break;
		}
		
		return result;
		
	}
	
	public static int calculateCardSuitSize(Collection<Card> src, int suit) {
		
		int result = 0;
		
		for ( Card card: src ) {
			if ( card.getSuit() == suit ) {
				result ++;
			}
			// Counting stops at 13 matches, so the result never exceeds 13.
			if ( result > 12 ) break;
		}
		
		return result;
		
	}
	
	/**
	 * Получить минимальную карту.
	 * 
	 * @param src карты, дистрибьют
	 * @param trumpInclude искать и среди козырей тоже
	 * @return
	 */
	public static Card getCardMin(Collection<Card> src, boolean trumpInclude, int trump) {
		
		Card result = null;
		
		for ( Card card: src ) {
			// Only non-trumps are compared here. The strict < keeps the first card met among equal
			// weights. Empty input gives null.
			if ( card.getSuit() != trump ) {
				if ( result == null ) {
					result = card;
				} else if ( card.getWeight() < result.getWeight() ) {
					result = card;
				}
			}
		}
		
		// The lowest trump is searched only when no non-trump was found and trumpInclude is set.
		if ( trumpInclude && result == null ) {
			result = getTrumpCardMin(src, trump);
		}
		
		return result;
		
	}
	
	public static Card getTrumpCardMin(Collection<Card> src, int trump) {
		
		Card result = null;
		
		for ( Card card: src ) {
			if ( card.getSuit() == trump ) {
				if ( result == null ) {
					result = card;
				} else if ( card.getWeight() < result.getWeight() ) {
					result = card;
				}
			}
		}
		
		return result;
		
	}
	
	public static Card getTrumpCardMax(Collection<Card> src, int trump) {
		
		Card result = null;
		
		for ( Card card: src ) {
			if ( card.getSuit() == trump ) {
				if ( result == null ) {
					result = card;
				} else if ( card.getWeight() > result.getWeight() ) {
					result = card;
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * Non-trumps give false and a trump ace gives true. Any other trump gives true only if src
	 * holds the unbroken trump run from the ace down to the rank just above target.
	 */
	public static boolean isCardLargestTrump(Collection<Card> src, Card target, int trump) {
		
		boolean result = true;
		
		if ( target.getSuit() != trump ) {
			
			result = false;
			
		} else { // если проверяемая карта козырь
			
			if ( target.getType() != Referee.ACE_WEIGHT ) { // если проверяемая карта не туз
				
				Card x = null;
				// Ordering by weight alone makes trumps of equal weight collapse into one entry.
				TreeSet<Card> c = new TreeSet<Card>(new Comparator<Card>(){
					public int compare(Card lhs, Card rhs) {
						return lhs.getWeight() > rhs.getWeight()? 1 : (lhs.getWeight() < rhs.getWeight()? -1 : 0);
					}
				});
				
				for ( Card card: src ) {
					if ( card.getSuit() == trump ) {
						c.add(card);
					}
				}
				
				// Walking from the top, x ends on the lowest card of the run that starts at an ace
				// and drops one rank per step.
				for ( Card card: c.descendingSet() ) {
					if ( x == null ) {
						if ( card.getType() == Referee.ACE_WEIGHT ) {
							x = card;
						} else {
							break;
						}
					} else if ( x.getType() == card.getType() + 1 ) {
						x = card;
					} else {
						break;
					}
				}
				
				// Example: target is the trump queen (12) and src holds the trump ace and king. x
				// ends on the king (13), 13 > 13 is false, so the result stays true. With only the
				// ace, 14 > 13 and the result is false.
				if ( x == null || x.getType() > target.getType() + 1 ) {
					result = false;
				}
				
			}
			
		}
		
		return result;
		
	}
	
	public static int calculateCurrentPlayerSize(Map<Integer, Smart> smarts) {
		
		int result = 0;
		for ( Smart sm: smarts.values() ) {
			// A smart counts only when it matches the player name constant and still holds cards.
			if ( sm.getName() == Smart.SMART_NAME_PLAYER && sm.getCardsSize() > 0 ) {
				result ++;
			}
		}
		
		return result;
		
	}
	
}
