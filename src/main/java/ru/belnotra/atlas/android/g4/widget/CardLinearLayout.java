/*
 * Positions the children of a CardLayout as an overlapping run of cards, either a column or a row
 * chosen by mOrientation. In a row, calculateSuitGroupStepXs fills the shared mStepXs list with
 * one x offset per child, and both onMeasure (through onMinimumWidth) and onLayout recompute it
 * before use. A column uses one uniform step fitted to the measured height. When the first child
 * is the superclass's blankView, the next card is placed at the same spot, so the blank view sits
 * under it.
 */
package ru.belnotra.atlas.android.g4.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.game.Card;

public class CardLinearLayout extends CardLayout {

	private static final String TAG = CardLinearLayout.class.getSimpleName();

	protected int mGravity = Gravity.TOP|Gravity.LEFT;

	protected int mOrientation = LinearLayout.HORIZONTAL;

	/**
	 * Fraction of the first child's width used as the horizontal step; values of 1 or more leave
	 * the step at the full width, because the step is only ever reduced.
	 */
	protected float mOverlapX = 1.0f;

	/**
	 * Fraction of the first child's height that caps the vertical step.
	 */
	protected float mOverlapY = 1.0f;

	/**
	 * Only compared with 1.0: any other value makes neighbouring cards of the same suit use 0.7 of
	 * the normal step.
	 */
	protected float mSuitOverlapX = 1.0f;

	/**
	 * Only checked against WRAP_CONTENT, which decides between growing the minimum width and
	 * shrinking steps to fit the measured width.
	 */
	protected int mLayoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	protected int mLayoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	private int mMinWidth;

	/**
	 * Per-child x offsets, cleared and refilled on every measure and layout pass; index 0 always
	 * ends up 0.
	 */
	private ArrayList<Float> mStepXs = new ArrayList<Float>();

	public CardLinearLayout(Context context) {
		// Without attributes the field defaults above stay in effect.
		super(context);
	}

	public CardLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public CardLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);
	}

	private void initFromAttributes(Context context, AttributeSet attrs) {
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLinearLayout);

		mGravity = typedArray.getInt(R.styleable.CardLinearLayout_android_gravity, mGravity);
		mOrientation = typedArray.getInt(R.styleable.CardLinearLayout_android_orientation, mOrientation);

		mOverlapX = typedArray.getFloat(R.styleable.CardLinearLayout_overlap_x, mOverlapX);
		mOverlapY = typedArray.getFloat(R.styleable.CardLinearLayout_overlap_y, mOverlapY);
		mSuitOverlapX = typedArray.getFloat(R.styleable.CardLinearLayout_suit_overlap_x, mSuitOverlapX);

		mLayoutWidth = typedArray.getInt(R.styleable.CardLinearLayout_android_layout_width, mLayoutWidth);
		mLayoutHeight = typedArray.getInt(R.styleable.CardLinearLayout_android_layout_height, mLayoutHeight);

		// A TypedArray must be recycled once its values are read.
		typedArray.recycle();
	}

	@Override
	public CardLayout createFlyLayout() {
		// Hands back a new CardLayoutHome set up by copyFrom from this layout.
		CardLayoutHome cardLayout = new CardLayoutHome(getContext());
		cardLayout.copyFrom(this);
		return cardLayout;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reset so onMinimumWidth takes the width of the current children instead of keeping an
		// earlier, larger value.
		mMinWidth = 0;
		onMinimumWidth();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mOrientation == LinearLayout.VERTICAL) {
			layoutVertical(changed, left, top, right, bottom);
		} else {
			layoutHorizontal(changed, left, top, right, bottom);
		}
	}

	private void layoutVertical(boolean changed, int left, int top, int right, int bottom) {

		int size = getChildCount();

		if (size == 0) {
			return;
		}

		View firstChild = getChildAt(0);

		boolean isBlankView = firstChild.equals(blankView);

		// Steps are the gaps between cards; a blank view adds no gap, since the first card shares
		// its position.
		int stepCount = size - (isBlankView ? 2 : 1);

		float h = getMeasuredHeight();
		float childHeight = firstChild.getMeasuredHeight();

		float stepY = 0, y = 0;

		if (stepCount > 0) {
			// The step spreads the cards over the height but never exceeds one card height: h 300,
			// card 100 and 3 cards give (300-100)/2 = 100, and mOverlapY 0.3 then lowers it to 30.
			stepY = Math.min((h - childHeight) / stepCount, childHeight);
		}

		float viewHeightDiv = childHeight * mOverlapY;
		if (stepY > viewHeightDiv) {
			stepY = viewHeightDiv;
		}

		if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			if (stepCount > 0) {
				// Centers the whole stack: with the numbers above, (300 - (2*30 + 100))/2 = 70.
				y = (h - (stepCount * stepY + childHeight)) / 2f;
			} else {
				y = (h - childHeight) / 2f;
			}
		}

		int x = 0;

		if (isBlankView) {
			int childWidth = firstChild.getMeasuredWidth();
			// The blank view and the first card of the loop get the same y, because y only
			// advances after each card.
			blankView.layout(x, (int)y, x + childWidth, (int)(y + childHeight));
		}

		for (int i = isBlankView ? 1 : 0; i < size; i++) {

			View child = getChildAt(i);

			int cardViewWidth = getChildAt(i).getMeasuredWidth();
			int cardViewHeight = getChildAt(i).getMeasuredHeight();

			// Columns always start at x 0; horizontal gravity is not read here.
			child.layout(x, (int)y, x + cardViewWidth, (int)y + cardViewHeight);

			y += stepY;
		}
	}

	private void layoutHorizontal(boolean changed, int left, int top, int right, int bottom) {

		int count = getChildCount();

		if (count == 0) {
			return;
		}

		View firstChild = getChildAt(0);

		// Refills mStepXs for this pass, basing every step on the first child's measured width.
		calculateSuitGroupStepXs(mStepXs, count, firstChild);

		float x = 0, childsWidth = calculateChildsWidth(mStepXs, count);

		float w = getMeasuredWidth();
		int h = getMeasuredHeight();

		if ((mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			// Centering starts the run so it is split evenly on both sides; otherwise it starts at
			// 0.
			x = (w - childsWidth) / 2f;
		}

		for (int i = 0, y = 0; i < count; i  ++) {

			View child = getChildAt(i);

			float stepX =  mStepXs.get(i);

			// The step is added before placing, so child 0, whose step is 0, lands at the start x.
			x += stepX;

			int cardViewWidth = getChildAt(i).getMeasuredWidth();
			int cardViewHeight = getChildAt(i).getMeasuredHeight();

			if ((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
				// y stays 0 unless vertical centering is set, and is then worked out per child
				// from its own height.
				y = (h - cardViewHeight) / 2;
			}

			child.layout((int)x, y, (int)(x + cardViewWidth), y + cardViewHeight);
		}
	}

	/**
	 * Calculates minimum width
	 */
	protected void onMinimumWidth() {
		int count = getChildCount();

		if (count == 0) {
			return;
		}

		View firstChild = getChildAt(0);

		// Only a horizontal row with wrapped width gets a minimum width. It sums one step per child,
		// as layout does, the first always 0; with one child the width is just the first child's.
		if (mOrientation != LinearLayout.VERTICAL &&  mLayoutWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			calculateSuitGroupStepXs(mStepXs, count, firstChild);
			int w = (int)calculateChildsWidth(mStepXs, count);
			mMinWidth = Math.max(w, mMinWidth);
			setMinimumWidth(mMinWidth);
		}
	}

	private void calculateSuitGroupStepXs(List<Float> stepXs, int count, View firstChild) {

		boolean isBlankView = firstChild.equals(blankView);

		float childWidth = firstChild.getMeasuredWidth();
		float w = getMeasuredWidth();

		float stepX = childWidth;
		// The step starts at one card width and the overlap factor can only shrink it.
		float viewWidthDiv = childWidth * mOverlapX;
		if (stepX > viewWidthDiv) {
			stepX = viewWidthDiv;
		}

		stepXs.clear();

		Card lastCard = null;

		for (int i = 0; i < count; i++) {

			// With mSuitOverlapX at 1.0 every child gets the same step and card tags are never
			// read.
			if (mSuitOverlapX == 1.0f) {
				stepXs.add(stepX);
				continue;
			}

			View child = getChildAt(i);

			// A child whose tag is null never counts as the same suit as its neighbours.
			Card card = (Card)child.getTag();

			if (card != null && lastCard != null && card.getSuit() == lastCard.getSuit()) {
				// Consecutive cards of one suit sit closer, at 0.7 of the step.
				stepXs.add(0.7f * stepX);
			} else {
				stepXs.add(stepX);
			}

			lastCard = card;
		}

		if (count > 0) {
			// The first card needs no offset, whatever the loop added for it.
			stepXs.set(0, 0f);
		}

		// Subclasses can adjust steps here, before any fit-to-width scaling.
		correctionStepXs(stepXs, count, isBlankView);

		if (mLayoutWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {

			float childsWidth = calculateChildsWidth(stepXs, count);
			if (childsWidth > w) {

				// Scales every step so the run ends at width w while the first card stays whole: w
				// 300, card 100, steps 0,60,60,60,60 total 340, factor (300-100)/(340-100) =
				// 0.833, steps become 50, total 300.
				float factor = (w - childWidth) / (childsWidth - childWidth);
				int i;
				for (i = 0; i < count; i  ++) {
					float step = stepXs.get(i) * factor;
					stepXs.set(i, step);
				}
			}
		}
	}

	protected void correctionStepXs(List<Float> stepXs, int count, boolean isBlankView) {
		if (count > 1 && isBlankView) {
			// The card right after a blank view gets no step, so it covers the blank view.
			stepXs.set(1, 0f);
		}
	}

	protected float calculateChildsWidth(List<Float> stepXs, int count) {

		// Total run width is one full card plus the sum of the steps; child 0 is read
		// unconditionally, so at least one child must exist.
		float result = getChildAt(0).getMeasuredWidth();

		int i = 0;
		for (; i < count; i ++) {
			result += stepXs.get(i);
		}

		return result;
	}
}
