/*
 * Implements a FreeCell free cell that holds one card. It accepts a card only while empty, and
 * exports everything it holds.
 */
package ru.belnotra.atlas.android.game.freecell;

import java.util.List;
import java.util.Vector;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class StoreSmart extends FreeCellSmart
{
    private static final long serialVersionUID = -8982816440620235717L;

    @Override
    public Vector<Card> getCardsAvailableForImp(Card src, Card target)
    {
        Vector<Card> result = null;
        Smart smart = getGameManager().getSmartsMap().get(src.getWhose());
        // A card is accepted only while the cell is empty.
        if(getCardsSize() == 0)
        {
            @SuppressWarnings("unchecked")
            List<Card> srcExpCard = (List<Card>)smart.getCardsAvailableForExp();
            if(srcExpCard != null && srcExpCard.size() != 0)
            {
                // The last exportable card of the source must be the card being moved and not its
                // blank placeholder, so only a single top card can enter.
                Card card = srcExpCard.get(srcExpCard.size() - 1);
                if(card != null && !card.equals(smart.getBlankCard()))
                {
                    if(card.equals(src))
                    {
                        result = new Vector<Card>(1);
                        result.add(card);
                    }
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Card> getCardsAvailableForExp()
    {
        // The whole content is exportable, which for one cell is at most its one card.
        return (List<Card>)getCards();
    }

    @Override
    public boolean hasSelectableCard(Card card)
    {
        return true;
    }
}
