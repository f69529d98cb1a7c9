/*
 * Base pile for durak. Its cards live in the myCards field behind getCards and setCards, and two
 * transient lists hold import and export candidates that subclasses refill. init must run before
 * those lists are used. bindHomeSmarts stores the attack and defense piles that DefenseHomeSmart
 * reads.
 */
package ru.belnotra.atlas.android.game.durak;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.SortedCardsComparatorWeight;

public class DurakSmart extends Smart {

	private static final long serialVersionUID = 8745407881992552013L;
	
	@SuppressWarnings("unused")
	private static final String TAG = "DurakSmart";
	
	/**
	 * Transient, so a deserialized pile has null lists until init recreates them.
	 */
	protected transient ArrayList<Card> cardsAvailableForImp;
	
	protected transient ArrayList<Card> cardsAvailableForExp;
	
	private Collection<Card> myCards;
	/**
	 * Unlike myCards, these links are transient and must be set again with bindHomeSmarts after
	 * deserialization.
	 */
	private transient AttackHomeSmart attackHomeSmart;
	private transient AttackHomeSmart struggleHomeSmart;
	
	
	@Override
	public void init(int id, GameManager gameManager) {
		super.init(id, gameManager);
		
		cardsAvailableForExp = new ArrayList<Card>(1);
		cardsAvailableForImp = new ArrayList<Card>(14);
        // An existing collection is kept, and only a missing one is replaced by an empty
        // ArrayList.
        if(getCards() == null)
        	setCards(new ArrayList<Card>());
	}
	
	public void bindHomeSmarts(AttackHomeSmart attackHomeSmart,
			AttackHomeSmart struggleHomeSmart) {
		this.attackHomeSmart = attackHomeSmart;
		this.struggleHomeSmart = struggleHomeSmart;
	}
	
	public AttackHomeSmart getAttackHomeSmart() {
		return attackHomeSmart;
	}

	public AttackHomeSmart getStruggleHomeSmart() {
		return struggleHomeSmart;
	}

	@Override
	public Card getLastCard() {
		@SuppressWarnings("unchecked")
		List<Card> cards = (List<Card>) getCards();
		return cards.size() == 0 ? null : cards.get(cards.size() - 1);
	}

	@Override
	public Collection<Card> getCards() {
		return myCards;
	}

	@Override
	public void setCards(Collection<Card> myCards) {
		this.myCards = myCards;
	}

	@Override
	public void removeCard(Card card) {
		boolean remove = getCards().remove(card);
		// A card that is not found is only logged, and nothing is thrown.
		if (!remove)
			Log.e(TAG, "removeCard error card "+card.getImageName()+"smart id="+getId());
	}
	
	@Override
	protected Comparator<Card> createCardComparator() {
		return new SortedCardsComparatorWeight();
	}
	
	public void setScore(int score) {}

}
