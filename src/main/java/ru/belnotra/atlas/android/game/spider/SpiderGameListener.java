package ru.belnotra.atlas.android.game.spider;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

/**
 * Called from the game thread; openCardsBar must run drawCompletedAction once the bar is drawn.
 */
public interface SpiderGameListener extends GameListener
{
	public void setScore(int score);
	public void setCountMove(int count);
	public void openCardsBar(boolean opened, boolean permanently, Runnable drawCompletedAction);
	public void showWrongMove(int wrongMove);
	public void gameOver(Statistic statistic);
}
