/*
 * Card image view that takes its width limit from a BaseParent and builds card images from the
 * resources of the selected deck design. createCardView resolves and stores the card's resource
 * ids. setDrawable looks up a drawable cache keyed by image, orientation, density and deck.
 * setImageToImageView decodes the image when the cache has none, rotating it for horizontal cards.
 */
package ru.belnotra.cardsdk.android.g4.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.util.Utilites;

public class CardView extends ImageView {

	private static final String TAG = "CardView";

	/**
	 * Width limit last applied from baseParent, used to skip repeated setMaxWidth calls.
	 */
	public int lastMaxWidth;

	public BaseParent baseParent;

	public CardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The limit is applied before the measure pass so this measurement already uses it; zero
		// or negative limits are ignored.
		if (baseParent != null) {
			int maxWidth = baseParent.getMaxWidth();
			if (lastMaxWidth != maxWidth && maxWidth > 0) {
				lastMaxWidth = maxWidth;
				setMaxWidth(maxWidth);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public boolean horizontal;

	public int imgResId;

	public String imageNameDef;

	public static CardView createCardView(Context context, Card card,
			int cardDensityDpi, int designDeck) {
		CardView cardInnerView = new CardView(context);

		AtlasServicesUtil.CurrentResources curRes = AtlasServicesUtil.getCurrentResources(
				context, designDeck);

		int imgFaceResId = card.getImgFaceResId();
		// Id 0 means unresolved: the id is looked up by image name in the deck's package and
		// stored on the card; getIdentifier returns 0 for an unknown name, so the lookup then
		// repeats next time.
		if (imgFaceResId == 0) {
			imgFaceResId = curRes.res.getIdentifier(card.getImageName(),
					"drawable", curRes.packageName);
			card.setImgFaceResId(imgFaceResId);
		}

		int imgBackResId = card.getImgBackResId();
		if (imgBackResId == 0) {
			imgBackResId = curRes.res.getIdentifier(card.getBackImageName(),
					"drawable", curRes.packageName);
			card.setImgBackResId(imgBackResId);
		}

		cardInnerView.imgResId = card.getSuitedImgResId();
		// attribute 1024 marks a card drawn rotated by 90 degrees
		cardInnerView.horizontal = card.isAttr(1024);

		CardView.setDrawable(cardInnerView, cardDensityDpi, designDeck);

		return cardInnerView;
	}

	public static void setDrawable(CardView view, int cardDensityDpi,
			int designDeck) {
		// Views with the same image, orientation, density and deck share one cached Drawable
		// instance; when none is cached, the freshly decoded drawable is stored.
		String keyCach = Cards.createKeyCash(view.imgResId, view.horizontal,
				cardDensityDpi, designDeck);
		Drawable dr = Cards.sCashCardDrawable.get(keyCach);
		if (dr == null) {
			setImageToImageView(view, view.imgResId, cardDensityDpi, designDeck);
			dr = view.getDrawable();
			Cards.sCashCardDrawable.put(keyCach, dr);
		} else
			view.setImageDrawable(dr);

	}

	public static Bitmap setImageToImageView(CardView imageView,
			int imageResId, int cardDensityDpi, int designDeck) {
		Context context = imageView.getContext();

		AtlasServicesUtil.CurrentResources curRes = AtlasServicesUtil.getCurrentResources(
				context, designDeck);
		Resources res = curRes.res;
		Resources resCards = AtlasServicesUtil.getCurrentResources(context,
				designDeck).res;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The image is treated as drawn for cardDensityDpi and scaled to the density of the
		// resources.
		opts.inScaled = true;
		opts.inDensity = cardDensityDpi;
		Bitmap bmp = BitmapFactory.decodeResource(resCards,
				imageResId, opts);
		if (bmp != null) {
			if (imageView.horizontal) {
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				Matrix mtx = new Matrix();
				// Rotating by 90 degrees swaps width and height, e.g. a 100x150 bitmap becomes
				// 150x100.
				mtx.postRotate(90);
				Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx,
						true);
				imageView.setImageBitmap(rotatedBMP);
			} else
				imageView.setImageBitmap(bmp);
		} else {
			// A null bitmap means the resource is not a plain bitmap; only a LevelListDrawable is
			// handled here, and the method then returns null.
			Drawable drawable = resCards.getDrawable(imageResId);
			if (drawable instanceof LevelListDrawable) {
				// rebuild the level list from bitmaps with the card density
				LevelListDrawable listDrawableSrc = (LevelListDrawable) drawable;
				LevelListDrawable listDrawable = new LevelListDrawable();
				Drawable currentDrawable;
				int level = 0;
				// Levels are walked from 0 upward and the walk stops at the first level with no
				// drawable, so a gap in the levels ends the copy there.
				do {
					listDrawableSrc.setLevel(level);
					currentDrawable = listDrawableSrc.getCurrent();
					if (currentDrawable == null)
						break;
					Bitmap currentBitmap = Utilites
							.drawableToBitmap(currentDrawable);
					currentBitmap.setDensity(cardDensityDpi);
					BitmapDrawable bd = new BitmapDrawable(res, currentBitmap);
					listDrawable.addLevel(level, level, bd);
					level++;
				} while (true);
				imageView.setImageDrawable(listDrawable);
			}
		}
		return bmp;
	}

}
