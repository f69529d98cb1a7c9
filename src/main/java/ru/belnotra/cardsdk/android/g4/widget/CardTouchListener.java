/*
 * Drags a face-up card, or the cards under it, across the game's main view and turns the drop into
 * a game move. DOWN builds a floating copy, adds it to the main view and hides the originals. MOVE
 * shifts the copy's margins and highlights the first overlapped target that accepts a move. UP
 * posts this object to the main view so that run() resolves the drop. onTouch, run and onCancel
 * share the drag fields, so mSrcView, mMovedView and mInvisibleViews are reset or restored on each
 * exit path.
 */
package ru.belnotra.cardsdk.android.g4.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.LockedOnAction;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;

public final class CardTouchListener implements View.OnTouchListener, LockedOnAction, Runnable {

	private static final String TAG = "CardTouchListener";

	public static final String TAG_MOVEDVIEW = "movedView";

	/**
	 * True from an accepted DOWN until the gesture ends; while it is set, a touch from another
	 * view cancels the drag.
	 */
	private boolean mActionDown = false;

	private ImageView mSrcView;

	private Card mSrcCard;

	private CardLayout mSrcCardLayout;

	private View mMovedView;

	private float mLastTouchX;

	private float mLastTouchY;

	private float mLastLeftMargin;

	private float mLastToptMargin;

	private ViewGroup.MarginLayoutParams mMovedViewLP;

	/**
	 * Views of the dragged cards hidden while their copies fly; they are shown again when the drag
	 * ends, except those cut off by move().
	 */
	private Vector<ImageView> mInvisibleViews = new Vector<ImageView>();

	private Rect mBlankRect = new Rect();

	private boolean mLockTouch = false;

	@Override
	public void setLockTouch(boolean lockTouch) {
		mLockTouch = lockTouch;
	}

	private GameScreenController mGsc;

	private Context mContext;

	/**
	 * Reused by getTargetView, so each call overwrites the collection the previous call returned.
	 */
	private ArrayList<ImageView> mTargetViews = new ArrayList<ImageView>();

	private ArrayList<View> mHighlightedViews = new ArrayList<View>();

	private SparseArray<CardLayout> mCardLayouts;

	private GameConfig mGameConfig;

	public CardTouchListener(GameScreenController gsc) {
		mGsc = gsc;
		mContext = gsc.getActivity();
		mCardLayouts = gsc.cardLayouts;
		mGameConfig = gsc.getGameConfig();
	}

	/**
	 * @param v
	 * @param me
	 * @return false if the touch is refused or belongs to another view
	 */
	public synchronized boolean onTouch(View v, MotionEvent me) {
		mAction = ACTION_NONE;
		int action;
		// A touch is adopted when no drag runs or it comes from the view being dragged; any other
		// view cancels the drag.
		if (mSrcView == null || mSrcView.equals(v) || !mActionDown) {
			mSrcView = (ImageView) v;
			mSrcCard = (Card) v.getTag();
		} else {
			onCancel();
			return false;
		}

		action = me.getAction() & MotionEvent.ACTION_MASK;
		ViewGroup mainView = mGsc.getGameMainView();
		if (action == MotionEvent.ACTION_DOWN) {
			mActionDown = false;
			// Refuses the gesture when the game manager allows no UI move, touch is locked, the
			// menu is open or the card is not face up.
			if (!mGsc.getGameManager().hasOnUiMove() || mLockTouch)
				return false;
			if (mGsc.isOpenMenu())
				return false;
			if (!mSrcCard.isAttr(Card.FLAG_FACE))
				return false;

			mMovedView = getMovedView((ImageView) v);
			if (mMovedView == null)
				return false;
			clearPointMovedView();
			// The tag lets removeMovedView find the floating copy in the main view later.
			mMovedView.setTag(TAG_MOVEDVIEW);
			mActionDown = true;
			mGsc.setSelectCard(v, false);
			mGsc.setLastSelectCard(null);

			Point offsetParent = new Point();
			// Only the offsets are used: card at (120, 300) and main view at (0, 80) give margins
			// 120 and 220, placing the copy over the card.
			v.getGlobalVisibleRect(mBlankRect, offsetParent);
			mainView.addView(mMovedView);

			Point offsetMain = new Point();
			mainView.getGlobalVisibleRect(mBlankRect, offsetMain);

			mLastTouchX = me.getX();
			mLastTouchY = me.getY();

			mMovedViewLP = (ViewGroup.MarginLayoutParams) mMovedView.getLayoutParams();
			mMovedViewLP.leftMargin = offsetParent.x - offsetMain.x;
			// Both margins are made relative to the main view.
			mMovedViewLP.topMargin = offsetParent.y - offsetMain.y;

			mLastLeftMargin = mMovedViewLP.leftMargin;
			mLastToptMargin = mMovedViewLP.topMargin;

			v.setVisibility(View.INVISIBLE);
			// Negative right and bottom margins as large as the main view leave room past its
			// edges, so growing left and top margins move the copy without shrinking it.
			mMovedViewLP.bottomMargin = mainView.getHeight() * -1;
			mMovedViewLP.rightMargin = mainView.getWidth() * -1;
		} else if (mActionDown && me.getAction() == MotionEvent.ACTION_UP) {
			mAction = ACTION_UP;
			// The drop is resolved later on the UI thread through run().
			mainView.post(this);
			return true;
		} else if (mActionDown && action == MotionEvent.ACTION_MOVE) {
			mAction = ACTION_MOVE;
			if (mMovedView != null && mMovedViewLP != null) {
				float x = me.getX();
				float y = me.getY();
				float dx = x - mLastTouchX;
				float dy = y - mLastTouchY;
				mLastTouchX = x;
				mLastTouchY = y;
				// Kept as floats: three deltas of 0.4 from 10.0 reach 11.2 and place the view at
				// 11, while adding each to an int margin would truncate every step and stay at 10.
				mLastLeftMargin += dx;
				mLastToptMargin += dy;
				mMovedViewLP.leftMargin = (int) mLastLeftMargin;
				mMovedViewLP.topMargin = (int) mLastToptMargin;

				if (!mMovedView.isLayoutRequested())
					mMovedView.requestLayout();
				moveActoin();
			}
		} else {
			// Any other action, such as CANCEL, restores the hidden cards and drops the copy
			// without a move.
			if (mMovedView != null && v != null) {
				v.setVisibility(View.VISIBLE);
				removeMovedView(mainView);
				clearPointMovedView();
				for (int i = mInvisibleViews.size() - 1; i > -1; i--)
					((ImageView) mInvisibleViews.elementAt(i)).setVisibility(View.VISIBLE);
				mainView.invalidate();
			}
			mSrcView = null;
			mActionDown = false;
			releaseHighlightedViews();
		}
		return true;
	}

	private static final int ACTION_NONE = 0;

	private static final int ACTION_UP = 1;

	private static final int ACTION_MOVE = 2;

	private int mAction;

	public void run() {
		switch (mAction) {
		case ACTION_UP: {
			upAction();
			break;
		}
		case ACTION_MOVE: {
			moveActoin();
			break;
		}
		}
	}

	/**
	 * On a failed drop the source is shown and the copy removed; on success the copy's global
	 * position goes to the source layout with the card id. Listed hidden views are then shown
	 * again.
	 */
	private void upAction() {
		View src = mSrcView;
		View moved = mMovedView;
		releaseHighlightedViews();
		if (src == null || moved == null)
			return;

		boolean drop = move();

		if (!drop) {
			src.setVisibility(View.VISIBLE);
			removeMovedView(mGsc.getGameMainView());
			clearPointMovedView();
		} else {
			Point p = new Point();
			boolean ok = moved.getGlobalVisibleRect(mBlankRect, p);
			CardLayout cl = mSrcCardLayout;
			if (ok && cl != null && p.x != 0 && p.y != 0)
				cl.setPointMovedView(p, mSrcCard.getId());
		}

		int size = mInvisibleViews.size();
		for (int i = size - 1; i > -1; i--) {
			mInvisibleViews.elementAt(i).setVisibility(View.VISIBLE);
		}
		mSrcView = null;
	}

	/**
	 * Highlights the first overlapped target that accepts at least one card, together with the
	 * cards that would move; with no such target all highlights are cleared.
	 */
	private void moveActoin() {
		if (mSrcView == null) {
			releaseHighlightedViews();
			return;
		}
		Collection<ImageView> vs = getTargetView();
		if (vs.isEmpty()) {
			releaseHighlightedViews();
			return;
		}

		final Card srcCard = (Card) mSrcView.getTag();
		for (ImageView curr : vs) {
			Card targetCard = (Card) curr.getTag();
			if (mGsc.isItselfMove(srcCard, targetCard))
				continue;

			List<Card> lmoveOnUi = mGsc.getCardsAvailableForMove(srcCard, targetCard);
			if (lmoveOnUi == null || lmoveOnUi.size() == 0)
				continue;

			releaseHighlightedViews();

			for (Card moveOnUi : lmoveOnUi) {
				ImageView v = (ImageView) moveOnUi.getTag();
				if (v != null) {
					v.setSelected(true);
					mHighlightedViews.add(v);
				}
			}
			curr.setSelected(true);
			mHighlightedViews.add(curr);

			// Children of a fly layout hold copies of the cards, so they are matched to the
			// movable cards by suit and type rather than by identity.
			if (mMovedView instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) mMovedView;
				final int count = vg.getChildCount();
				loop: for (int i = 0; i < count; i++) {
					View child = vg.getChildAt(i);
					Card childCard = (Card) child.getTag();
					if (childCard == null)
						continue;
					for (Card moveOnUi : lmoveOnUi) {
						if (moveOnUi.getSuit() == childCard.getSuit()
								&& moveOnUi.getType() == childCard.getType()) {
							child.setSelected(true);
							mHighlightedViews.add(child);
							continue loop;
						}
					}
				}
			} else {
				if (mMovedView != null) {
					mMovedView.setSelected(true);
					mHighlightedViews.add(mMovedView);
				}
			}

			return;

		}

		releaseHighlightedViews();
	}

	/**
	 * Ends a drag outside a normal gesture end: removes the copy, shows the hidden cards and
	 * clears the source and highlights.
	 */
	public synchronized void onCancel() {
		Log.d(TAG, "onCancel");
		View src = mSrcView;
		View moved = mMovedView;
		ViewGroup mainView = mGsc.getGameMainView();
		if (mainView != null && moved != null) {
			removeMovedView(mainView);
			if (mInvisibleViews != null && src != null) {
				src.setVisibility(View.VISIBLE);
				int size = mInvisibleViews.size();
				for (int i = size - 1; i > -1; i--)
					mInvisibleViews.elementAt(i).setVisibility(View.VISIBLE);
			}
			mainView.invalidate();
			clearPointMovedView();
		}
		mSrcView = null;
		releaseHighlightedViews();
	}

	private void releaseHighlightedViews() {
		for (View v : mHighlightedViews)
			v.setSelected(false);
		mHighlightedViews.clear();
	}

	/**
	 * Collects views of the game's target cards for the source that differ from the source and
	 * overlap the copy; blank slots count only when they compare equal to the source card.
	 */
	private Collection<ImageView> getTargetView() {
		mTargetViews.clear();
		View src = mSrcView;
		View moved = mMovedView;
		if (src == null || moved == null)
			return mTargetViews;

		Card srcCard = (Card) src.getTag();
		if (srcCard == null)
			return mTargetViews;

		Collection<Card> targetCards = mGsc.getTargetCards(srcCard);

		for (Card targetCard : targetCards) {
			if (targetCard.isAttr(Card.FLAG_BLANK) && targetCard.compare(srcCard) != 0)
				continue;
			ImageView v = (ImageView) targetCard.getTag();
			if (!src.equals(v) && isCross(v, moved)) {
				mTargetViews.add(v);
				continue;
			}
		}

		return mTargetViews;
	}

	private boolean isCross(ImageView target, View moved) {
		Rect targetRect = new Rect();
		target.getGlobalVisibleRect(targetRect);
		Rect movedRect = new Rect();
		moved.getGlobalVisibleRect(movedRect);
		return Rect.intersects(targetRect, movedRect);
	}

	/**
	 * Moves to the first overlapped target with movable cards and returns true. With no overlap it
	 * falls back to the double-click listener when move-by-tapping is set; targets that accept
	 * nothing show wrong-move feedback.
	 */
	private boolean move() {
		if (mSrcView == null)
			return false;
		Collection<ImageView> vs = getTargetView();
		if (vs.isEmpty()) {
			// Nulled so upAction records no drop point for a tap-style move.
			if (mGameConfig.isMoveByTapping()) {
				CardDoubleClickListener cdcl = mGsc.getCardDoubleClickListener();
				if (cdcl == null)
					return false;
				mSrcCardLayout = null;
				return cdcl.onDoubleClick(mSrcView);
			} else
				return false;
		}

		Card srcCard = (Card) mSrcView.getTag();
		int whoseSrc = srcCard.getWhose();
		for (ImageView imageView : vs) {
			Card targetCard = (Card) imageView.getTag();
			if (mGsc.isItselfMove(srcCard, targetCard))
				continue;

			List<Card> lmoveOnUi = mGsc.getCardsAvailableForMove(srcCard, targetCard);
			if (lmoveOnUi == null || lmoveOnUi.size() == 0)
				continue;

			Card topMoveOnUi = lmoveOnUi.get(0);
			// Cuts the hidden list at the first moved card, so upAction restores only cards before
			// it: hidden A, B, C with B and C moving keeps just A.
			for (int i = 0; i < mInvisibleViews.size(); i++) {
				Card invisibleCard = (Card) mInvisibleViews.elementAt(i).getTag();
				if (topMoveOnUi == invisibleCard) {
					mInvisibleViews.setSize(i);
					break;
				}
			}
			int whoseTarget = targetCard.getWhose();

			mGsc.move(whoseSrc, whoseTarget, lmoveOnUi, true);
			return true;
		}

		mGsc.showWrongMove();
		return false;
	}

	private View getMovedView(ImageView v) {
		mInvisibleViews.removeAllElements();
		Card card = (Card) v.getTag();
		if (card == null)
			return null;

		// Whose 0 gives no drag; otherwise it keys the owner's CardLayout in mCardLayouts.
		int whose = card.getWhose();
		if (whose == 0)
			return null;

		List<Card> childs = mGsc.getSubCards(card);
		if (childs == null || childs.size() == 0)
			return null;

		View retView = null;

		CardLayout cardLayout;
		cardLayout = mCardLayouts.get(whose);
		mSrcCardLayout = cardLayout;
		// A single card is copied into a CardView sharing the source's drawable, background,
		// padding and width limit.
		if (childs.size() == 1) {
			CardView cardView = new CardView(mContext);
			retView = cardView;
			cardView.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
					v.getPaddingBottom());
			cardView.setAdjustViewBounds(true);
			cardView.setMaxWidth(v.getWidth());
			cardView.setImageDrawable(v.getDrawable());
			cardView.setBackgroundDrawable(v.getBackground());

			ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			cardView.setLayoutParams(vglp);
		} else {
			// Several cards go into a fly layout filled with copies of the cards; each original
			// view is hidden and recorded for restoring.
			CardLayout clNew = cardLayout.createFlyLayout();
			retView = clNew;
			Vector<Card> newHand = new Vector<Card>(childs.size());
			for (int i = 0; i < childs.size(); i++) {
				Card child = childs.get(i);

				ImageView cardView = (ImageView) child.getTag();
				cardView.setVisibility(View.INVISIBLE);
				mInvisibleViews.add(cardView);
				newHand.add(new Card(child));
			}
			CardLayout.addCards(clNew, newHand, mGsc.getCardDensityDpi(), mGameConfig.getDesignDeck());

			ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			clNew.setLayoutParams(vglp);
		}

		return retView;
	}

	public static void removeMovedView(ViewGroup mainView) {
		View previe = mainView.findViewWithTag(TAG_MOVEDVIEW);
		if (previe != null)
			mainView.removeView(previe);

	}

	private void clearPointMovedView() {
		CardLayout cl = mSrcCardLayout;
		if (cl != null)
			cl.setPointMovedView(null, 0);
	}

}
