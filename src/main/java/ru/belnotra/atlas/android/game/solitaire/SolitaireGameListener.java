/*
 * Callbacks from the game to its display: initial time and score, per-second time and score
 * updates from the referee's timer thread, enabling the deal cross, and game over.
 */
package ru.belnotra.atlas.android.game.solitaire;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;

public interface SolitaireGameListener extends GameListener {
	
	public void initTimeScore(boolean isCountTime, boolean isCountScore, int score);
	public void setScore(int score);
	public void setTime(int time);
	public void setEnableDealCross(Smart deckBlank, boolean enable);
	public void gameOver(Statistic statistic);

}
