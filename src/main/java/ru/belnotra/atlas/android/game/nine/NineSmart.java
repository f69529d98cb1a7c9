/*
 * Computer player for the Nine card game: it keeps its hand in a TreeSet ordered by a
 * suit-remapped comparator and decides each turn in lead(). lead() reads the shared pack through
 * getPackOfCards() and scores every suit on a left (downward) side and a right (upward) side from
 * card weights, using reusable per-suit arrays. It then picks the best suit and card and reports
 * PASS or OK flags, with the chosen card id in cardResponse. init() must run before lead(),
 * getCards() or getSubCards(), because it creates the comparator-backed hand and all working
 * arrays.
 */
package ru.belnotra.atlas.android.game.nine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/**
 * Игрок для игры "Девятка"
 */
public class NineSmart extends Smart {
	
	public static final String TAG = "NineSmart";
	
	public static final int VERSION = 0;
	
	private static final long serialVersionUID = -593448417907618432L;
	
	/**
	 * Пропуск и все
	 */
	public static final int PASS = 1 << 0;
	
	/**
	 * Тип хода ок
	 */
	public static final int OK = 1 << 1;
	
	/**
	 * Карты для экспонирования
	 */
	protected transient ArrayList<Card> cardsAvailableForExp;
	
	/**
	 * Карты для имплементации
	 */
	protected transient ArrayList<Card> cardsAvailableForImp;
	
	/**
	 * Вспомогательные массивы для представления веса хода.
	 */
	private transient int markSuitLeft[], markSuitRight[], volNine[];
	
	/**
	 * Вспомогательные массивы для представления хода.
	 */
	private transient int moveTypeLeft[], moveTypeRight[];
	
	/**
	 * Масти в порядке перебора.
	 */
	private transient int suitCodes[];
	
	/**
	 * Карты на руке
	 */
	private transient Collection<Card> myCards;

	/**
	 * Ответ на ход компьютера.
	 */
	private int statusResponse;

	/**
	 * Счёт игрока
	 */
	private int score;

	/**
	 * Код карты в ответ на ход компьютера.
	 */
	private int cardResponse;



	/**
	 * Allocates arrays of length 5 so suits 1 to 4 index them directly; index 0 of volNine later
	 * counts the nines found. suitCodes fixes the suit order for the opening scan in lead().
	 */
	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		// Cards that compare equal under this comparator (same remapped suit and rank) count as
		// one TreeSet element, so only one of them is kept.
		setCards(new TreeSet<Card>(createCardComparator()));
		markSuitLeft = new int[5];
		markSuitRight = new int[5];
		volNine = new int[5];
		moveTypeLeft = new int[5];
		moveTypeRight = new int[5];
		cardsAvailableForExp = new ArrayList<>(1);
		cardsAvailableForImp = new ArrayList<>(14);
		suitCodes = new int[] { 1, 2, 3, 4 };
	}
	
	@Override
	public Collection<Card> getCards() {
		return myCards;
	}

	@Override
	public void setCards(final Collection<Card> myCards) {
		this.myCards = myCards;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	@Override
	public void addCard(Card card) {
		// The card is marked as a hand card only after the superclass has added it.
		super.addCard(card);
		card.setWhere(Card.HANDCARD);
	}

	public List<Card> getResponseToClick(Card card) {
		return null;
	}

	public int getCardResponse() {
		return cardResponse;
	}
	
	@Override
	public List<Card> getSubCards(Card card) {
		// The same list instance is returned on every call, so each call replaces what an earlier
		// caller received; a caller must copy it to keep it.
		cardsAvailableForExp.clear();
		cardsAvailableForExp.add(card);
		return cardsAvailableForExp;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card traget) {
		return null;
	}

	/**
	 * Returns a bit set: PASS when no card is chosen, OK when one is, with its id in cardResponse.
	 * Both result fields are reset first, so getCardResponse() after a PASS gives 0.
	 */
	public int lead(final NineGameManager gameManager) {

		statusResponse = 0;
		cardResponse = 0;
		Cards packOfCards = getPackOfCards();
		// A non-zero count from getVolCards(9, 0, 1, own id) skips the search below and goes
		// straight to scoring.
		int volLead = packOfCards.getVolCards(9, 0, 1, getId());

		if (volLead == 0) {

			// Stops at the first suit where the player holds the rank one above getMax(suit, 2, 0)
			// or one below getMin(suit, 2, 0); if no suit qualifies, volLead stays 0 and the
			// player passes.
			for (int i = 0; i < suitCodes.length; i++) {

				int suit = suitCodes[i];

				Card homeCard = packOfCards.getMax(suit, 2, 0);
				if (homeCard != null) { // Проверяем карту на продолжение ряда
					Card handCard = packOfCards.getCard(homeCard.getType() + 1, suit, 1, getId());
					if ((homeCard != null) && (handCard != null)) {
						volLead++;
						break;
					} else { // Проверяем карту на начало ряда.
						homeCard = packOfCards.getMin(suit, 2, 0);
						if (homeCard != null) {
							handCard = packOfCards.getCard(homeCard.getType() - 1, suit, 1, getId());
							if ((homeCard != null) && (handCard != null)) {
								volLead++;
								break;
							}
						}
					}
				}
			}
		}

		if (volLead == 0) {
			statusResponse |= PASS;
			if (App.i().DEBUG) Log.d(TAG, "PASS 1");
			return statusResponse;
		}

		// The arrays are shared between calls, so they must be cleared here or marks from the
		// previous turn would leak into this one.
		fillArr(markSuitLeft, 0);
		fillArr(markSuitRight, 0);
		fillArr(volNine, 0);
		fillArr(moveTypeLeft, 0);
		fillArr(moveTypeRight, 0);

		for (int suit = 1; suit <= 4; suit++) {

			// Проверка девяток

			Card card = packOfCards.getCard(9, suit, 1, getId());
			// Holding the nine makes it the right-side move for the suit and skips the adjacency
			// checks, so moveTypeLeft stays 0 for that suit.
			if (card != null) {
				volNine[suit] = 1;
				volNine[0]++;
				markSuitRight[suit] += card.getWeight();
				moveTypeRight[suit] = card.getType();
			} else {

				// Проверка возможности продолжать существующие ряды

				Card home = packOfCards.getMax(suit, 2, 0);
				// Right side uses the card one rank above the highest getMax(suit, 2, 0) card,
				// left side the card one rank below the lowest; each found card's weight becomes
				// the side's mark and its rank the planned move.
				if (home != null) {
					card = packOfCards.getCard(home.getType() + 1, suit, 1, getId());
					if (card != null) {
						markSuitRight[suit] += card.getWeight();
						moveTypeRight[suit] = card.getType();
					}
				}
				home = packOfCards.getMin(suit, 2, 0);
				if (home != null) {
					card = packOfCards.getCard(home.getType() - 1, suit, 1, getId());
					if (card != null) {
						markSuitLeft[suit] += card.getWeight();
						moveTypeLeft[suit] = card.getType();
					}
				}
			}
			// Поиск продолжения ряда (учет стены)
			if ((volNine[suit] + markSuitRight[suit] + markSuitLeft[suit]) == 0) {
				// Suits with no nine and no adjacent move get no further scoring.
				continue;
			}

			// Adds the weight of the player's lowest card below the planned left move, then of the
			// first held card scanning upward from it. Example: planned move 8, lowest held 6; the
			// weight of 6 is added, then rank 7 is checked and added if held.
			if (markSuitLeft[suit] > 0) {
				card = packOfCards.getMin(suit, 1, getId());
				if ((card != null) && (card.getType() < moveTypeLeft[suit])) {
					markSuitLeft[suit] += card.getWeight();
					for (int i = card.getType() + 1; i < moveTypeLeft[suit]; i++) {
						card = packOfCards.getCard(i, suit, 1, getId());
						if (card != null) {
							markSuitLeft[suit] += card.getWeight();
							break;
						}
					}
				}
			}
			// Mirror of the left case: the highest held card above the planned right move, then
			// the first held card scanning down toward the move.
			if (markSuitRight[suit] > 0) {
				card = packOfCards.getMax(suit, 1, getId());
				if ((card != null) && (card.getType() > moveTypeRight[suit])) {
					markSuitRight[suit] += card.getWeight();
					for (int i = card.getType() - 1; i > moveTypeRight[suit]; i--) {
						card = packOfCards.getCard(i, suit, 1, getId());
						if (card != null) {
							markSuitRight[suit] += card.getWeight();
							break;
						}
					}
				}
			}
		}

		// Only difficulty level 3 and above run the extra end-of-row analysis; lower levels choose
		// on the plain marks.
		boolean isFreeLeadSuit = false;
		NineConfig gameConfig = (NineConfig) getGameManager().getGameConfig();
		if (gameConfig.getDifficultyLevel() >= 3) {

			// Сильная стратегия. Анализ окончания ряда.
			for (int suit = 1; suit <= 4; suit++) {
				// isFreeLeadSuit turns true when some suit has no planned left move and
				// getMin(suit, 1, 0) ranks below 9, or no planned right move and getMax(suit, 1,
				// 0) ranks above 9.
				if (moveTypeLeft[suit] == 0) {
					Card card = packOfCards.getMin(suit, 1, 0);
					if ((card != null) && ((9 - card.getType()) > 0)) {
						isFreeLeadSuit = true;
						break;
					}
				}
				if (moveTypeRight[suit] == 0) {
					Card card = packOfCards.getMax(suit, 1, 0);
					if ((card != null) && ((card.getType() - 9) > 0)) {
						isFreeLeadSuit = true;
						break;
					}
				}
			}

			if (isFreeLeadSuit) {
				// Есть, скоро понадобиться...
				for (int suit = 1; suit <= 4; suit++) {
					// A side gets a bonus of 100 when the player also holds the next rank beyond
					// the planned move or the end rank (6 on the left, 14 on the right); for
					// example, a planned left move of 8 with the 7 or the 6 in hand.
					if (moveTypeLeft[suit] > 0) {
						if ((packOfCards.getCard(moveTypeLeft[suit] - 1, suit, 1, getId()) != null) || (packOfCards.getCard(6, suit, 1, getId()) != null)) {
							markSuitLeft[suit] += 100;
						}
					}
					if (moveTypeRight[suit] > 0) {
						if ((packOfCards.getCard(moveTypeRight[suit] + 1, suit, 1, getId()) != null) || (packOfCards.getCard(14, suit, 1, getId()) != null)) {
							markSuitRight[suit] += 100;
						}
					}
				}
			}
		}

		Card card = null;

		// Move 0 plays the nine of suit 3, matching Referee.setDealing, which starts the round
		// with that card's owner; if this player lacks it, card stays null and the result is PASS.
		if (gameManager.getNumMove() == 0) {
			card = packOfCards.getCard(9, 3, 1, getId());
		} else if (packOfCards.getVolCards(0, 0, 2, 0) == 0) {
			// На столе нет карт
			if (volNine[0] > 0) {
				// With no cards on the table only suits where a nine is held compete; suit 0 means
				// no suit scored and the player passes.
				int suit = getSuitSumMax(markSuitLeft, markSuitRight, true);
				if (suit > 0) {
					card = packOfCards.getCard(9, suit, 1, getId());
				}
			}
		} else {
			// Every suit competes here. A total mark of exactly 1 plays the nine; a larger total
			// plays the planned move on the heavier side, with ties going to the left.
			int suit = getSuitSumMax(markSuitLeft, markSuitRight, false);
			if (suit > 0) {
				if ((markSuitLeft[suit] + markSuitRight[suit]) == 1) {
					// Ходи девятку
					card = packOfCards.getCard(9, suit, 1, getId());
				} else if ((markSuitLeft[suit] + markSuitRight[suit]) > 1) {
					// Не девятка
					if (markSuitLeft[suit] >= markSuitRight[suit]) {
						if (moveTypeLeft[suit] > 0) {
							card = packOfCards.getCard(moveTypeLeft[suit], suit, 1, getId());
						}
					} else {
						if (moveTypeRight[suit] > 0) {
							card = packOfCards.getCard(moveTypeRight[suit], suit, 1, getId());
						}
					}
					// The nine of the suit is the fallback when the chosen side has no planned
					// move or the card is not found; it may still be null, which ends in PASS.
					if (card == null) { // значит ряд тупиковый!
						card = packOfCards.getCard(9, suit, 1, getId());
					}
				}
			}
		}

		if (card == null) {
			if (App.i().DEBUG) Log.d(TAG, "PASS 1");
			statusResponse |= PASS;
		} else {
			// For any player id other than 1, the chosen card is moved to MOVECARD and assigned to
			// this player here; for id 1 its location is left unchanged.
			if (getId() != 1) {
				card.setWhere(Card.MOVECARD);
				card.setWhose(getId());
			}
			statusResponse |= OK;
			cardResponse = card.getId();
		}

		return statusResponse;

	}
	
	private void fillArr(final int[] arr, int data) {
		for (int i = arr.length - 1; i >= 0; i--) {
			arr[i] = data;
		}
	}

	/**
	 * Returns the suit 1 to 4 with the largest arr1st plus arr2nd sum, or 0 if every sum is 0. The
	 * strict comparison gives ties to the lower suit: sums 5, 0, 5, 1 give suit 1. With
	 * isNineRequired, suits whose volNine entry is 0 are skipped.
	 */
	private int getSuitSumMax(final int[] arr1st, final int[] arr2nd, boolean isNineRequired) {
		int result = 0;
		int sumResultMax = 0;
		for (int i = 1; i <= 4; i++)
			if ((!isNineRequired) || (volNine[i] != 0)) {
				int sumTemp = arr1st[i] + arr2nd[i];
				if (sumTemp > sumResultMax) {
					sumResultMax = sumTemp;
					result = i;
				}
			}
		return result;
	}
	
	@Override
	public boolean hasFace(List<Card> cards) {
		return false;
	}

	@Override
	protected Comparator<Card> createCardComparator() {
		return new Comparator<Card>(){

			@Override
			public int compare(Card card1, Card card2) {
				// The sort key is remapped suit times 100 plus rank. Suit 3 rank 14 gives 214 and
				// sorts before suit 2 rank 6 at 306.
				int iCoeffLeft = (getConverSuit(card1.getSuit()) * 100) + card1.getType();
				int iCoeffRight = (getConverSuit(card2.getSuit()) * 100) + card2.getType();
				if (iCoeffLeft < iCoeffRight) {
					return -1;
				} else if (iCoeffLeft > iCoeffRight) {
					return 1;
				} else {
					return 0;
				}
			}
			
			// Swaps the order of suits 2 and 3; any other suit code maps to 0 and sorts before all
			// of them.
			public int getConverSuit(int suitSource){
				int result = 0;
				switch (suitSource){
				case 1:
					result = 1;
					break;

				case 2:
					result = 3;
					break;

				case 3:
					result = 2;
					break;

				case 4:
					result = 4;
					break;
				}
				return result;
			}
		};
	}
}
