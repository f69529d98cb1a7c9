/*
 * Records one card move as a source and target smart id plus the ids of the moved cards, so a move
 * holds no Card objects and must be resolved against a Cards source when read. Flags for reversed
 * order and tick movement, two statuses and a z-ordering value travel with it. getId tells a plain
 * move (0) from a MoveLog (1), which subclasses it.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Информация о ходе в игре.
 */
public class Move implements Serializable {

    private static final long serialVersionUID = 1247542651120165018L;
    public static final int MOVE_ID = 0;
    public static final int MOVELOG_ID = 1;
    private int srcSmartId, targetSmartId;
    private ArrayList<Integer> cardsId;
    private boolean reversCards = false;
    private boolean tickMoved = false;
    public int zOrdering;
    private Status currentStatus, futureStatus;

    /**
     * Only this constructor calls the overridable init. The card constructors skip it, and cardsId
     * stays null here, so getCards then yields an empty list.
     */
    public Move() {
        init();
    }

    /**
     * Copies only the ids of the cards, in list order, and cards must not be null.
     */
    public Move(int srcSmartId, int traSmartId, List<Card> cards) {
        this.srcSmartId = srcSmartId;
        this.targetSmartId = traSmartId;
        cardsId = new ArrayList<>(cards.size());
        for (Card card : cards) {
            cardsId.add(card.getId());
        }
    }

    public Move(int srcSmartId, int traSmartId, Card card) {
        this.srcSmartId = srcSmartId;
        this.targetSmartId = traSmartId;
        cardsId = new ArrayList<Integer>(1);
        cardsId.add(card.getId());
    }

    /**
     * Hook run from the no-arg constructor before any subclass field initializers or constructor
     * body, so an override sees subclass fields at their default values.
     */
    public void init() {
    }

    public int getId() {
        return MOVE_ID;
    }

    public int getSrcSmartId() {
        return srcSmartId;
    }

    public void setSrcSmartId(int srcSmartId) {
        this.srcSmartId = srcSmartId;
    }

    public int getTargetSmartId() {
        return targetSmartId;
    }

    /**
     * Builds a new list on each call by looking up each stored id in cardSource, keeping the
     * stored order.
     */
    public List<Card> getCards(Cards cardSource) {
        ArrayList<Card> cards = new ArrayList<>();

        if (cardsId != null) {
            for (Integer cardId : cardsId) {
                cards.add(cardSource.getCard(cardId));
            }
        }

        return cards;
    }

    /**
     * Reverses only when the flag is set and there are two or more cards. For example, ids 3, 7, 9
     * come back as the cards for 9, 7, 3, while zero or one card is returned unchanged.
     */
    public List<Card> getRevesrCards(Cards cardSource) {
        List<Card> cards = getCards(cardSource);
        if (isReversCards() && cards.size() > 1) {
            ArrayList<Card> reversCards = new ArrayList<>(cards.size());
            for (int i = cards.size() - 1; i > -1; i--) {
                reversCards.add(cards.get(i));
            }
            cards = reversCards;
        }

        return cards;
    }

    public Status getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(Status currentStatus) {
        this.currentStatus = currentStatus;
    }

    public Status getFutureStatus() {
        return futureStatus;
    }

    public void setFutureStatus(Status futureStatus) {
        this.futureStatus = futureStatus;
    }

    public boolean isReversCards() {
        return reversCards;
    }

    public void setReversCards(boolean reversCards) {
        this.reversCards = reversCards;
    }

    public boolean isTickMoved() {
        return tickMoved;
    }

    public void setTickMoved(boolean tickMoved) {
        this.tickMoved = tickMoved;
    }

}
