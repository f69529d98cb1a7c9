package ru.belnotra.cardsdk.game;

/**
 * Adds two callbacks on top of GameListener.
 */
public interface MPGameListener extends GameListener{
	/**
	 * Clear cash of sending data
	 */
	public void clearSendDataCash();
	public void onSaveSystemMessages();
}
