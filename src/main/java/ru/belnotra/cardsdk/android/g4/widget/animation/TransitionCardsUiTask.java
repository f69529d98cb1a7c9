/*
 * Moves cards from one card layout to another and animates the move. run first splits any
 * relocation whose dragged card is not its first card. For each item whose layouts exist, it adds
 * the cards to the target at once. It then either removes the source copies immediately or hides
 * the new target views and builds a Transition. A task posted to the main view places each
 * Transition's fly layout in one shared container and runs the animate action unless the last
 * Transition's start returned false.
 */
package ru.belnotra.cardsdk.android.g4.widget.animation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.belnotra.cardsdk.android.g4.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;

public final class TransitionCardsUiTask implements Runnable {
	static final String TAG = "TransitionCardsUiTask";
	
	
	public static final String TAG_FLYVIEW = "flyView";
	
	/**
	 * Copies the controller's deck design, card density, main view and layout map; run and the
	 * posted task read only these fields.
	 */
	public TransitionCardsUiTask(RelocateData data) {
		this.mRelocateData = data;
		mAnimateAction = data.animateAction;
		
		GameScreenController gsc = data.gsc; 
		mDesignDeck = gsc.getGameConfig().getDesignDeck();
		mCardDensityDpi = gsc.getCardDensityDpi();
		
		mMainView = gsc.getGameMainView();
		mCardLayouts = gsc.cardLayouts;
		mZOrdering = data.zOrdering;
	}

	private RelocateData mRelocateData;
	
	private GameManager.AnimateAction mAnimateAction;
	
	private int mDesignDeck; 
	private int mCardDensityDpi;
	
	private ViewGroup mMainView;
	
	private SparseArray<CardLayout> mCardLayouts;
	
	/**
	 * The low bit decides child drawing order in the fly container: an even value enables it, and
	 * run sets 3 after any split, which disables it.
	 */
	private int mZOrdering;

	@Override
	public void run() {
		// With nothing to move, the animate action runs at once on the calling thread, without
		// posting.
		if (mRelocateData.relocateItems.size() == 0) {
			mAnimateAction.run();
			return;
		}
		
		ArrayList<RelocateItem> relocateItems = new ArrayList<RelocateItem>();
		CardLayout srcCardLayout;
		
		for (RelocateItem ri : mRelocateData.relocateItems) {
			int splitIndex = -1;
			
			if (ri.cards.size() > 1) {
				srcCardLayout = mCardLayouts.get(ri.srcSmartId);
				
				if (srcCardLayout == null)
					continue;
				
				Card card;
				Point p;
				
				// find the first card that is being dragged by the user
				for (int i = 0; i < ri.cards.size(); i++) {
					card = ri.cards.get(i);
					
					p = srcCardLayout.getPointMovedView(card.getId());
					
					if (p != null) {
						splitIndex = i;
						break;
					}
				}
			}
			
			// Only a dragged card after the first one splits the item: for five cards dragged at
			// index 2, the parts are cards 0-1 and cards 2-4. Index 0 or -1 keeps the item whole.
			if (splitIndex > 0) {
				RelocateItem prip;
				RelocateItem nextRelocate; 
				
				ArrayList<Card> cards = new ArrayList<Card>(ri.cards.subList(0, splitIndex));
				ArrayList<Card> cards1 = new ArrayList<Card>(ri.cards.subList(splitIndex, ri.cards.size()));
				
				prip = new RelocateItem(ri, false);
				nextRelocate = new RelocateItem(ri, false);
				prip.cards = cards;
				nextRelocate.cards = cards1;
				relocateItems.add(prip);
				relocateItems.add(nextRelocate);
				
				mZOrdering = 3;
			}
			else 
				relocateItems.add(ri);
		}
		
		final ArrayList<Transition> transitions = new ArrayList<Transition>(relocateItems.size());
		
		int i = -1;
		CardLayout targetCardLayout;
		for (RelocateItem relocateItem : relocateItems) {
			i++;
			
			srcCardLayout = mCardLayouts.get(relocateItem.srcSmartId);
			
			if (srcCardLayout == null)
				continue;
			
			targetCardLayout = mCardLayouts.get(relocateItem.targetSmartId);
			
			if (targetCardLayout == null)
				continue;
			
			Point p = null;
			boolean skeepAnimate = false;
			
			final Card card = relocateItem.cards.get(0);
			final Rect visibleRect = new Rect();
			
			// With a positive animate value, the start point is the drop point of a dragged card
			// or else the source view's position on screen.
			if (mAnimateAction.getAnimate() > 0) {
				final View srcView = relocateItem.getSrcView(card);
			
				p = srcCardLayout.getPointMovedView(card.getId());
				
				if (p != null) {
					// When the card was dragged and faster is set, the animate value is halved,
					// e.g. 400 to 200; the source layout's moved point is then cleared either way.
					if (mAnimateAction.faster)
						mAnimateAction.setAnimate(mAnimateAction.getAnimate() / 2);
					
					srcCardLayout.setPointMovedView(null, 0);
				}
				
				if (p == null) {
					p = new Point();
					
					// A source view with no visible area gives no start point, so the item is
					// moved without animation.
					if (!srcView.getGlobalVisibleRect(visibleRect, p))
						skeepAnimate = true;
				}
			}
			
			relocateItem.srcCloneCards =
					new ArrayList<Card>(relocateItem.cards.size());
			
			// Each real card takes the destination face first; the copies made here are what is
			// later removed from the source layout.
			for (int j = 0; j < relocateItem.cards.size(); j++) {
				final Card clonedCard = relocateItem.cards.get(j);
				clonedCard.setAttr(Card.FLAG_FACE, relocateItem.toFace);
				final Card cloneCard = new Card(clonedCard);
				relocateItem.srcCloneCards.add(cloneCard);
			}
			final int countTargetCard = targetCardLayout.getChildCount();
			// An index outside 0 to child count minus one appends instead: with 3 target children,
			// index 3 or -1 adds at the end.
			final boolean hasInsertView = relocateItem.index > -1
					&& relocateItem.index < countTargetCard;
			
			if (hasInsertView) {
				CardLayout.insertCards(targetCardLayout, 
						relocateItem.cards,
						relocateItem.index,
						mCardDensityDpi, 
						mDesignDeck);
			} 
			else {
				CardLayout.addCards(targetCardLayout, 
						relocateItem.cards, 
						mCardDensityDpi,
						mDesignDeck);
			}
			// Without animation the move completes here: the source copies go and the moved view
			// is dropped from the main view.
			if (skeepAnimate || mAnimateAction.getAnimate() == 0) {
				CardLayout.removeCards(srcCardLayout, relocateItem.srcCloneCards);
				CardTouchListener.removeMovedView(mMainView);
				continue;
			}
			
			for (int j = 0; j < relocateItem.cards.size(); j++) {
				Card cl = relocateItem.cards.get(j);
				ImageView view = (ImageView)cl.getTag();
				view.setVisibility(View.INVISIBLE);
			}
			
			// Every item but the last in relocateItems gets bonus set; i also counts items skipped
			// above.
			boolean bonus = (i + 1) != relocateItems.size();
			
			Transition transition = new Transition(mRelocateData, relocateItem, bonus, p);
			transition.numAnimation = i;
			transitions.add(transition);
		}
		mMainView.post(new Runnable() {
			@Override
			public void run() {
				// Starts true, so with no transitions the action still runs; otherwise only the
				// last start result counts.
				boolean postAnimateAction = true;
				
				CardFlayLayout flayoutView = (CardFlayLayout)mMainView.findViewWithTag(TAG_FLYVIEW);
				
				if (flayoutView == null) {
					flayoutView = new CardFlayLayout(mMainView.getContext());
					flayoutView.setTag(TAG_FLYVIEW);
					mMainView.addView(flayoutView, -1, -1);
				}
				else
					flayoutView.removeAllViews();
				
				flayoutView.setChildrenDrawingOrderEnabled((mZOrdering & 1) == 0);
				
				for (Transition tr : transitions) 
				{
					postAnimateAction = tr.start();
					
					// A Transition that made no fly layout is finished at once: source copies
					// removed, target views shown again.
					if (tr.flyCardLayout == null) {
						CardLayout.removeCards(tr.srcCardLayout, tr.relocateItem.srcCloneCards);
						for (int j = 0; j < tr.relocateItem.cards.size(); j++) {
							Card cl = tr.relocateItem.cards.get(j);
							ImageView view = (ImageView)cl.getTag();
							view.setVisibility(View.VISIBLE);
						}
						CardTouchListener.removeMovedView(mMainView);
					}
					else
						flayoutView.addView(tr.flyCardLayout);
				}
				
				if (postAnimateAction)
					mAnimateAction.run();
			}
		});
	
	}
	
	/**
	 * Clones the moving cards into cardLayout's fly layout so the real cards keep the destination
	 * face while the clones show fromFace. The clones are visible but take no focus or clicks, and
	 * the layout keeps its drawing cache for animation.
	 */
	static CardLayout createFlyCardLayout(Context ctx, RelocateItem reloc, 
			CardLayout cardLayout, int cardDensityDpi, int designDeck) {
		CardLayout flayout = cardLayout.createFlyLayout();
		 		
		int visibleCardCount = reloc.cards.size();
		
		ArrayList<Card> cloneCards = 
				new ArrayList<Card>(visibleCardCount);
		
		for (int k = 0; k < visibleCardCount; k++) {
			Card mmc = reloc.cards.get(k);
			Card cloneCard = new Card(mmc);
			cloneCard.setAttr(Card.FLAG_FACE, reloc.fromFace);
			cloneCards.add(cloneCard);
			cloneCard.phantomCard = null;
		}
		
		CardLayout.addCards(flayout, cloneCards, cardDensityDpi, designDeck);
					
		for (Card cl : cloneCards) {
			ImageView view = (ImageView)cl.getTag();
			view.setVisibility(View.VISIBLE);
			
			view.setFocusable(false);
			view.setClickable(false);
			view.setLongClickable(false);
		}
		
		flayout.setTag(TAG_FLYVIEW);
		flayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		return flayout;
	}
}
