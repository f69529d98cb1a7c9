/*
 * Defines the Nine game's dialog ids and the round-won dialog, which carries the winning smart id
 * and whether the game ended.
 */
package ru.belnotra.atlas.android.game.nine;

import ru.belnotra.cardsdk.game.GameDialog;

public class NineGameDialog
{
    public static final int ROUNDWON = 0;

    public static class DialogRoundWon extends GameDialog
    {
        private static final long serialVersionUID = 5431183040274744863L;

        public int smartId;
        public boolean isGameOver;

        @Override public int getId(){return ROUNDWON;}
    }
}
