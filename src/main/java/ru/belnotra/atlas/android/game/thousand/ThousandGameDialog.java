/*
 * Groups the serializable payloads the game passes as dialogs. Each GameDialog subclass carries
 * the fields its dialog needs, such as the player's smart id and tender values, and reports a
 * fixed id from the constants at the end. That id is what identifies the dialog kind. Fixed
 * serialVersionUID values keep serialized payloads readable while the fields stay compatible.
 */
package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.cardsdk.game.GameDialog;

public class ThousandGameDialog
{
	public static final class DialogDistributionConfirm extends GameDialog
	{
		private static final long serialVersionUID = 5820034424199174581L;

		public int smartId;

		@Override
		public int getId()
		{
			return DISTRIBUTION_CONFIRM_DIALOG;
		}
		
		/**
		 * Reports true, unlike the other dialogs here, which keep the GameDialog default.
		 */
		@Override
		public boolean isShowingLocalOnly()
		{
			return true;
		}
	}

	public static final class DialogAllMy extends GameDialog
	{
		private static final long serialVersionUID = -7801882655092229507L;

		public int smartId;
		public boolean smartControl;

		@Override
		public int getId()
		{
			return ALLMY_DIALOG;
		}
	}

	public static final class DialogDismiss extends GameDialog
	{
		private static final long serialVersionUID = -7684487517959319135L;

		@Override
		public int getId()
		{
			return DISMISS_DIALOG;
		}
	}

	public static final class DialogRoundFinish extends GameDialog
	{
		private static final long serialVersionUID = 1363730517153930150L;

		public boolean scored;
		public int smartId;

		@Override
		public int getId()
		{
			return ROUNDFINISH;
		}
	}

	public static final class DialogRedealing extends GameDialog
	{
		private static final long serialVersionUID = 7052963525117024933L;

		public int smartId;
		public int redealingId;
		public boolean manual;
		public int value;

		@Override
		public int getId()
		{
			return REDEALING;
		}
	}

	public static final class DialogTenderFinish extends GameDialog
	{
		private static final long serialVersionUID = -5300556174924254851L;

		public int smartId;
		public boolean manual;

		@Override
		public int getId()
		{
			return TENDERFINISH;
		}
	}

	public static final class DialogDownCardsFinish extends GameDialog
	{
		private static final long serialVersionUID = 953759099938935156L;

		public int newStake;
		public int smartId;
		public boolean isGoldRound;

		@Override
		public int getId()
		{
			return DOWNCARDSFINISH;
		}
	}

	/**
	 * Inherits smartId, step and both tender values from DialogTenderWidow and adds isAssign, but
	 * reports AFTEDOWNCARDS, so it is told apart from a tender dialog by its id.
	 */
	public static final class DialogAfteDownCards extends DialogTenderWidow
	{
		private static final long serialVersionUID = -508144451189674990L;

		public boolean isAssign;

		@Override
		public int getId()
		{
			return AFTEDOWNCARDS;
		}
	}

	/**
	 * Not final, unlike its siblings, because DialogAfteDownCards extends it.
	 */
	public static class DialogTenderWidow extends GameDialog
	{
		private static final long serialVersionUID = 3355727846985585358L;

		public int smartId;
		public int step;
		public int maxTenderValue;
		public int currentTenderValue;

		@Override
		public int getId()
		{
			return TENDERWIDOW;
		}
	}

	public static final class DialogAssign extends GameDialog
	{
		private static final long serialVersionUID = -7213402752763297298L;

		public int smartId;
		public int value;

		@Override
		public int getId()
		{
			return ASSIGN;
		}
	}

	/**
	 * Ids run 1 to 10 with no repeats; a new dialog needs a new number here so getId stays unique.
	 */
	public static final int TENDERWIDOW = 1;
	public static final int ASSIGN = 2;
	public static final int AFTEDOWNCARDS = 3;
	public static final int DOWNCARDSFINISH = 4;
	public static final int TENDERFINISH = 5;
	public static final int REDEALING = 6;
	public static final int ROUNDFINISH = 7;
	public static final int DISMISS_DIALOG = 8;
	public static final int ALLMY_DIALOG = 9;
	public static final int DISTRIBUTION_CONFIRM_DIALOG = 10;
}
