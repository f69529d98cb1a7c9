/*
 * Holds dialog ids with their dialog classes; DialogAutoMoveAll reports AUTO_MOVE_ALL.
 */
package ru.belnotra.atlas.android.game;

import ru.belnotra.cardsdk.game.GameDialog;

public class GameDialogList {

	public static final int AUTO_MOVE_ALL = 0;

	public static class DialogAutoMoveAll extends GameDialog {

		@Override
		public int getId() {
			return AUTO_MOVE_ALL;
		}
	}
}
