/*
 * Collects cards into a trick pile: each added card is appended, gets its FLAG_VIS attribute
 * cleared and is tagged as a trick card with this smart's id and with the player id from
 * bindPlayerId.
 */
package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.cardsdk.game.Card;

public class TrickSmart extends ThousandSmart {

	private static final long serialVersionUID = -256713557179812767L;

	private int playerId;

    @Override
    public void addCard(Card card) {
    	getCards().add(card);
    	card.setAttr(Card.FLAG_VIS, false);
    	card.setWhere(Card.TRICKCARD);
    	card.setBindSmartId(getId());
    	card.setWhose(playerId);
    }
    
    /**
     * Call this before addCard; until then cards are tagged with player 0.
     */
    public void bindPlayerId(int id) {
    	playerId = id;
    }
    
}
