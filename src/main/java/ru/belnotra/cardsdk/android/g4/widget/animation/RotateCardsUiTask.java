/*
 * Flips cards between face-up and face-down for a batch of relocate items, and animates each flip
 * when animation is on and the source card is on screen. The constructor copies the animate
 * action, main view, card layouts, z-ordering flags and deck settings out of the relocate data.
 * run filters the items on the calling thread, builds one Rotation per animated item, and posts
 * the rest of the work to the main view. That posted step reuses or creates a single full-size
 * overlay tagged TAG_FLYVIEW, starts each Rotation, attaches its fly layout and runs the animate
 * action unless a Rotation will run it when its animation ends.
 */
package ru.belnotra.cardsdk.android.g4.widget.animation;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;

import ru.belnotra.cardsdk.android.g4.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;

public final class RotateCardsUiTask
	implements Runnable
{
	/**
	 * Tag of the shared overlay that holds fly layouts; Rotation and Transition find the overlay
	 * by this tag to remove their layout when done.
	 */
	public final static String TAG_FLYVIEW = "flyView";

	private Collection<RelocateItem> mRelocateItems;
	private GameManager.AnimateAction mAnimateAction;
	private ViewGroup mMainView;
	private SparseArray<CardLayout> mCardLayouts;
	private int mZOrdering, mDesignDeck, mCardDensityDpi;
	private RelocateData mRelocateData;

	public RotateCardsUiTask(RelocateData relocateData)
	{
		mRelocateData = relocateData;

		mRelocateItems = relocateData.relocateItems;

		mAnimateAction = relocateData.animateAction;

		GameScreenController gsc = relocateData.gsc;

		mMainView = gsc.getGameMainView();
		mCardLayouts = gsc.cardLayouts;

		mZOrdering = relocateData.zOrdering;

		mDesignDeck = gsc.getGameConfig().getDesignDeck();
		mCardDensityDpi = gsc.getCardDensityDpi();
	}

	public void run()
	{
		// With nothing to relocate, the animate action runs at once and the overlay is never
		// touched.
		if (mRelocateItems.size() == 0)
			mAnimateAction.run();
		else
		{
			final ArrayList<Rotation> rotations = new ArrayList<Rotation>(mRelocateItems.size());
			// Counts every item, skipped ones included, so an item's stagger slot and its "is
			// last" test depend on its position in the collection, not on how many items actually
			// animate.
			int numAnimation = -1;
			for (RelocateItem relocateItem: mRelocateItems)
			{
				numAnimation++;
				if (relocateItem.fromFace == relocateItem.toFace)
					continue;
				CardLayout srcCardLayout = mCardLayouts.get(relocateItem.srcSmartId);
				CardLayout targetCardLayout = mCardLayouts.get(relocateItem.targetSmartId);
				if ((srcCardLayout == null) || (targetCardLayout == null))
					continue;
				boolean skeepAnimate = false;
				Point pointTopSrcView = null;
				Card firstSrcCard = relocateItem.cards.get(0);
				// The source view's global top-left is only needed for animation; a missing or
				// invisible source view makes the item flip without animation.
				if (mAnimateAction.getAnimate() > 0)
				{
					View srcView = relocateItem.getSrcView(firstSrcCard);
					pointTopSrcView = new Point();
					Rect rectSrcView = new Rect();
					if ((srcView == null) || (!srcView.getGlobalVisibleRect(rectSrcView, pointTopSrcView)))
						skeepAnimate = true;
				}
				if (skeepAnimate || (mAnimateAction.getAnimate() == 0))
				{
					CardLayout.setFaceCardsAndViews(relocateItem.cards, relocateItem.toFace, mCardDensityDpi, mDesignDeck);
					continue;
				}

				// Only the item at the last position gets false, so its Rotation runs the animate
				// action when its animation ends; with 3 items, index 2 gives 2 + 1 == 3, so
				// false.
				boolean postAnimateAction = numAnimation + 1 != mRelocateItems.size();
				Rotation rotation = new Rotation(mRelocateData, relocateItem, postAnimateAction, pointTopSrcView);
				rotation.numAnimation = numAnimation;
				rotations.add(rotation);
			}

			mMainView.post(new Runnable()
			{
				public void run()
				{
					// Stays true when there are no rotations, so the action still runs once;
					// otherwise it holds the start result of the last rotation.
					boolean postAnimateAction = true;
					CardFlayLayout cardFlayLayout = (CardFlayLayout) mMainView.findViewWithTag(TAG_FLYVIEW);
					if (cardFlayLayout == null)
					{
						cardFlayLayout = new CardFlayLayout(mMainView.getContext());
						cardFlayLayout.setTag(TAG_FLYVIEW);
						mMainView.addView(cardFlayLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					}
					else
						cardFlayLayout.removeAllViews();

					// Custom child drawing order is enabled only when bit 0 of mZOrdering is
					// clear.
					cardFlayLayout.setChildrenDrawingOrderEnabled((mZOrdering & 1) == 0);
					for (Rotation rotation: rotations)
					{
						postAnimateAction = rotation.start();
						// A null fly layout means start did not animate, so any card views it hid
						// are shown again here.
						if (rotation.flyCardLayout == null)
						{
							for (int i = 0; i < rotation.relocateItem.cards.size(); i++)
							{
								Card card = rotation.relocateItem.cards.get(i);
								ImageView targetView = (ImageView) card.getTag();
								targetView.setVisibility(View.VISIBLE);
							}
						}
						else
							cardFlayLayout.addView(rotation.flyCardLayout);
					}
					if (postAnimateAction)
						mAnimateAction.run();
				}
			});
		}
	}
}
