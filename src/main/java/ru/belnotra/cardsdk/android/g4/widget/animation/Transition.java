/*
 * Moves one relocate item's cards from a source layout to a target slot as an animation of a fly
 * layout, flipping them on the way when the face changes. start removes the source clone cards
 * from the source layout and finds the target view. When that view is visible, start builds a fly
 * layout and leaves attaching it to the overlay to the caller. An item that keeps its face gets
 * one straight translation. A face change uses a two-half flip path, and the turn direction is
 * forced by rotationDirection when that is 1 or 2. DisplayNextView and AnimationEnd chain the
 * halves, show the real card views, remove the fly layout and, when mPostAnimateAction is false,
 * run the animate action.
 */
package ru.belnotra.cardsdk.android.g4.widget.animation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import ru.belnotra.cardsdk.android.g4.widget.CardFlayLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;

public final class Transition
{
	private final static String TAG = "Transition";

	private GameManager.AnimateAction mAnimateAction;
	private Context mContext;
	private ViewGroup mMainView;
	/**
	 * When false, AnimationEnd runs the animate action itself; start returns this value once an
	 * animation has started.
	 */
	private boolean mPostAnimateAction;

	private Point mPointTopSrcView;
	public RelocateItem relocateItem;
	private SparseArray<CardLayout> mCardLayouts;
	private Translate3dAnimation.Configuration mTranslateConfig2;
	/**
	 * start sets srcCardLayout to the layout found by srcSmartId; the field is public, so it stays
	 * readable after start.
	 */
	public CardLayout flyCardLayout, srcCardLayout;
	private int mCardDensityDpi, mDesignDeck;
	public int numAnimation;
	/**
	 * Supplies rotationDirection, which picks the turn signs, and zOrdering, which sets the
	 * overlay's drawing order in the second half.
	 */
	private RelocateData mRelocateData;

	public Transition(RelocateData relocateData, RelocateItem relocateCard, boolean postAnimateAction
			, Point pointTopSrcView)
	{
		mRelocateData = relocateData;
		this.relocateItem = relocateCard;
		mPostAnimateAction = postAnimateAction;
		mPointTopSrcView = pointTopSrcView;

		mAnimateAction = relocateData.animateAction;

		GameScreenController gsc = relocateData.gsc;
		mDesignDeck = gsc.getGameConfig().getDesignDeck();
		mCardDensityDpi = gsc.getCardDensityDpi();
		mContext = gsc.getActivity();
		mMainView = gsc.getGameMainView();
		mCardLayouts = gsc.cardLayouts;
	}

	/**
	 * Returns true when nothing was animated (a layout is missing, the target is hidden or there
	 * is no fly layout), otherwise mPostAnimateAction.
	 */
	public boolean start()
	{
		Point pointTopTargetView = new Point();
		Rect blankRect = new Rect();
		boolean result = true;
		srcCardLayout = mCardLayouts.get(relocateItem.srcSmartId);
		CardLayout targetCardLayout = mCardLayouts.get(relocateItem.targetSmartId);
		if ((srcCardLayout != null) && (targetCardLayout != null))
		{
			// Clone cards leave the source layout before any visibility check, so this happens
			// even when no animation follows.
			CardLayout.removeCards(srcCardLayout, relocateItem.srcCloneCards);

			CardTouchListener.removeMovedView(mMainView);

			Card firstSrcCard = relocateItem.cards.get(0);
			View targetView = CardLayout.getTragetView(targetCardLayout, firstSrcCard, relocateItem.index);
			Rect rectTargetView = new Rect();
			// A missing or hidden target means nothing animates and result stays true; unlike
			// Rotation, this path does not set the faces.
			if ((targetView == null) || (!targetView.getGlobalVisibleRect(rectTargetView, pointTopTargetView)))
				;
			else
			{
	            flyCardLayout = TransitionCardsUiTask.createFlyCardLayout(mContext, relocateItem
	            		, targetCardLayout, mCardDensityDpi, mDesignDeck);
	            if (flyCardLayout == null)
					;
	            else
	            {
	    			Point mainViewTopPoint = new Point();
	    			mMainView.getGlobalVisibleRect(blankRect, mainViewTopPoint);

	    			Translate3dAnimation.Configuration translateConfig1 = new Translate3dAnimation.Configuration();
	    			translateConfig1.fromDegrees = 0;
	    			// rotationDirection 1 always turns to -90 first and 2 always to +90; any other
	    			// value follows fromFace, where true gives -90.
	    			switch (mRelocateData.rotationDirection)
	    			{
	    				case 1:
	    					translateConfig1.toDegrees = -90;
	    					break;
	    				case 2:
	    					translateConfig1.toDegrees = 90;
	    					break;
	    				default:
	    	    			translateConfig1.toDegrees = relocateItem.fromFace ? -90 : 90;
	    			}
	    			translateConfig1.centerX = rectTargetView.width() / 2.0f;
	    			translateConfig1.centerY = rectTargetView.height() / 2.0f;
	    			// mPointTopSrcView is dereferenced here, so it must not be null once a fly
	    			// layout exists.
	    			translateConfig1.fromXDelta = mPointTopSrcView.x;
	    			translateConfig1.fromYDelta = mPointTopSrcView.y - mainViewTopPoint.y;

	    			mTranslateConfig2 = new Translate3dAnimation.Configuration();
	    			// Mirrors the first switch: the second half starts from the opposite edge-on
	    			// angle (1 gives +90, 2 gives -90) and returns to 0.
	    			switch (mRelocateData.rotationDirection)
	    			{
	    				case 1:
	    					mTranslateConfig2.fromDegrees = 90;
	    					break;
	    				case 2:
	    					mTranslateConfig2.fromDegrees = -90;
	    					break;
	    				default:
	    					mTranslateConfig2.fromDegrees = relocateItem.fromFace ? 90 : -90;
	    			}
	    			mTranslateConfig2.toDegrees = 0;
	    			mTranslateConfig2.centerX = rectTargetView.width() / 2.0f;
	    			mTranslateConfig2.centerY = rectTargetView.height() / 2.0f;
	    			mTranslateConfig2.toXDelta = pointTopTargetView.x;
	    			mTranslateConfig2.toYDelta = pointTopTargetView.y - mainViewTopPoint.y;

	    			// The first half ends halfway to the target; for example, a start at (50, 400)
	    			// and a target at (250, 100) give a midpoint of (150, 250).
	    			translateConfig1.toXDelta = translateConfig1.fromXDelta + (mTranslateConfig2.toXDelta
	    					- translateConfig1.fromXDelta) * 0.5f;
	    			translateConfig1.toYDelta = translateConfig1.fromYDelta + (mTranslateConfig2.toYDelta
	    					- translateConfig1.fromYDelta) * 0.5f;

	    			mTranslateConfig2.fromXDelta = translateConfig1.toXDelta;
	    			mTranslateConfig2.fromYDelta = translateConfig1.toYDelta;


	    			// An unchanged face needs no flip, so the item takes one straight move and the
	    			// midpoint values are not used.
	    			if (relocateItem.fromFace == relocateItem.toFace)
	    			{
	    	    		applyTranslate(translateConfig1, mTranslateConfig2);
	    			}
	    			else
	    			{
	    				applyTranslate3d(translateConfig1);
	    			}

	    			result = mPostAnimateAction;
	            }
			}
		}
		return result;
	}

	private void applyTranslate3d(Translate3dAnimation.Configuration config)
	{
		Animation rotation = new Translate3dAnimation(config);
		rotation.setDuration(mAnimateAction.getAnimate() / 2);
		rotation.setRepeatCount(0);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView());
		rotation.setStartOffset(numAnimation * mAnimateAction.startOffset);
		flyCardLayout.startAnimation(rotation);
	}

	private void applyTranslate(Translate3dAnimation.Configuration config1
			, Translate3dAnimation.Configuration config2)
	{
		// Goes straight from config1's start to config2's end over the full getAnimate, as long as
		// both flip halves together, with the same stagger as a flip.
		Animation anim = new TranslateAnimation(config1.fromXDelta, config2.toXDelta
				, config1.fromYDelta, config2.toYDelta);
		anim.setDuration(mAnimateAction.getAnimate());
		anim.setRepeatCount(0);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setAnimationListener(new AnimationEnd());
		anim.setStartOffset(numAnimation * mAnimateAction.startOffset);
		flyCardLayout.startAnimation(anim);
	}

	/**
	 * Plays the action's sound so that it ends with the animation: the delay is the duration hint
	 * minus soundDuration, floored at 0. For example, 600 and 250 play the sound after 350 ms,
	 * while a soundDuration of 0 or of 600 or more plays it at once.
	 */
	private void playSound(Animation animation)
	{
		if (mAnimateAction.soundResId != 0)
		{
			if ((mAnimateAction != null) && (mMainView != null))
			{
				int duration = (int) animation.computeDurationHint();
				int delay = 0;
				if (mAnimateAction.soundDuration > 0)
				{
					delay = duration - mAnimateAction.soundDuration;
					if (delay < 0)
						delay = 0;
				}

				if (delay == 0)
					mAnimateAction.gameManager.getGameListener().playSound(mAnimateAction.soundResId);
				else
				{
					mMainView.postDelayed(new Runnable()
					{
						public void run()
						{
							mAnimateAction.gameManager.getGameListener()
									.playSound(mAnimateAction.soundResId);
						}
					}, delay);
				}
			}
		}
	}

	private final class DisplayNextView
		implements Animation.AnimationListener, Runnable
	{
		long prevDuration = 0L;
		
		public void onAnimationStart(Animation animation)
		{}

		public void onAnimationEnd(Animation animation)
		{
			prevDuration = animation.getDuration();
			flyCardLayout.post(this);
		}

		public void onAnimationRepeat(Animation animation)
		{}

		public void run()
		{
			CardLayout.refreshDrawable(flyCardLayout, relocateItem.toFace, mCardDensityDpi, mDesignDeck);
			// In the second half, drawing order follows bit 1 of zOrdering, whereas
			// RotateCardsUiTask set it from bit 0; if no overlay is found, this step is skipped.
			CardFlayLayout cardFlayLayout = (CardFlayLayout) mMainView.findViewWithTag(RotateCardsUiTask.TAG_FLYVIEW);
			if (cardFlayLayout != null)
				cardFlayLayout.setChildrenDrawingOrderEnabled((mRelocateData.zOrdering & 2) == 0);
			Animation anim = new Translate3dAnimation(mTranslateConfig2);
			anim.setDuration(mAnimateAction.getAnimate());
			// This replaces the getAnimate value set just before, so the second half lasts exactly
			// as long as the first.
			anim.setDuration(prevDuration);
			anim.setRepeatCount(0);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setAnimationListener(new AnimationEnd());
			// A zero offset means the stagger delays only the first half.
			anim.setStartOffset(0);

			flyCardLayout.startAnimation(anim);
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
					// Only cards with FLAG_VIS are made visible again after the flight.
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
			// Removes the fly layout from the overlay found by tag; if there is no main view or
			// overlay, nothing is removed.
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
