/*
 * Implements a FreeCell foundation pile that accepts cards but never gives any back. It takes only
 * a source's top card: an ace when the pile is empty, otherwise the next card up in the same suit.
 * Redefining isNecessarySuit as a same-suit test also changes the inherited helpers for this pile.
 */
package ru.belnotra.atlas.android.game.freecell;

import java.util.List;
import java.util.Vector;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class HomeSmart extends FreeCellSmart
{
    private static final long serialVersionUID = -9046212827507578936L;

    @Override
    public List<Card> getCardsAvailableForImp(Card src, Card target)
    {
        // Clears the inherited export buffer, which holds the single accepted ace.
        this.cardsAvailableForExp.clear();
        Smart smart = getGameManager().getSmartsMap().get(src.getWhose());
        if(smart == null) return cardsAvailableForImp;
        // Only the top card of the source pile may go home.
        if(!smart.getLastCard().equals(src)) return cardsAvailableForImp;
        List<Card> result;
        if(getCardsSize() == 0)
        {
            Card lastCard = smart.getLastCard();
            if(lastCard != null && lastCard.getType() == Card.TYPE_ACE && !lastCard.equals(smart.getBlankCard()))
            {
                cardsAvailableForExp.add(lastCard);
                result = cardsAvailableForExp;
            }
            else
                result = null;
        }
        else
            result = getFromAnyAndBelow(src, target);
        return result;
    }

    @Override
    public List<Card> getSubCards(Card card)
    {
        return null;
    }

    @Override
    public List<Card> getSubCards(Card card, int freecell)
    {
        return null;
    }

    @Override
    public List<Card> getCardsAvailableForExp()
    {
        return null;
    }

    @Override
    protected boolean isNecessarySuit(Card src, Card target)
    {
        return src.getSuit() == target.getSuit();
    }

    /**
     * Overloads the inherited getFromAnyAndBelow(Smart) instead of overriding it.
     */
    protected List<Card> getFromAnyAndBelow(Card src, Card target)
    {
        Vector<Card> cards = new Vector<Card>();
        int targetType = target.getType();
        // an ace (type 14) counts as 1 on the home pile
        if(targetType == 14)
            targetType = 1;
        // For example, an ace target becomes 1 and a two of the same suit gives 2 - 1 = 1, so it
        // is accepted.
        if(isNecessarySuit(src, target) && src.getType() - targetType == 1)
            cards.add(src);
        return cards;
    }

    @Override
    public boolean hasSelectableCard(Card card)
    {
        return true;
    }
}
