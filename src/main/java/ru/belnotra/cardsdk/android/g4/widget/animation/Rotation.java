/*
 * Animates one relocate item's face change as a two-half flip while the card moves from its source
 * position to its target slot. start is called once per item by RotateCardsUiTask on the UI
 * thread. It sets the cards' final face, hides their real views and builds a fly layout, which the
 * caller attaches to the overlay. The first half turns the fly layout from 0 to ±90 degrees while
 * it moves to the midpoint. DisplayNextView then redraws it with the new face and turns it from
 * the opposite edge-on angle back to 0 into the target. AnimationEnd shows the real views again,
 * removes the fly layout and may run the animate action.
 */
package ru.belnotra.cardsdk.android.g4.widget.animation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;

public final class Rotation
{
	private final static String TAG = "Rotation";

	private GameManager.AnimateAction mAnimateAction;
	private Context mContext;
	private ViewGroup mMainView;
	/**
	 * False only for the batch's last item; then AnimationEnd runs the animate action and start
	 * returns false so the caller does not run it too.
	 */
	private boolean mPostAnimateAction;

	/**
	 * Global top-left of the source card view; start reads it once the target is visible, so it
	 * must not be null then.
	 */
	private Point mPointTopSrcView;
	public RelocateItem relocateItem;
	private SparseArray<CardLayout> mCardLayouts;
	/**
	 * Second-half configuration, built in start and read later by DisplayNextView after the first
	 * half ends.
	 */
	private Translate3dAnimation.Configuration mTranslateConfig2;
	public CardLayout flyCardLayout;
	private int mCardDensityDpi, mDesignDeck;
	/**
	 * Position of the item within the batch; multiplied by the action's startOffset to stagger the
	 * first halves.
	 */
	public int numAnimation;

	public Rotation(RelocateData relocateData, RelocateItem relocateItem, boolean postAnimateAction
			, Point pointTopSrcView)
	{
		this.relocateItem = relocateItem;
		mPostAnimateAction = postAnimateAction;
		mPointTopSrcView = pointTopSrcView;

		mAnimateAction = relocateData.animateAction;

		GameScreenController gsc = relocateData.gsc;
		mContext = gsc.getActivity();
		mMainView = gsc.getGameMainView();
		mCardLayouts = gsc.cardLayouts;
		mDesignDeck = gsc.getGameConfig().getDesignDeck();
		mCardDensityDpi = gsc.getCardDensityDpi();
	}

	/**
	 * Returns whether the caller should run the animate action: true whenever nothing was
	 * animated, otherwise mPostAnimateAction.
	 */
	public boolean start()
	{
		Point pointTopTargetView = new Point();
		Rect blankRect = new Rect();
		boolean result = true;
		CardLayout srcCardLayout = mCardLayouts.get(relocateItem.srcSmartId);
		CardLayout targetCardLayout = mCardLayouts.get(relocateItem.targetSmartId);
		if ((srcCardLayout != null) && (targetCardLayout != null))
		{
			Card firstSrcCard = relocateItem.cards.get(0);
			View targetView = CardLayout.getTragetView(targetCardLayout, firstSrcCard, relocateItem.index);
			Rect rectTargetView = new Rect();
			// A missing or hidden target still gets its final face, only without animation.
			if ((targetView == null) || (!targetView.getGlobalVisibleRect(rectTargetView, pointTopTargetView)))
				CardLayout.setFaceCardsAndViews(relocateItem.cards, relocateItem.toFace, mCardDensityDpi, mDesignDeck);
			else
			{
				// Faces are set before the flight so the real views already show the final face
				// when AnimationEnd reveals them; meanwhile they are hidden and only the fly
				// layout is visible.
				CardLayout.setFaceCardsAndViews(relocateItem.cards, relocateItem.toFace, mCardDensityDpi, mDesignDeck);
				for (int i = 0; i < relocateItem.cards.size(); i++)
				{
					Card card = relocateItem.cards.get(i);
					ImageView targetViewCard = (ImageView) card.getTag();
					targetViewCard.setVisibility(View.INVISIBLE);
				}

				Point mainViewTopPoint = new Point();
				// Only the main view's global top is used, to turn global y values into offsets
				// within the main view; x values stay global.
				mMainView.getGlobalVisibleRect(blankRect, mainViewTopPoint);

	            flyCardLayout = TransitionCardsUiTask.createFlyCardLayout(mContext, relocateItem
	            		, targetCardLayout, mCardDensityDpi, mDesignDeck);
	            // A null fly layout leaves result true with the cards hidden; RotateCardsUiTask
	            // makes them visible again in that case.
	            if (flyCardLayout == null)
					;
	            else
	            {
	    			Translate3dAnimation.Configuration translateConfig1 = new Translate3dAnimation.Configuration();
	    			translateConfig1.fromDegrees = 0;
	    			// fromFace true turns to -90 first and the second half starts from +90; false
	    			// mirrors both signs.
	    			translateConfig1.toDegrees = relocateItem.fromFace ? -90 : 90;
	    			translateConfig1.centerX = rectTargetView.width() / 2.0f;
	    			translateConfig1.centerY = rectTargetView.height() / 2.0f;
	    			translateConfig1.fromXDelta = mPointTopSrcView.x;
	    			translateConfig1.fromYDelta = mPointTopSrcView.y - mainViewTopPoint.y;

	    			mTranslateConfig2 = new Translate3dAnimation.Configuration();
	    			mTranslateConfig2.fromDegrees = relocateItem.fromFace ? 90 : -90;
	    			mTranslateConfig2.toDegrees = 0;
	    			mTranslateConfig2.centerX = rectTargetView.width() / 2.0f;
	    			mTranslateConfig2.centerY = rectTargetView.height() / 2.0f;
	    			mTranslateConfig2.toXDelta = pointTopTargetView.x;
	    			mTranslateConfig2.toYDelta = pointTopTargetView.y - mainViewTopPoint.y;

	    			// Both halves meet at the midpoint; for example, a source top at (100, 300), a
	    			// target top at (300, 500) and a main view top y of 100 give a first half from
	    			// (100, 200) to (200, 300) and a second half from (200, 300) to (300, 400).
	    			translateConfig1.toXDelta = translateConfig1.fromXDelta + (mTranslateConfig2.toXDelta
	    					- translateConfig1.fromXDelta) * 0.5f;
	    			translateConfig1.toYDelta = translateConfig1.fromYDelta + (mTranslateConfig2.toYDelta
	    					- translateConfig1.fromYDelta) * 0.5f;

	    			mTranslateConfig2.fromXDelta = translateConfig1.toXDelta;
	    			mTranslateConfig2.fromYDelta = translateConfig1.toYDelta;

	    			applyTranslate3d(translateConfig1);
	    			result = mPostAnimateAction;
	            }
			}
		}
		return result;
	}

	private void applyTranslate3d(Translate3dAnimation.Configuration config)
	{
		Animation rotation = new Translate3dAnimation(config);
		// Each half lasts half of getAnimate; for example, 400 gives 200 ms per half, and
		// numAnimation 2 with a startOffset of 50 delays the first half by 100 ms.
		rotation.setDuration(mAnimateAction.getAnimate() / 2);
		rotation.setRepeatCount(0);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView());
		rotation.setStartOffset(numAnimation * mAnimateAction.startOffset);
		flyCardLayout.startAnimation(rotation);
	}

	private final class DisplayNextView
		implements Animation.AnimationListener, Runnable
	{
		long prevDuration = 0L;
		
		public void onAnimationStart(Animation animation)
		{}

		public void onAnimationEnd(Animation animation)
		{
		    // The second half reuses this duration so both halves match.
		    prevDuration = animation.getDuration();
			// Posting starts the second half on a later pass of the fly layout's message queue
			// rather than inside the end callback.
			flyCardLayout.post(this);
		}

		public void onAnimationRepeat(Animation animation)
		{}

		public void run()
		{
			// At this point the fly layout has turned to ±90 degrees and is edge-on, and it is
			// redrawn with the target face before turning back.
			CardLayout.refreshDrawable(flyCardLayout, relocateItem.toFace, mCardDensityDpi, mDesignDeck);
			Animation rotation = new Translate3dAnimation(mTranslateConfig2);
			rotation.setDuration(prevDuration);
			rotation.setRepeatCount(0);
			// Decelerates into the target, mirroring the accelerated first half; no start offset
			// is set, so the stagger delays only the first half.
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new AnimationEnd());
			flyCardLayout.startAnimation(rotation);
		}
	}

	private final class AnimationEnd
		implements Animation.AnimationListener, Runnable
	{
		public void onAnimationEnd(Animation animation)
		{
			try
			{
				for (Card card: relocateItem.cards)
				{
					// Only cards with FLAG_VIS are shown again; the others keep the hidden state
					// start gave them.
					if (!card.isAttr(Card.FLAG_VIS))
						continue;
					ImageView targetViewCard = (ImageView) card.getTag();
					targetViewCard.setVisibility(View.VISIBLE);
				}
				mMainView.post(this);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "onAnimationEnd error", t);
			}
			if ((mAnimateAction != null) && (!mPostAnimateAction))
				mAnimateAction.run();
		}

		public void onAnimationRepeat(Animation animation)
		{}

		public void onAnimationStart(Animation animation)
		{}

		public void run()
		{
			// Removes the fly layout from the overlay found by tag; if there is no overlay,
			// nothing is removed.
			if (mMainView == null)
				Log.i(TAG, "onAnimationEnd cancel.");
			else
			{
				ViewGroup viewGroup = (ViewGroup) mMainView.findViewWithTag(RotateCardsUiTask.TAG_FLYVIEW);
				if (viewGroup != null)
				{
					viewGroup.removeView(flyCardLayout);
					viewGroup.invalidate();
				}
			}
		}
	}
}
