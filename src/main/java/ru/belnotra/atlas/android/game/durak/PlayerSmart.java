package ru.belnotra.atlas.android.game.durak;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.SortedCardsComparatorWeight;

/**
 * A durak player: the sorted hand, the answer the game manager waits for, and the computer's moves.
 */
public class PlayerSmart extends DurakSmart {

	private static final long serialVersionUID = -2871920388105536412L;

	/** No answer yet. */
	public static final int RESPONSE_NONE = 0;
	/** The defender takes the cards; an attacker has nothing more to add. */
	public static final int RESPONSE_TAKE_OR_PASS = 1;
	/** The attacker has finished adding, the defender moves. */
	public static final int RESPONSE_ATTACK_DONE = 3;
	/** The attacker may add one more card. */
	public static final int RESPONSE_ATTACK_MORE = 4;
	/** The defender passed the attack on to the next player. */
	public static final int RESPONSE_TRANSLATED = 5;

	/**
	 * Not transient, so a game saved in the middle of a round resumes with the same answer.
	 */
	private int responseCode;
	private boolean responseReady;
	private Card responceCard;

	public PlayerSmart() {
		super();
	}

	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		// A loaded hand keeps its order; the trump is not known before the deal.
		if (getCardsSize() == 0)
			renewCardsCollection(0);
	}

	@Override
	public void addCard(Card card) {
		super.addCard(card);
		card.setWhere(Card.HANDCARD);
		card.setAttr(Card.FLAG_FACE, false);
	}

	@Override
	public List<Card> getSubCards(Card card) {
		// Only a card of the hand is dragged, and always alone.
		cardsAvailableForExp.clear();
		if (card.getWhere() == Card.HANDCARD)
			cardsAvailableForExp.add(card);
		return cardsAvailableForExp;
	}

	@Override
	public Card getLastCard() {
		Card result = null;
		for (Card card : getCards())
			result = card;
		return result;
	}

	/**
	 * Sorts the hand again with the current sorting option and trump.
	 */
	public void renewCardsCollection() {
		renewCardsCollection(((DurakGameManager) getGameManager()).getReferee().getStatus().suitTrump);
	}

	private void renewCardsCollection(int trump) {
		int order = ((DurakConfig) getGameManager().getGameConfig()).getOrderSortedCards();
		// Option 0 keeps the cards as dealt; a sorted hand puts every card taken or drawn in its place.
		Collection<Card> cards = order == 0 ? new ArrayList<Card>()
				: new TreeSet<Card>(new HandComparator(order, trump));
		cards.addAll(getCards());
		setCards(cards);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public boolean isResponseReady() {
		return responseReady;
	}

	public void setResponseReady(boolean responseReady) {
		this.responseReady = responseReady;
	}

	public Card getResponceCard() {
		return responceCard;
	}

	public void setResponceCard(Card responceCard) {
		this.responceCard = responceCard;
	}

	public void clearResponce() {
		responseCode = RESPONSE_NONE;
		responseReady = false;
		responceCard = null;
	}

	/**
	 * True when the hand holds a card that may go to the attack home now.
	 */
	public boolean isAvailableToAttackCards() {
		if (getCardsSize() == 0)
			return false;
		if (getAttackHomeSmart().getCardsSize() == 0)
			return true;
		for (Card card : getCards()) {
			if (isTypeOnTable(card.getType()))
				return true;
		}
		return false;
	}

	/**
	 * The computer's attack card, or null to pass. The first card is the lowest one; later only
	 * cards of a type on the table go, and while the deck lasts no trump and nothing above a ten.
	 * A card played hands the move to the defender, one card at a time.
	 */
	public Card leadAttack() {
		DurakGameManager manager = (DurakGameManager) getGameManager();
		int trump = manager.getReferee().getStatus().suitTrump;
		Card result;
		if (getAttackHomeSmart().getCardsSize() == 0) {
			result = Util.getCardMin(getCards(), true, trump);
		} else {
			boolean deckEmpty = manager.getDeckSmart().getCardsSize() == 0;
			ArrayList<Card> cards = new ArrayList<Card>();
			for (Card card : getCards()) {
				if (isTypeOnTable(card.getType()) && (deckEmpty || card.getWeight() <= Referee.TEN_WEIGHT))
					cards.add(card);
			}
			result = Util.getCardMin(cards, deckEmpty, trump);
		}
		if (result != null)
			setResponseCode(RESPONSE_ATTACK_DONE);
		return result;
	}

	/**
	 * The computer's defense card, or null to take. It translates with a card of the attack type
	 * when the rules allow it (a trump only when it cannot beat), and it beats only when every
	 * unbeaten card can be beaten, each with the cheapest card that does.
	 */
	public Card leadDefense() {
		DurakStatus status = ((DurakGameManager) getGameManager()).getReferee().getStatus();
		List<Card> attackCards = (List<Card>) getAttackHomeSmart().getCards();
		int beaten = getStruggleHomeSmart().getCardsSize();
		if (beaten >= attackCards.size())
			return null;

		ArrayList<Card> hand = new ArrayList<Card>(getCards());
		Card result = null;
		for (int i = beaten; i < attackCards.size(); i++) {
			Card beater = getBeater(hand, attackCards.get(i), status.suitTrump);
			if (beater == null) {
				result = null;
				break;
			}
			if (i == beaten)
				result = beater;
			hand.remove(beater);
		}

		if (status.canTranslated) {
			ArrayList<Card> sameType = new ArrayList<Card>();
			int type = getAttackHomeSmart().getLastCard().getType();
			for (Card card : getCards()) {
				if (card.getType() == type)
					sameType.add(card);
			}
			Card card = Util.getCardMin(sameType, result == null, status.suitTrump);
			if (card != null) {
				// The manager sends the card to the attack home on this code.
				setResponseCode(RESPONSE_TRANSLATED);
				return card;
			}
		}
		return result;
	}

	/**
	 * The cheapest card of cards that beats attackCard: a higher card of its suit, or the lowest
	 * trump against a non-trump.
	 */
	private static Card getBeater(Collection<Card> cards, Card attackCard, int trump) {
		Card result = null;
		for (Card card : cards) {
			if (card.getSuit() == attackCard.getSuit() && card.getWeight() > attackCard.getWeight()
					&& (result == null || card.getWeight() < result.getWeight()))
				result = card;
		}
		if (result == null && attackCard.getSuit() != trump)
			result = Util.getTrumpCardMin(cards, trump);
		return result;
	}

	private boolean isTypeOnTable(int type) {
		return Util.calculateCardTypeSize(getAttackHomeSmart().getCards(), type)
				+ Util.calculateCardTypeSize(getStruggleHomeSmart().getCards(), type) > 0;
	}

	/**
	 * Hand order for the sorting options 1 by suit, 2 by rank, 3 by suit with the trumps last.
	 * Ties keep the SortedCardsComparatorWeight order.
	 */
	static final class HandComparator implements Comparator<Card>, Serializable {

		private static final long serialVersionUID = 4405378216154632707L;

		private final SortedCardsComparatorWeight base = new SortedCardsComparatorWeight();
		private final int order;
		private final int trump;

		HandComparator(int order, int trump) {
			this.order = order;
			this.trump = trump;
		}

		@Override
		public int compare(Card lhs, Card rhs) {
			int result = 0;
			if (order == 3)
				result = (lhs.getSuit() == trump ? 1 : 0) - (rhs.getSuit() == trump ? 1 : 0);
			else if (order == 2)
				result = lhs.getWeight() - rhs.getWeight();
			return result != 0 ? result : base.compare(lhs, rhs);
		}
	}
}
