/*
 * Process-wide customization: a subclass registers itself through setInstance and supplies the ad
 * and version answers. Per-game GameCustom objects are cached by game id.
 */
package ru.belnotra.cardsdk.client.customization;

import android.util.SparseArray;

/**
 * Application customization held as a singleton, with a cache of GameCustom keyed by game id.
 */
public abstract class Customization {

	private static Customization instance;

	private SparseArray<GameCustom> gameCustoms = new SparseArray<GameCustom>();

	public static Customization getInstance() {
		// This returns null until a subclass has called setInstance.
		return instance;
	}

	protected static void setInstance(Customization customization) {
		instance = customization;
	}

	public abstract boolean isSupportAds();

	public abstract int getVersion();

	public abstract String getVersionName();

	public GameCustom getGameCustom(int id) {
		return gameCustoms.get(id);
	}

	public void putGameCustom(int id, GameCustom gameCustom) {
		gameCustoms.put(id, gameCustom);
	}

	/**
	 * Afterwards only the entry for id is left. If id had no entry, null is stored under it; for
	 * example, ids {1, 2} with id 3 leave only 3→null.
	 */
	public void removeAllGameCustomExcluding(int id) {
		GameCustom gameCustom = getGameCustom(id);
		gameCustoms.clear();
		putGameCustom(id, gameCustom);
	}

}
