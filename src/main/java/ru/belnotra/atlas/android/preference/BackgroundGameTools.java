/*
 * Chooses and applies the game-screen background. BackgroundInfo reads the stored background id,
 * picks a layout type and number from its prefix, and looks up the matching drawable ids in the
 * resources AtlasServicesUtil returns for the design. If no portrait id is found, it falls back to
 * the app's default tile. setBackgroundGame then loads the drawables for the current orientation
 * according to that type and passes them to the controller's setBackground, which takes a main
 * drawable and an optional second one.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public class BackgroundGameTools {

	private static final String TAG = "BackgroundGameTools";

	/**
	 * Decodes the bitmap and wraps it so it repeats along both axes instead of being stretched
	 * over the view.
	 */
	public static Drawable getDrawableTileMode(Resources res, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		return drawable;
	}

	public static void setBackgroundGame(Context context,
			GameScreenController gameScreenController) {
		GameConfig gameConfig = gameScreenController.getGameConfig();
		BackgroundInfo backgroundInfo = new BackgroundInfo(context,
				gameConfig.getBgGameId(), gameConfig.getBgGame());

		// When BackgroundInfo had to fall back, the game config's background is overwritten with
		// setBgGame(0, null, null) before the default tile is drawn.
		if (backgroundInfo.isBackgroundDefault)
			gameConfig.setBgGame(0, null, null);

		// All drawables below come from the Resources that BackgroundInfo ended up with, which
		// after a fallback are those returned for design 0.
		Resources res = backgroundInfo.currentResources.res;
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		switch (backgroundInfo.type) {
		// The triple layout passes two drawables: the id without the p_/l_ part as the first, and
		// the orientation-specific one as the second.
		case BackgroundInfo.TYPE_FULL_TRIPLE: {
			Log.d(TAG, "setBackgroundGame TYPE_FULL_TRIPLE");

			Drawable bgGameDrawable = res
					.getDrawable(backgroundInfo.bgResId);
			Drawable bgGameArenaDrawable = res
					.getDrawable(landscape ? backgroundInfo.landBgResId
							: backgroundInfo.portBgResId);
			gameScreenController.setBackground(bgGameDrawable,
					bgGameArenaDrawable);
		}
			break;
		// In landscape the stored image is used as it is; in portrait it is rotated 90 degrees
		// with filtering, which swaps its sides, so an 800×480 bitmap becomes 480×800.
		case BackgroundInfo.TYPE_FULL_ROTATABLE: {
			Log.d(TAG, "setBackgroundGame TYPE_FULL_ROTATABLE");

			Drawable bgGameDrawable;
			if (landscape)
				bgGameDrawable = res.getDrawable(backgroundInfo.portBgResId);
			else {
				Bitmap bmp = BitmapFactory.decodeResource(res,
						backgroundInfo.portBgResId);
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				Log.d(TAG, "w=" + w + " h=" + h);

				Matrix mtx = new Matrix();
				mtx.postRotate(90);
				Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx,
						true);

				bgGameDrawable = new BitmapDrawable(res, rotatedBMP);
			}

			gameScreenController.setBackground(bgGameDrawable, null);
		}
			break;
		// The plain full layout takes the l_ or p_ image for the current orientation and passes no
		// second drawable.
		case BackgroundInfo.TYPE_FULL: {
			Log.d(TAG, "setBackgroundGame TYPE_FULL");

			Drawable bgGameDrawable = res
					.getDrawable(landscape ? backgroundInfo.landBgResId
							: backgroundInfo.portBgResId);
			gameScreenController.setBackground(bgGameDrawable, null);
		}
			break;
		// Tile and fallback backgrounds always use portBgResId, the only id these lookups fill.
		case BackgroundInfo.TYPE_TILE:
			Log.d(TAG, "setBackgroundGame TYPE_TILE");

			Drawable bgGameDrawable = getDrawableTileMode(res,
					backgroundInfo.portBgResId);
			if (bgGameDrawable != null) {
				gameScreenController.setBackground(bgGameDrawable, null);
			}

			break;
		}
	}

	/**
	 * Turns a background id into a layout type and drawable ids. A zero id means the resource
	 * lookup found nothing.
	 */
	public static class BackgroundInfo {

		static final int TYPE_FULL_TRIPLE = 0;
		static final int TYPE_FULL_ROTATABLE = 1;
		static final int TYPE_FULL = 2;
		static final int TYPE_TILE = 3;

		/**
		 * Prefixes select the type and the rest of the id is the number: "bg_game_full_pl_3"
		 * becomes TYPE_FULL with number 3, which then looks up "bg_game_full_pl_p_3" and
		 * "bg_game_full_pl_l_3".
		 */
		static final String SAMPLE_TILE_KEY = "bg_game_tile_";
		static final String SAMPLE_FULL_KEY = "bg_game_full_pl_";
		static final String SAMPLE_FULL_TRIPLE_KEY = "bg_game_full_triple_";
		static final String SAMPLE_FULL_ROTATABLE_KEY = "bg_game_full_rotatable_";
		
		static final String BACKGROUND_DEFAULT = "bg_game_tile_0";

		int type;
		AtlasServicesUtil.CurrentResources currentResources;
		int number;
		/**
		 * Set for every type; landBgResId is filled only for full and triple layouts, and bgResId
		 * only for triple.
		 */
		int portBgResId;
		int landBgResId;
		int bgResId;
		boolean isBackgroundDefault;
		
		public BackgroundInfo(Context context, String backgroundId,
				int design) {
			currentResources = AtlasServicesUtil.getCurrentResources(context,
					design);
			// No prefix is a prefix of another, so at most one branch runs. An id that matches
			// none leaves portBgResId at 0 and goes straight to the fallback below.
			if (backgroundId.startsWith(SAMPLE_TILE_KEY)) {
				number = getNumber(backgroundId, SAMPLE_TILE_KEY);
				type = TYPE_TILE;
				initTileResId(currentResources, number);
			} else if (backgroundId.startsWith(SAMPLE_FULL_KEY)) {
				number = getNumber(backgroundId, SAMPLE_FULL_KEY);
				type = TYPE_FULL;
				initFullResId(currentResources, number);
			} else if (backgroundId.startsWith(SAMPLE_FULL_TRIPLE_KEY)) {
				number = getNumber(backgroundId, SAMPLE_FULL_TRIPLE_KEY);
				type = TYPE_FULL_TRIPLE;
				initFullTripleResId(currentResources, number);
			} else if (backgroundId.startsWith(SAMPLE_FULL_ROTATABLE_KEY)) {
				number = getNumber(backgroundId, SAMPLE_FULL_ROTATABLE_KEY);
				type = TYPE_FULL_ROTATABLE;
				initFullRotatableResId(currentResources, number);
			}
			
			// fall back to the built-in default tile when the resource was not found
			if (portBgResId == 0) {
				isBackgroundDefault = true;
				// The default tile is looked up in this app's own package, currentResources is
				// reloaded for design 0, and the type is forced to tile, so setBackgroundGame
				// takes the tile path with this id. The check looks only at the portrait id.
				portBgResId = context.getResources().getIdentifier(BACKGROUND_DEFAULT, "drawable", context.getPackageName());
				currentResources = AtlasServicesUtil.getCurrentResources(context, 0);
				type = TYPE_TILE;
			}
		}

		void initTileResId(AtlasServicesUtil.CurrentResources currentResources, int number) {
			portBgResId = currentResources.res.getIdentifier(
					SAMPLE_TILE_KEY + number, "drawable",
					currentResources.packageName);
		}

		void initFullRotatableResId(AtlasServicesUtil.CurrentResources currentResources,
				int number) {
			String keyP = SAMPLE_FULL_ROTATABLE_KEY + number;

			portBgResId = currentResources.res.getIdentifier(keyP, "drawable",
					currentResources.packageName);
		}

		void initFullTripleResId(AtlasServicesUtil.CurrentResources currentResources, int number) {
			// For number 2 this looks up "bg_game_full_triple_p_2", "bg_game_full_triple_l_2" and
			// "bg_game_full_triple_2".
			String keyP = SAMPLE_FULL_TRIPLE_KEY + "p_" + number;
			String keyL = SAMPLE_FULL_TRIPLE_KEY + "l_" + number;
			String key_ = SAMPLE_FULL_TRIPLE_KEY + number;

			portBgResId = currentResources.res.getIdentifier(keyP, "drawable",
					currentResources.packageName);
			landBgResId = currentResources.res.getIdentifier(keyL, "drawable",
					currentResources.packageName);
			bgResId = currentResources.res.getIdentifier(key_, "drawable",
					currentResources.packageName);
		}

		void initFullResId(AtlasServicesUtil.CurrentResources currentResources, int number) {
			String keyP = SAMPLE_FULL_KEY + "p_" + number;
			String keyL = SAMPLE_FULL_KEY + "l_" + number;

			portBgResId = currentResources.res.getIdentifier(keyP, "drawable",
					currentResources.packageName);
			landBgResId = currentResources.res.getIdentifier(keyL, "drawable",
					currentResources.packageName);
		}

		/**
		 * Returns the text after the prefix as an int: "bg_game_tile_12" gives 12. A non-numeric
		 * suffix is logged and gives 0, so the lookup then uses number 0.
		 */
		int getNumber(String backgroundId, String sample) {
			int type = 0;

			String number = backgroundId.substring(sample.length());
			try {
				type = Integer.parseInt(number);
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "getType error", nfe);
			}

			return type;
		}
	}

}
