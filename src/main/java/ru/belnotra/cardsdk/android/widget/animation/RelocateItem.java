/*
 * Describes one group of cards moving from a source slot to a target slot, with face-up flags at
 * both ends and a sort index used by RelocateData's ordering. The copy constructor either shares
 * or duplicates the card lists, and getSrcView picks the view to animate.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;

public class RelocateItem implements Serializable {

	private static final long serialVersionUID = -2241262783720610033L;
	
	public transient List<Card> srcCloneCards;
	
	public List<Card> cards;
	
	public int srcSmartId;
	
	public int targetSmartId;
	
	public boolean fromFace;
	
	public boolean toFace;
	
	public transient View srcView;
	
	public boolean inversion = true;
	
	/**
	 * Transient, and field initializers are skipped on deserialization, so a read-back item has
	 * index 0, not -1, and sorts by that value.
	 */
	public transient int index = -1;
	
	public RelocateItem() {}
	
	/**
	 * srcView is always shared. With isDeep true each Card in both lists is copied through Card's
	 * copy constructor into new lists, and a null list stays null. With isDeep false both lists
	 * are shared.
	 */
	public RelocateItem(RelocateItem relocateItem, boolean isDeep) {
		srcSmartId = relocateItem.srcSmartId;
		targetSmartId = relocateItem.targetSmartId;
		fromFace = relocateItem.fromFace;
		toFace = relocateItem.toFace;
		inversion = relocateItem.inversion;
		index = relocateItem.index;
		srcView = relocateItem.srcView;
		if (isDeep == false) {
			srcCloneCards = relocateItem.srcCloneCards;
			cards = relocateItem.cards;
		} else {
			if (relocateItem.cards != null) {
				cards = new ArrayList<Card>(relocateItem.cards.size());
				Iterator<Card> i = relocateItem.cards.iterator();
				while (i.hasNext()) {
					Card card = i.next();
					cards.add(new Card(card));
				}
			}
			if (relocateItem.srcCloneCards != null) {
				srcCloneCards = new ArrayList<Card>(relocateItem.srcCloneCards.size());
				Iterator<Card> i = relocateItem.srcCloneCards.iterator();
				while (i.hasNext()) {
					Card card = i.next();
					srcCloneCards.add(new Card(card));
				}
			}
		}
	}
	
	/**
	 * With no explicit srcView the card's tag is used, so that tag must hold a View or the cast
	 * throws.
	 */
	public View getSrcView(Card card) {
		if (srcView == null) {
			return (View) card.getTag();
		}
		return srcView;
	}
}
