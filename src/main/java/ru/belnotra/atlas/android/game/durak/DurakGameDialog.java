/*
 * Dialog messages of the game, where each nested GameDialog names its kind through getId, as
 * ROUNDFINISH or DISMISS_DIALOG.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.game.GameDialog;

public class DurakGameDialog {
	
	public static final int ROUNDFINISH = 1;
	public static final int DISMISS_DIALOG = 2;

	public static final class DialogRoundFinish extends GameDialog {
		private static final long serialVersionUID = 1363730517153930150L;

		/**
		 * Public payload for the round-finish dialog, filled in by whoever sends it.
		 */
		public boolean take ;

		public int smartId;

		@Override
        public int getId() {
	        return ROUNDFINISH;
        }
		
	}
	
	public static final class DialogDismiss extends GameDialog {

		private static final long serialVersionUID = -5708880099165584313L;

		@Override
        public int getId() {
	        return DISMISS_DIALOG;
        }

	}

}
