/*
 * Callbacks from the game to its display: elapsed seconds and score updates, enabling a deal
 * control for a smart, initial timer and score setup, the end-of-game statistic, and a request to
 * check for remaining moves.
 */
package ru.belnotra.atlas.android.game.pyramid;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;

public interface PyramidGameListener extends GameListener {

	/**
	 * Timer
	 * @param time
	 */
	public void setTime(int time);
	
	/**
	 * Score
	 * @param score
	 */
	public void setScore(int score);
	
	public void setEnableDealCross(Smart smart, boolean checked);
	
	public void initTimeScore(boolean countTime, boolean score, int startScore);
	
	public void gameOver(Statistic statistic);
	
	public void requestHasMoves();
}
