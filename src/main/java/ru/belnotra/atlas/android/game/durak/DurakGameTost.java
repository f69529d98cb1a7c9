/*
 * Toast messages as GameDialog subclasses, each reporting its kind through getId. The take, think
 * and translated toasts also carry a public smartId set by the sender.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.game.GameDialog;

public class DurakGameTost {

	/**
	 * Ids 1 and 2 repeat DurakGameDialog's ROUNDFINISH and DISMISS_DIALOG, so an id alone does not
	 * tell which class a message belongs to.
	 */
	public static final int TAKE = 1;
	public static final int DISMISS = 2;
	public static final int THINK = 3;
	public static final int TRANSLATED = 4;

	public static final class ToastTake extends GameDialog {
		private static final long serialVersionUID = 8046866096897065558L;
		
		public int smartId;
		
		@Override
		public int getId() {
			return TAKE;
		}
	}

	public static final class ToastDismiss extends GameDialog {
		private static final long serialVersionUID = -8087460572726594324L;

		@Override
		public int getId() {
			return DISMISS;
		}
	}
	
	public static final class ToastThink extends GameDialog {
		private static final long serialVersionUID = 7953966073976262182L;

		@Override
		public int getId() {
			return THINK;
		}

		
		public int smartId;
	}
	
	public static final class ToastTranslated extends GameDialog {
		private static final long serialVersionUID = 1313757523700305987L;
		
		public int smartId;
		
		@Override
		public int getId() {
			return TRANSLATED;
		}
	}

}
