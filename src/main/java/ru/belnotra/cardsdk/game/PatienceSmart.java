/*
 * Works out which top cards can travel automatically to home piles. Before createAutoMoveCards
 * runs, initAutoMoveCards must create the working lists, and mSmratCards (candidate lists, last
 * card on top) and mTargetWhoses (home lists keyed by target smart id) must be filled. The method
 * consumes them, moving cards from candidate lists onto home lists and tagging each with its
 * target. mAllHomeCards gathers every card placed home across calls until initAutoMoveCards runs
 * again.
 */
package ru.belnotra.cardsdk.game;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Определить набор карт для автоматического переноса хода.
 */

public abstract class PatienceSmart extends Smart {

    private static final long serialVersionUID = 5137844304293770985L;

    public static final int AUTO_MOVE_ALL = 0, AUTO_MOVE_MIN = 1;
    protected transient SparseArray<ArrayList<Card>> mTargetWhoses;
    protected transient ArrayList<ArrayList<Card>> mSmratCards;
    /**
     * The returned list is this field itself, and it is cleared at the start of each
     * createAutoMoveCards call.
     */
    protected transient ArrayList<Card> mAllHomeCards, mAutoMoveCards;

    public void initAutoMoveCards() {
        mSmratCards = new ArrayList<>();
        mTargetWhoses = new SparseArray<>();
        mAllHomeCards = new ArrayList<>();
        mAutoMoveCards = new ArrayList<>();
    }

    public List<Card> createAutoMoveCards(int autoMove) {
        mAutoMoveCards.clear();

        // iny counts passes that added nothing. The check compares against the size from before
        // the previous pass, so the loop ends one pass after the second unproductive pass, or once
        // every candidate list is gone.
        int oldSizeAutoMoveCards = -1, iny = 2;
        while (!mSmratCards.isEmpty() && iny > 0) {

            if (oldSizeAutoMoveCards == mAutoMoveCards.size())
                iny--;

            oldSizeAutoMoveCards = mAutoMoveCards.size();
            for (int it = 0; it < mSmratCards.size(); it++) {
                ArrayList<Card> cards = mSmratCards.get(it);

                // Only the last card of a list is tried, and at most one card per list per pass,
                // since each placement breaks out of the home search.
                if (cards.size() > 0) {

                    Card card = cards.get(cards.size() - 1);

                    // ищем дом
                    for (int ix = 0; ix < mTargetWhoses.size(); ix++) {
                        int targetSmartId = mTargetWhoses.keyAt(ix);
                        ArrayList<Card> homeCards = mTargetWhoses.get(targetSmartId);

                        // An empty home accepts only an ace.
                        if (homeCards.size() == 0) {
                            // туз только
                            if (card.getType() == Card.TYPE_ACE) {
                                cards.remove(card);
                                homeCards.add(card);
                                mAllHomeCards.add(card);
                                card.setTargetWhose(targetSmartId);
                                mAutoMoveCards.add(card);

                                break;
                            }
                        } else {
                            // проверка списка домов
                            // проверка масти
                            Card homeCard = homeCards.get(homeCards.size() - 1);

                            // An ace on top counts as 1, so a home topped by an ace takes a
                            // same-suit card of type 2, and one topped by type 5 takes type 6.
                            int tyCard1 = homeCard.getType() == Card.TYPE_ACE ? 1 : homeCard.getType();
                            boolean isCan;

                            // In any mode other than AUTO_MOVE_ALL, a card above TYPE_TWO goes
                            // home only when GameUtil.getVolCards reports 2 among the home cards
                            // for two filters. Both filters take the rank one lower, with the suit
                            // pair chosen from the card's suit.
                            if (autoMove != AUTO_MOVE_ALL && card.getType() > Card.TYPE_TWO) {
                                GameUtil.CardFilter cardFilter1 = new GameUtil.CardFilter(),
                                        cardFilter2 = new GameUtil.CardFilter();
                                cardFilter1.type = card.getType() - 1;
                                cardFilter2.type = cardFilter1.type;

                                if (card.getSuit() == 2 || card.getSuit() == 1) {
                                    cardFilter1.suit = 3;
                                    cardFilter2.suit = 4;
                                } else {
                                    cardFilter1.suit = 2;
                                    cardFilter2.suit = 1;
                                }

                                isCan = GameUtil.getVolCards(mAllHomeCards, cardFilter1, cardFilter2) == 2;
                            } else {
                                isCan = true;
                            }

                            if (isCan && homeCard.getSuit() == card.getSuit() && (card.getType() - tyCard1) == 1) {
                                cards.remove(card);
                                homeCards.add(card);
                                mAllHomeCards.add(card);
                                card.setTargetWhose(targetSmartId);

                                mAutoMoveCards.add(card);

                                break;
                            }

                        }

                    }
                } else {
                    // Emptied lists are dropped from mSmratCards, and once all are gone the outer
                    // loop ends.
                    mSmratCards.remove(cards);
                }
            }

        }

        return mAutoMoveCards;
    }

}
