package ru.belnotra.cardsdk.android.widget;

/**
 * A card listener that ignores touches and clicks while locked.
 */
public interface LockedOnAction {

	void setLockTouch(boolean lock);
}
