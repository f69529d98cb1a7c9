/*
 * Extends GameListener with FreeCell callbacks for the remaining card count, the deal number and
 * the final statistic.
 */
package ru.belnotra.atlas.android.game.freecell;

import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.Statistic;

public interface FreeCellGameListener extends GameListener {

	public void setRemainsCards(int value);
	public void setDealNumber(int value);
	public void gameOver(final Statistic result);
	
}
