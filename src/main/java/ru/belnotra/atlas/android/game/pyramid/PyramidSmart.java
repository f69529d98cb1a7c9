/*
 * Base for the pyramid's card holders, keeping each holder's cards in a plain list plus reusable
 * single-move result lists. init must run before use, and again after deserialization, because the
 * manager link and result lists are transient while the card list is serialized and kept.
 * createAutoMoveCards reaches all rows and the face-up pile through the manager to find kings that
 * could be removed automatically.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.PatienceSmart;

public class PyramidSmart extends PatienceSmart {

    private static final long serialVersionUID = 90265976362394357L;

    /**
     * Scratch lists that are cleared and refilled on each query, so a returned list is overwritten
     * by the next call on the same smart.
     */
    protected transient ArrayList<Card> cardsAvailableForExp;
    protected transient ArrayList<Card> cardsAvailableForImp;
    protected transient ArrayList<Integer> mPhantomCards;

    protected transient PyramidGameManager pyramidGameManager;
    private List<Card> myCards;

    public PyramidSmart() {
    }

    @Override
    public void init(int id, GameManager gameManager) {
        super.init(id, gameManager);
        pyramidGameManager = (PyramidGameManager) gameManager;
        cardsAvailableForExp = new ArrayList<Card>(1);
        cardsAvailableForImp = new ArrayList<Card>(1);
        // A card list restored by deserialization is kept; only a fresh smart gets a new empty
        // one.
        if (getCards() == null) {
            setCards(new ArrayList<Card>());
        }
    }

    @Override
    public Collection<Card> getCards() {
        return myCards;
    }

    @Override
    public void setCards(Collection<Card> myCards) {
        // The collection must be a List, because index access relies on it; any other type fails
        // this cast.
        this.myCards = (List<Card>) myCards;
    }

    public List<Card> getResponseToClick(Card card) {
        return null;
    }

    public Card getLastCard() {
        // An empty holder gives the blank card rather than null.
        return myCards.isEmpty() ? getBlankCard() : myCards.get(myCards.size() - 1);
    }

    public Card getCardAt(int index) {
        return myCards.get(index);
    }

    @Override
    public void initAutoMoveCards() {
        // Sized for four cards, matching the four kings of a deck; the lists grow if more are
        // added.
        final int maxCount = 4;
        mPhantomCards = new ArrayList<Integer>(maxCount);
        mAutoMoveCards = new ArrayList<Card>(maxCount);
    }

    // attribute 512: phantom placeholder of a removed card
    public List<Card> createAutoMoveCards(int typeInit) {
        // Must follow initAutoMoveCards. Ids already collected count as removed, which lets one
        // king uncover another in the same pass.
        mAutoMoveCards.clear();
        mPhantomCards.clear();

        List<PyramidSmart> mRowSmarts = pyramidGameManager.getRowSmarts();

        int len = mRowSmarts.size();

        // Rows are walked from the bottom up, so a king collected lower down can free one above it
        // within the same call.
        for (int i = len - 1; i > -1; --i) {
            PyramidSmart smartUp = mRowSmarts.get(i);
            PyramidSmart smartDown = i + 1 < len ? mRowSmarts.get(i + 1) : null;
            if (smartDown == null) {
                // In the bottom row no card is covered, so every king that is not a phantom
                // qualifies.
                for (Card cardUp : ((PyramidSmart) smartUp).getCards()) {
                    Integer cardUpId = cardUp.getId();
                    if (!cardUp.isAttr(512) && !mPhantomCards.contains(cardUpId) &&
                            cardUp.getWeight() == Referee.KING_WEIGHT) {
                        mAutoMoveCards.add(cardUp);
                        mPhantomCards.add(cardUpId);
                    }
                }
            } else {
                for (int index = 0; index < smartUp.getCardsSize(); index++) {
                    Card cardUp = smartUp.getCardAt(index);
                    Integer cardUpId = cardUp.getId();
                    if (!cardUp.isAttr(512) && !mPhantomCards.contains(cardUpId)) {
                        // A card at index k is covered by cards k and k+1 of the row below, so the
                        // lower row must hold one more card than this one. Example: row 2 card 1
                        // is free once row 3 cards 1 and 2 are phantoms or collected.
                        Card cardDown1 = smartDown.getCardAt(index);
                        Card cardDown2 = smartDown.getCardAt(index + 1);
                        Integer cardDownId1 = cardDown1.getId();
                        Integer cardDownId2 = cardDown2.getId();
                        if (cardUp.getWeight() == Referee.KING_WEIGHT &&
                                (cardDown1.isAttr(512) || mPhantomCards.contains(cardDownId1)) &&
                                (cardDown2.isAttr(512) || mPhantomCards.contains(cardDownId2))) {
                            mAutoMoveCards.add(cardUp);
                            mPhantomCards.add(cardUpId);
                        }
                    }
                }
            }
        }
        PyramidSmart deckFaceSmart = pyramidGameManager.getDeckFaceSmart();
        // The face-up pile is read from the top down and stops at the first live card that is not
        // a king, because that card covers everything beneath it.
        for (int i = deckFaceSmart.getCardsSize() - 1; i > -1; i--) {
            Card cardUp = deckFaceSmart.getCardAt(i);
            Integer cardUpId = cardUp.getId();
            if (!cardUp.isAttr(512) && !mPhantomCards.contains(cardUpId)) {
                if (cardUp.getWeight() == Referee.KING_WEIGHT) {
                    mAutoMoveCards.add(cardUp);
                    mPhantomCards.add(cardUpId);
                } else {
                    break;
                }
            }
        }

        return mAutoMoveCards;
    }
}
