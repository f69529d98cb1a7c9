/*
 * Base holder for this game's card containers. It keeps its cards in its own collection and sorts
 * them by card weight. On each init it recreates the transient lists of cards available for moves
 * out of and into the holder.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.SortedCardsComparatorWeight;

public class ThousandSmart extends Smart {
	private static final long serialVersionUID = 8058137390165734098L;
	private static final String TAG = "ThousandSmart";
	private Collection<Card> myCards;
	
	/**
	 * cards that are available for exported move
	 */
	protected transient ArrayList<Card> cardsAvailableForExp;
	
	/**
	 * cards that are available for imported move
	 */
	protected transient ArrayList<Card> cardsAvailableForImp;

	@Override
	public void init(int id, GameManager referee) {
		super.init(id, referee);

		cardsAvailableForExp = new ArrayList<Card>(1);
		cardsAvailableForImp = new ArrayList<Card>(14); // capacity has sufficient value

        if (getCards() == null) {
            setCards(new ArrayList<Card>());
        }
	}

	@Override
	public Collection<Card> getCards() {
		return myCards;
	}

	@Override
	public void setCards(Collection<Card> cards) {
		myCards = cards;
	}
	
	public void setScore(int score) {}
	
	@Override
	public void removeCard(Card card) {
		boolean res = getCards().remove(card);

		if (!res) {
			Log.e(TAG, "removeCard error card " + card.getImageName() +"smart id=" + getId());
		}
	}

	@Override
	protected Comparator<Card> createCardComparator() {
		return new SortedCardsComparatorWeight();
	}
}
