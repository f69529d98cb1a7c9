/*
 * Implements the move rules for a FreeCell tableau pile, built on a card list plus two reusable
 * result buffers. Moves are checked in pairs: the target's getCardsAvailableForImp finds the
 * source pile through the game manager. When the target is empty it calls the source's
 * getSubCards; otherwise it takes the source's getCardsAvailableForExp and keeps the tail that
 * fits on the target's last card. Run length is capped by the number of empty piles that
 * getAllFreeCell counts. createAutoMoveCards copies every pile into inherited collections before
 * PatienceSmart takes over.
 */
package ru.belnotra.atlas.android.game.freecell;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.PatienceSmart;
import ru.belnotra.cardsdk.game.Smart;

public class FreeCellSmart extends PatienceSmart
{
    private static final long serialVersionUID = -375432355387790132L;

    /**
     * Returned directly to callers and cleared on each use, so a result stays valid only until the
     * next query on the same object; transient, so it is rebuilt in init rather than serialized.
     */
    protected transient ArrayList<Card> cardsAvailableForExp;
    protected transient ArrayList<Card> cardsAvailableForImp;

    /**
     * Not transient, so the cards survive serialization; init creates a list only when none is
     * present.
     */
    private ArrayList<Card> myCards;

    private static final String TAG = "FreeCellSmart";

    @Override public void init(int smartManagerId, GameManager gameManager)
    {
        super.init(smartManagerId, gameManager);
        // After deserialization both transient buffers are null, so init must run before any rule
        // query.
        cardsAvailableForExp = new ArrayList<Card>(20);
        cardsAvailableForImp = new ArrayList<Card>(14);
        if(getCards() == null)
            setCards(new ArrayList<Card>());
    }

    @Override
    public Collection<Card> getCards()
    {
        return myCards;
    }

    @Override
    public void setCards(Collection<Card> cards)
    {
        // The cast requires an ArrayList; any other collection fails with ClassCastException.
        myCards = (ArrayList<Card>)cards;
    }

    @Override
    public List<Card> getSubCards(Card card)
    {
        return getSubCards(card, getAllFreeCell());
    }

    /**
     * Returns the card and every card above it when they form a run descending by one in
     * alternating colours whose length minus one is at most freecell; otherwise returns null,
     * including for a null card, an empty pile or a card not in the pile.
     */
    public List<Card> getSubCards(Card card, int freecell)
    {
        if(card == null || myCards.isEmpty()) return null;
        int ix = myCards.indexOf(card);
        if(ix < 0)
        {
            Log.e(TAG, "error getSubCards card no found " + card);
            return null;
        }
        int size = myCards.size();
        cardsAvailableForExp.clear();
        // The top card alone is always movable, whatever freecell is.
        if(ix + 1 == size)
        {
            cardsAvailableForExp.add(card);
            return cardsAvailableForExp;
        }
        else
        {
            int i = ix;
            int len = myCards.size();
            // Stops at the first pair that breaks the run; i then points at the last card of the
            // unbroken run.
            for(; i < len && i + 1 < len; i++)
            {
                Card card1 = myCards.get(i);
                Card card2 = myCards.get(i + 1);
                int sumType = card1.getType() - card2.getType();
                boolean necessarySuit = isNecessarySuit(card1, card2);
                if(!necessarySuit || sumType != 1) break;
            }
            // Pile of 5 with the card at index 2 and an unbroken run: i ends at 4, i - ix = 2, so
            // at least 2 free cells are needed to move 3 cards.
            if(i + 1 >= len && i - ix <= freecell)
            {
                cardsAvailableForExp.addAll(myCards.subList(ix, myCards.size()));
                return cardsAvailableForExp;
            }
        }
        return null;
    }

    @Override
    public List<Card> getCardsAvailableForImp(Card src, Card traget)
    {
        // Requires that the source card's owner maps to a FreeCellSmart; any other type fails the
        // cast.
        FreeCellSmart srcSmart = (FreeCellSmart)getGameManager().getSmartsMap().get(src.getWhose());
        List<Card> result;
        if(myCards.size() == 0)
        {
            int allfc = getAllFreeCell();
            // One is subtracted because this empty pile is itself counted by getAllFreeCell but
            // cannot hold a card during the move.
            result = srcSmart.getSubCards(src, allfc - 1);
        }
        else
        {
            result = getFromAnyAndBelow(srcSmart);
        }
        return result;
    }

    protected List<Card> getFromAnyAndBelow(Smart srcSmart)
    {
        cardsAvailableForImp.clear();

        boolean flag = false;
        Card myLastCard = getLastCard();
        // This may be the source pile's own export buffer, which is valid only until that pile is
        // queried again.
        List<Card> cardsSrc = (List<Card>)srcSmart.getCardsAvailableForExp();
        if(cardsSrc == null) return null;
        for(int i = 0; i < cardsSrc.size(); i++)
        {
            Card card = cardsSrc.get(i);
            // Once a card fits on the last card the flag stays set, so that card and every card
            // after it are taken; for example, with a black eight on top, the run red nine, black
            // eight, red seven yields only the red seven.
            if(!flag)
            {
                if(isNecessarySuit(card, myLastCard) && myLastCard.getType() - card.getType() == 1)
                    flag = true;
                else
                    flag = false;
            }
            if(flag)
                cardsAvailableForImp.add(card);
        }
        // Returns an empty list, not null, when no source card fits.
        return cardsAvailableForImp;
    }

    @Override
    public List<Card> getCardsAvailableForExp()
    {
        List<Card> result = null;
        int min;
        if(myCards.size() != 0)
        {
            cardsAvailableForExp.clear();
            cardsAvailableForExp.add(myCards.get(myCards.size() - 1));
            int allfc = getAllFreeCell();
            // Limits the run to allfc + 1 cards: with 10 cards and 2 free cells, min is 7, so i
            // runs 9 and 8 and up to 3 cards are returned.
            min = Math.max(-1, myCards.size() - allfc - 1);
            for(int i = myCards.size() - 1; i > min; i--)
            {
                if(i - 1 < 0) break;
                Card card1 = myCards.get(i);
                Card card2 = myCards.get(i - 1);
                int sumType = card2.getType() - card1.getType();
                boolean necessarySuit = isNecessarySuit(card1, card2);
                if(!necessarySuit || sumType != 1) break;
                // Inserting at index 0 keeps the result in pile order, with the lowest pile card
                // first.
                cardsAvailableForExp.add(0, card2);
            }
            result = cardsAvailableForExp;
        }
        return result;
    }

    // True when the two cards are of opposite colours (suits 1 and 2 form one colour)
    protected boolean isNecessarySuit(Card src, Card target)
    {
        int suitSrcSign;
        {
            int suit = src.getSuit();
            if(suit == 1 || suit == 2)
                suitSrcSign = -1;
            else
                suitSrcSign = 1;
        }
        int suitTargetSign;
        {
            int suit = target.getSuit();
            if(suit == 1 || suit == 2)
                suitTargetSign = -1;
            else
                suitTargetSign = 1;
        }
        return suitSrcSign * suitTargetSign < 0;
    }

    @Override
    public List<Card> createAutoMoveCards(int modeId)
    {
        Collection<Smart> smarts = getGameManager().getSmartsMap().values();
        // In mode 0, auto-moving proceeds only if every non-empty column is one ordered run from
        // its first card.
        if(modeId == 0)
        {
            for(Smart smart : smarts)
            {
                switch(smart.getName())
                {
                    case Smart.SMART_NAME_COLUMN:
                        if(smart.getCardsSize() > 0)
                        {
                            Card firstCard = smart.getFirstCard();
                            // A freecell limit of 52 removes the length cap, so the test covers
                            // the whole column.
                            List<Card> cards = ((FreeCellSmart)smart).getSubCards(firstCard, 52);
                            if(cards == null || cards.size() != smart.getCardsSize()) return null;
                        }
                        break;
                }
            }
        }
        // The inherited collections are refilled with copies on every call, so the parent method
        // works on a snapshot of all piles.
        mSmratCards.clear();
        mTargetWhoses.clear();
        mAllHomeCards.clear();
        for(Smart smart : smarts)
        {
            switch(smart.getName())
            {
                case Smart.SMART_NAME_COLUMN:
                case Smart.SMART_NAME_STORE:
                    if(smart.getCardsSize() > 0)
                        mSmratCards.add(new ArrayList<Card>(smart.getCards()));
                    break;
                case Smart.SMART_NAME_HOME:
                    ArrayList<Card> list = new ArrayList<Card>(smart.getCards());
                    mAllHomeCards.addAll(list);
                    mTargetWhoses.put(smart.getId(), list);
                    break;
            }
        }
        List<Card> result = super.createAutoMoveCards(modeId);
        return result;
    }

    @Override
    public Card getLastCard()
    {
        // An empty pile reports its blank card, so rule checks compare against that placeholder
        // instead of null.
        return myCards.isEmpty() ? getBlankCard() : myCards.get(myCards.size() - 1);
    }

    // Counts empty smarts, not counting the home (2) and store (5) ones
    private int getAllFreeCell()
    {
        Collection<Smart> smarts = getGameManager().getSmartsMap().values();
        int freecell = 0;
        for(Smart smart : smarts)
        {
            // Every other empty pile counts, including empty store piles.
            if(smart.getName() == Smart.SMART_NAME_HOME || smart.getName() == Smart.SMART_NAME_NEWDECK) continue;
            if(smart.getCardsSize() == 0) freecell++;
        }
        return freecell;
    }

    @Override
    public boolean hasSelectableCard(Card card)
    {
        // An empty pile is always selectable; otherwise the card must head a run that the current
        // free cells allow moving.
        if(getCardsSize() == 0)
            return true;
        List<Card> subCard = getSubCards(card);
        return subCard != null && subCard.size() > 0;
    }

    @Override
    public boolean hasFace(List<Card> cards)
    {
        // Cards on these piles are always treated as face up.
        return true;
    }
}
