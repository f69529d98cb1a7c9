package ru.belnotra.cardsdk.android.widget;

import android.view.View;

import ru.belnotra.cardsdk.client.controller.GameScreenController;

/**
 * Gates every click: subclasses run only while the game manager allows a UI move and touch is not
 * locked through setLockTouch.
 */
public abstract class LockedOnClickListener implements
		View.OnClickListener, LockedOnAction {

	private GameScreenController mGsc;

	/**
	 * Constructor
	 * 
	 * @param gsc
	 *            manager game
	 */
	public LockedOnClickListener(GameScreenController gsc) {
		mGsc = gsc;
	}

	/**
	 * Called on a click while a UI move is possible and touch is not locked
	 */
	public abstract void onClickImp(View view);

	/**
	 * lock touch screen
	 */
	private boolean lockTouch = false;

	@Override
	public void setLockTouch(boolean lock) {
		lockTouch = lock;
	}

	@Override
	public void onClick(View view) {
		// Clicks that fail the gate are dropped, not queued.
		if(mGsc.getGameManager().hasOnUiMove() && !lockTouch) {
			onClickImp(view);
		}
	}
}
