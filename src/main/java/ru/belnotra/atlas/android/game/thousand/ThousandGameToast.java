/*
 * Toast payloads reuse GameDialog with their own ids; 2 and 3 also occur among ThousandGameDialog
 * ids, so the id alone doesn't tell the two families apart.
 */
package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.cardsdk.game.GameDialog;

public class ThousandGameToast
{
	public static final class ToastDismiss extends GameDialog
	{
		private static final long serialVersionUID = -8087460572726594324L;

		@Override
		public int getId()
		{
			return DISMISS;
		}
	}

	public static final class ToastThink extends GameDialog
	{
		private static final long serialVersionUID = 7953966073976262182L;

		public int smartId;

		@Override
		public int getId()
		{
			return THINK;
		}
	}

	public static final int DISMISS = 2;
	public static final int THINK = 3;
}
