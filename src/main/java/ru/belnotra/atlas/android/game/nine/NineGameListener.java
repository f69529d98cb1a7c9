/*
 * Declares the Nine game's UI callbacks for pass notices, move prompts and game over.
 */
package ru.belnotra.atlas.android.game.nine;

import ru.belnotra.cardsdk.game.GameListener;

public interface NineGameListener extends GameListener
{
    public void showPass(NineSmart smart, int where, boolean pass);
    public void showTypeYourMove(int id, int message);

    void gameOver(int smartId);
}
