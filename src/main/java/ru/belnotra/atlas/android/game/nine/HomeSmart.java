/*
 * Implements a Nine game home pile that grows in both directions from the nine of its suit and
 * gives nothing back. getCardsAvailableForImp refills a shared buffer, empty meaning refused. It
 * checks the source card against the pile's blank card suit, the move counter of NineGameManager,
 * and either the given target card or the pack's extreme cards of the suit.
 */
package ru.belnotra.atlas.android.game.nine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;

public class HomeSmart extends NineSmart
{
    public static final String TAG = "HomeSmart";

    private static final long serialVersionUID = 1373191486399072599L;

    @Override
    public void addCard(Card card)
    {
        super.addCard(card);
        // Cards placed here are marked as moved after the parent has added them.
        card.setWhere(Card.MOVECARD);
    }

    @Override
    public List<Card> getSubCards(Card card)
    {
        return null;
    }

    @Override
    public TreeSet<Card> getCardsAvailableForExp()
    {
        // Clears the buffer yet returns null, so nothing can be exported.
        cardsAvailableForExp.clear();
        return null;
    }

    @Override
    public List<Card> getCardsAvailableForImp(Card src, Card target)
    {
        cardsAvailableForImp.clear();
        NineGameManager gameManager = (NineGameManager)getGameManager();
        if(getCardsSize() == 0)
        {
            // an empty pile starts with the nine of its suit; on the first move only suit 3 may open
            if(src.getType() == Card.TYPE_NINE && getBlankCard().getSuit() == src.getSuit())
            {
                if(gameManager.getNumMove() == 0 && src.getSuit() != 3)
                    return cardsAvailableForImp;
                cardsAvailableForImp.add(src);
            }
        }
        else
        {
            if(target == null)
            {
                // With no target given, the source must be adjacent to one end of the suit's
                // sequence; for instance, if cardMax has type 10 and cardMin type 8, types 7, 9 or
                // 11 pass.
                Cards pOfC = getPackOfCards();
                Card cardMax, cardMin;
                {
                    int suit = getBlankCard().getSuit();
                    cardMax = pOfC.getMax(suit, 2, 0);
                    cardMin = pOfC.getMin(suit, 2, 0);
                }
                if(src.getSuit() == getBlankCard().getSuit()
                        && (Math.abs(cardMax.getType() - src.getType()) == 1
                        || Math.abs(cardMin.getType() - src.getType()) == 1))
                    cardsAvailableForImp.add(src);
            }
            else
            {
                if(src.getSuit() == target.getSuit())
                {
                    // Adjacent in either direction, so the pile extends both upward and downward.
                    if(Math.abs(target.getType() - src.getType()) == 1)
                        cardsAvailableForImp.add(src);
                }

            }
        }
        return cardsAvailableForImp;
    }

    @Override
    public boolean hasFace(List<Card> cards)
    {
        return true;
    }

    @Override
    protected Comparator<Card> createCardComparator()
    {
        return new CardComparator();
    }

    public static final class CardComparator implements Comparator<Card>, Serializable
    {
        private static final long serialVersionUID = 9050611168075125202L;

        /**
         * Orders by type; a card compared with itself returns 0, and distinct ids never compare
         * equal, so a TreeSet keeps different cards of the same type.
         */
        public int compare(Card card1, Card card2)
        {
            if(card1.getId() == card2.getId())
                return 0;
            if(card1.getType() > card2.getType())
                return 1;
            return -1;
        }
    }

    public static final class BlankCardComparator implements Comparator<Card>, Serializable
    {
        private static final long serialVersionUID = 6379930284300972205L;

        /**
         * Cards of the same suit compare equal, so a sorted set using it holds at most one card
         * per suit.
         */
        public int compare(Card card1, Card card2)
        {
            if(card1.getSuit() == card2.getSuit())
                return 0;
            return 1;
        }
    }
}
