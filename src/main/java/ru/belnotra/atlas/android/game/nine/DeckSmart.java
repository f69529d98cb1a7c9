/*
 * Implements the Nine game's deck pile, which starts empty, has no sub-card selection and accepts
 * no imports.
 */
package ru.belnotra.atlas.android.game.nine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

public class DeckSmart extends NineSmart
{
    public static final String TAG = "DeckSmart";

    private static final long serialVersionUID = 371199368139873017L;

    @Override
    public void init(int smartManagerId, GameManager gameManager)
    {
        super.init(smartManagerId, gameManager);
        // Replaces any card list with a new empty one on each init.
        setCards(new ArrayList<Card>());
    }

    @Override
    public Vector<Card> getSubCards(Card card)
    {
        return null;
    }

    @Override
    public Vector<Card> getCardsAvailableForImp(Card src, Card target)
    {
        return null;
    }

    @Override
    protected Comparator<Card> createCardComparator()
    {
        // Uses the library's default card ordering instead of the Nine home pile's comparator.
        return new Smart.CardComparator();
    }
}
