/*
 * Container of card views for a card game. It may hold an optional BlankView at child index 0,
 * with card views after it. Each Card and its CardView point to each other through their tags,
 * which addCard sets and removeCard clears. Static helpers add, insert, remove and refresh card
 * views and keep each view's drawable, visibility, click and focus state in line with the card's
 * attribute flags. Layouts whose supportPhantoms returns true keep a removed card's view hidden
 * and hand it to the card's phantom, so a later addCard reuses that view instead of creating one.
 */
package ru.belnotra.cardsdk.android.g4.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.util.Utilites;

public abstract class CardLayout extends RelativeLayout {

	private static final String TAG = "CardLayout";

	/**
	 * Display density, read once in init. It scales stepX and stepAltX into stepXDp and
	 * stepXAltDp.
	 */
	protected float density;

	protected int stepY;

	protected int stepX;

	protected int stepAltY;

	protected int stepAltX;

	protected int stepXDp;

	protected int stepXAltDp;

	/**
	 * Padding of this view is copied onto every card view that addCard creates.
	 */
	public BlankView blankView;

	public String blankImageNameDef;

	public BaseParent baseParent;

	/**
	 * A value of 0 means card views get no background resource.
	 */
	public int imgBgCardResId;

	public View.OnTouchListener cardTouchListener;

	public View.OnClickListener cardClickListener;

	public View.OnFocusChangeListener cardFocusListener;

	/**
	 * The card touch listener is attached only while both supportDragMode and dragMode are true.
	 */
	public boolean supportDragMode = false;

	public boolean dragMode = false;

	public boolean supportPhantoms() {
		return false;
	}

	/**
	 * Copies references rather than objects, so the blank view and moved-view point become shared.
	 * Listeners, drag flags and density are not copied.
	 */
	public void copyFrom(CardLayout srcCardLayout) {
		baseParent = srcCardLayout.baseParent;
		imgBgCardResId = srcCardLayout.imgBgCardResId;
		blankView = srcCardLayout.blankView;
		blankImageNameDef = srcCardLayout.blankImageNameDef;
		stepY = srcCardLayout.stepY;
		stepX = srcCardLayout.stepX;
		stepAltY = srcCardLayout.stepAltY;
		stepAltX = srcCardLayout.stepAltX;
		stepXAltDp = srcCardLayout.stepXAltDp;
		stepXDp = srcCardLayout.stepXDp;
		mMovedViewPoint = srcCardLayout.mMovedViewPoint;
		mMovedCardId = srcCardLayout.mMovedCardId;
	}

	/**
	 * Keeps the BlankView at index 0. For example, 5 children with a blank view removes 4 views
	 * starting at index 1.
	 */
	public void removeAllCardViews() {
		int childcount = getChildCount();
		if (childcount == 0)
			return;
		boolean isBlank = isBlankView();
		int start = isBlank ? 1 : 0;
		removeViews(start, isBlank ? childcount - 1 : childcount);
	}

	public int getCardViewsCount() {
		int count = getChildCount();
		if (isBlankView())
			count--;
		return count;
	}

	/**
	 * Card index 0 maps to child 1 when a blank view is present.
	 */
	public CardView getCardViewAt(int index) {
		return (CardView) getChildAt(isBlankView() ? index + 1 : index);
	}

	public BlankView getBlankView() {
		return isBlankView() ? (BlankView) getChildAt(0) : null;
	}

	private Point mMovedViewPoint;
	private int mMovedCardId;

	public void setPointMovedView(Point movedViewPoint, int movedCardId) {
		mMovedViewPoint = movedViewPoint;
		mMovedCardId = movedCardId;
	}

	/**
	 * Returns the stored point only when the ID matches the one last saved, and null otherwise.
	 */
	public Point getPointMovedView(int movedCardId) {
		return mMovedCardId == movedCardId ? mMovedViewPoint : null;
	}

	/**
	 * Applies to every child, including the blank view. Cards added later get the same listener
	 * through addCard.
	 */
	public void setActivationDragMode(boolean dragMode) {
		this.dragMode = dragMode;
		OnTouchListener touchListener = dragMode && supportDragMode ? cardTouchListener
				: null;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.setOnTouchListener(touchListener);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public CardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CardLayout(Context context) {
		super(context);
		init();
	}

	public abstract CardLayout createFlyLayout();

	/**
	 * Only a tag already present during construction takes effect, since init runs only from the
	 * constructors. For example, tag "20_10_30_15" at density 2.0 gives stepXDp 40 and stepXAltDp
	 * 20. A non-numeric part makes Integer.parseInt throw, and a tag that does not split into
	 * exactly 4 parts leaves the steps at their current values.
	 */
	void init() {
		density = getContext().getResources().getDisplayMetrics().density;
		// tag format: stepX_stepAltX_stepY_stepAltY
		String tag = (String) getTag();
		if (tag != null) {
			String[] steps = Utilites.split(tag, "_");
			if (steps != null && steps.length == 4) {
				stepX = Integer.parseInt(steps[0]);
				stepAltX = Integer.parseInt(steps[1]);
				stepY = Integer.parseInt(steps[2]);
				stepAltY = Integer.parseInt(steps[3]);
			}
		}
		stepXDp = Math.round(stepX * density);
		stepXAltDp = Math.round(stepAltX * density);
	}

	boolean isBlankView() {
		return getChildCount() > 0 && getChildAt(0) instanceof BlankView;
	}
	
	/**
	 * Updates the card's face flag before refreshing, because getSuitedImgResId is read after the
	 * flag changes. A card with no view only has its flag changed.
	 */
	public static void setFaceCardAndView(Card card, boolean face,
			int cardDensityDpi, int designDeck) {
		// attribute 2: card face up
		card.setAttr(Card.FLAG_FACE, face);
		CardView v = (CardView) card.getTag();
		if (null != v)
			refreshDrawable(v, card.getSuitedImgResId(), cardDensityDpi, designDeck);
	}
	
	public static void setFaceCardsAndViews(List<Card> cards, boolean face,
			int cardDensityDpi, int designDeck) {
		for (Card card : cards)
			setFaceCardAndView(card, face, cardDensityDpi, designDeck);
	}

	/**
	 * Children whose tag is null are skipped.
	 */
	public static void refreshDrawable(CardLayout cardLayout, boolean face,
			int cardDensityDpi, int designDeck) {
		for (int i = 0; i < cardLayout.getChildCount(); i++) {
			CardView v = (CardView) cardLayout.getChildAt(i);
			Card card = (Card) v.getTag();
			if(null != card)
				refreshDrawable(v, face ? card.getImgFaceResId() : card.getImgBackResId(),
						cardDensityDpi, designDeck);
		}
	}

	/**
	 * Reloads the image only when the resource ID changes, so repeated calls with the same ID do
	 * nothing.
	 */
	public static void refreshDrawable(CardView cardView, int imgResId,
			int cardDensityDpi,int designDeck) {
		if (imgResId != cardView.imgResId) {
			cardView.imgResId = imgResId;
			CardView.setDrawable(cardView, cardDensityDpi, designDeck);
		}
	}
	
	public static void addCards(CardLayout cardLayout, Collection<Card> cards,
			int cardDensityDpi, int designDeck) {
		for (Card card : cards) {
			addCard(cardLayout, card, cardDensityDpi, designDeck);
		}
	}

	/**
	 * When phantoms are supported and the phantom still holds a view, that view is made visible
	 * and relinked to card, and no new view is created. Otherwise a new view is built from card
	 * but linked to resultCard, which is the phantom when one exists.
	 */
	public static void addCard(CardLayout cardLayout, Card card, int cardDensityDpi,
			int designDeck) {
		Card resultCard = card;
		if (cardLayout.supportPhantoms() && card.phantomCard != null) {
			// reuse the view already attached to the phantom card
			if (card.phantomCard.getTag() != null) {
				ImageView cardView = (ImageView) card.phantomCard.getTag();
				cardView.setVisibility(VISIBLE);
				card.phantomCard.setTag(null);
				card.setTag(cardView);
				cardView.setTag(card);
				return;
			}
			resultCard = card.phantomCard;
		}

		CardView cardView;
		Context context = cardLayout.getContext();
		cardView = CardView.createCardView(context,
				card, cardDensityDpi, designDeck);

		cardView.setAdjustViewBounds(true);
		cardView.setTag(resultCard);
		resultCard.setTag(cardView);
		cardView.baseParent = cardLayout.baseParent;
		cardLayout.addView(cardView);
		if(cardLayout.imgBgCardResId != 0)
			cardView.setBackgroundResource(cardLayout.imgBgCardResId);
		if (null != cardLayout.blankView) {
			cardView.setPadding(cardLayout.blankView.getPaddingLeft(),
					cardLayout.blankView.getPaddingTop(),
					cardLayout.blankView.getPaddingRight(),
					cardLayout.blankView.getPaddingBottom());
		}

		cardView.setOnFocusChangeListener(cardLayout.cardFocusListener);
		cardView.setOnClickListener(cardLayout.cardClickListener);
		cardView.setOnTouchListener(cardLayout.dragMode
				&& cardLayout.supportDragMode ? cardLayout.cardTouchListener : null);
		// attribute 1: visible, attribute 512: visibility suppressed
		cardView.setVisibility(!resultCard.isAttr(Card.FLAG_VIS)? INVISIBLE
				: (resultCard.isAttr(Card.FLAG_VIS)
						&& !resultCard.isAttr(512) ? VISIBLE
						: INVISIBLE));
		boolean isClickable = cardLayout.cardClickListener != null;
		boolean isFace = resultCard.isAttr(Card.FLAG_FACE);
		// attribute 256: clickable
		resultCard.setAttr(Card.FLAG_CLICKABLE, isClickable);
		cardView.setClickable(isClickable);
		cardView.setFocusableInTouchMode(false);
		// Only face-up cards can take focus, and never in touch mode.
		cardView.setFocusable(isFace);
	}

	/**
	 * Index may range from 0 to the card count. Equal to the count appends; any other valid index
	 * detaches all card views and re-adds them. For example, cards [a,b,c] with x inserted at 1
	 * become [a,x,b,c], each with a newly created view.
	 */
	public static void insertCards(CardLayout cardLayout, List<Card> cards, int index,
			int cardDensityDpi, int designDeck) {
		int size = cardLayout.getCardViewsCount();
		if (index < 0 || index > size) {
			Log.e(TAG, "insertCards index of range " + index);
			return;
		}
		if (index == size)
			addCards(cardLayout, cards, cardDensityDpi, designDeck);
		else {
			ArrayList<Card> cardsInLayout = new ArrayList<Card>();
			for (int i = 0; i < size; i++) {
				CardView cardView = cardLayout.getCardViewAt(i);
				cardsInLayout.add((Card) cardView.getTag());
			}
			cardLayout.removeAllCardViews();
			cardsInLayout.addAll(index, cards);
			addCards(cardLayout, cardsInLayout, cardDensityDpi, designDeck);
		}
	}

	public static void removeCards(CardLayout cardLayout, List<Card> cards) {
		// Walks the list from its last element back to its first.
		for (int i = cards.size() - 1; i > -1; i--) {
			removeCard(cardLayout, cards.get(i));
		}
	}

	public static void removeCard(CardLayout cardLayout, Card card) {
		ImageView cardView = (ImageView)card.getTag();
		if (null != cardView) {
			if (cardLayout.supportPhantoms() && card.phantomCard != null) {
				// keep the view hidden and hand it over to the phantom card
				cardView.setVisibility(INVISIBLE);
				card.setTag(null);
				card.phantomCard.setTag(cardView);
			} else {
				// A view that is not a child of this layout is logged but still passed to
				// removeView, and the card's tag is cleared either way.
				if(cardLayout.indexOfChild(cardView) < 0)
					Log.e(TAG, "error remove card " + card.getImageName());
				cardLayout.removeView(cardView);
				card.setTag(null);
			}
		}
	}

	/**
	 * An empty layout returns its blank view, or the layout itself when it has none. A valid index
	 * returns that card's view; any other index returns the view of srcCard, which may be null.
	 */
	public static View getTragetView(CardLayout cardLayout, Card srcCard, int index) {
		View targetView;
		int childCount = cardLayout.getCardViewsCount();
		if (childCount == 0) {
			targetView = cardLayout.getBlankView();
			if (null == targetView)
				targetView = cardLayout;
		} else if (index > -1 && index < childCount)
			targetView = cardLayout.getCardViewAt(index);
		else
			targetView = (View) srcCard.getTag();
		return targetView;
	}
}
