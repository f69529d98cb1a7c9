/*
 * Checks the rules FreeCell's moves rest on by asking FreeCellGameManager.getCardsAvailableForMove
 * which cards may leave a source for a target. Positions are laid with lay (model only) or arrange
 * (model plus a pause and resume). Moves are made through the game screen controller as the table
 * makes them, followed by settle(). Further tests cover undo and redo ordering, the auto-move
 * check on the deck smart, and how the statistic counts wins and left games.
 */
package ru.belnotra.atlas.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.belnotra.atlas.android.freecell.FreeCellTable.*;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.freecell.FreeCellSmart;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Statistic;

/** The rules FreeCell's moves rest on, asked of its manager and smarts. */
@RunWith(RobolectricTestRunner.class)
public class FreeCellRulesTest {

	/** The cards the game lets go from src onto target (an empty place: its blank card). */
	private static List<Integer> allowed(int src, Card target) {
		// Each allowed card is written as type*10+suit, as FreeCellTable.cards writes it. A null
		// answer becomes an empty list, so a refused move and no answer read alike.
		List<Integer> out = new ArrayList<Integer>();
		List<Card> cards = gm().getCardsAvailableForMove(card(src), target);
		if (cards != null) {
			for (Card c : cards) {
				out.add(c.getType() * 10 + c.getSuit());
			}
		}
		return out;
	}

	private static List<Integer> allowed(int src, int target) {
		return allowed(src, card(target));
	}

	/**
	 * An empty place is offered as a target through its smart's blank card.
	 */
	private static List<Integer> allowedToEmpty(int src, int smartId) {
		return allowed(src, smart(smartId).getBlankCard());
	}

	/** Makes the move as the table does once the user has chosen it. */
	private static void move(int src, Card target) {
		// Moves exactly the cards the manager allows, from the source card's smart to the target's
		// smart, then waits for the table to rest.
		List<Card> cards = new ArrayList<Card>(gm().getCardsAvailableForMove(card(src), target));
		gsc().move(card(src).getWhose(), target.getWhose(), cards, false);
		settle();
	}

	/**
	 * false undoes and true redoes one step.
	 */
	private static void undoRedo(boolean redo) {
		gm().onUndoRedo(redo);
		settle();
	}

	/**
	 * Queen 121 (suit 1) goes onto king 133 (suit 3). Queen 123 shares the king's suit colour,
	 * jack 112 is two ranks lower, and jack 111 shares queen 121's colour, so all three are
	 * refused.
	 */
	@Test
	public void columnTakesOnlyTheNextLowerCardOfTheOtherColour() {
		start();
		lay(new int[] { 1, 133 }, new int[] { 2, 121 }, new int[] { 3, 123 }, new int[] { 4, 112 }, new int[] { 5, 111 });
		assertEquals(list(121), allowed(121, 133));
		assertEquals(list(), allowed(123, 133));
		assertEquals(list(), allowed(112, 133));
		assertEquals(list(), allowed(111, 121));
	}

	/**
	 * The run 121, 114, 101 aims at king 133. With every free cell and column filled, and then
	 * with only free cell 16 empty, three cards may not move together. Emptying column 8 as well
	 * lets all three onto the king, but into column 8 itself only the two cards 114, 101.
	 */
	@Test
	public void runIsLimitedByEmptyFreeCellsAndColumns() {
		start();
		int[][] full = { { 1, 134, 121, 114, 101 }, { 2, 133 }, { 3, 21 }, { 4, 22 }, { 5, 23 }, { 6, 24 }, { 7, 31 },
				{ 8, 32 }, { 13, 33 }, { 14, 34 }, { 15, 41 }, { 16, 42 } };
		lay(full);
		assertEquals(list(), allowed(121, 133));
		int[][] oneFree = Arrays.copyOf(full, 11);
		lay(oneFree);
		assertEquals(list(), allowed(121, 133));
		int[][] twoFree = oneFree.clone();
		twoFree[7] = new int[] { 8 };
		lay(twoFree);
		assertEquals(list(121, 114, 101), allowed(121, 133));
		assertEquals(list(), allowedToEmpty(121, 8));
		assertEquals(list(114, 101), allowedToEmpty(114, 8));
	}

	@Test
	public void freeCellTakesOneTopCardAndHomeBuildsUpBySuitFromTheAce() {
		start();
		lay(new int[] { 1, 103, 92 }, new int[] { 2, 141, 21 }, new int[] { 3, 22 }, new int[] { 4, 143 },
				new int[] { 14, 51 }, new int[] { 9, 142 });
		// Top card 92 may go to an empty free cell, but 103 lies under it. A card in a free cell
		// (51) takes nothing onto it.
		assertEquals(list(92), allowedToEmpty(92, 13));
		assertEquals(list(), allowedToEmpty(103, 13));
		assertEquals(list(), allowed(92, 51));
		// Only an ace goes to an empty home, and only from the top: ace 141 is covered by 21, and
		// 21 is no ace.
		assertEquals(list(143), allowedToEmpty(143, 10));
		assertEquals(list(), allowedToEmpty(141, 10));
		assertEquals(list(), allowedToEmpty(21, 10));
		// Home 9 holds ace 142, so the two of its suit may follow and the two of suit 1 may not.
		assertEquals(list(22), allowed(22, 142));
		assertEquals(list(), allowed(21, 142));
		Card anyHome = new Card();
		anyHome.setWhose(0);
		// A target whose smart is 0 lets the manager choose the home. It writes the home it
		// picked, 9, back into the target card.
		assertEquals(list(22), allowed(22, anyHome));
		assertEquals(9, anyHome.getWhose());
		assertEquals(list(), allowedToEmpty(142, 4));
	}

	@Test
	public void autoMoveSendsACardHomeOnlyOnceBothLowerCardsOfTheOtherColourAreHome() {
		ActivityController<? extends Activity> ac = start();
		FreeCellConfig config = (FreeCellConfig) gsc().getGameConfig();
		config.getSharedPreferences().edit().putBoolean(ac.get().getString(R.string.config_key_auto_move), true).commit();
		// Five 52 goes to a free cell, uncovering three 31. With only one of the red twos home,
		// auto-move leaves it. Once both red twos are home, it goes to home 9.
		arrange(ac, join(homes(2, 1, 2, 1), new int[] { 1, 31, 52 }));
		move(52, smart(13).getBlankCard());
		assertEquals(list(31), cards(1));
		arrange(ac, join(homes(2, 1, 2, 2), new int[] { 1, 31, 52 }));
		move(52, smart(13).getBlankCard());
		assertTrue(cards(1).isEmpty());
		assertEquals(list(141, 21, 31), cards(9));

		// Smart 17 is the FreeCellSmart that computes auto moves. With king 134 covering queen
		// 124, it returns null. With the two in separate columns, it returns the three cards 131,
		// 124, 134.
		FreeCellSmart deck = (FreeCellSmart) smart(17);
		lay(join(homes(12, 13, 13, 11), new int[] { 1, 131 }, new int[] { 2, 134, 124 }));
		assertNull(deck.createAutoMoveCards(0));
		lay(join(homes(12, 13, 13, 11), new int[] { 1, 131 }, new int[] { 2, 124 }, new int[] { 3, 134 }));
		assertEquals(3, deck.createAutoMoveCards(0).size());
	}

	@Test
	public void undoReturnsARunInOrderAndANewMoveDropsTheRedo() {
		ActivityController<? extends Activity> ac = start();
		arrange(ac, new int[] { 1, 134, 121, 114 }, new int[] { 2, 133 }, new int[] { 3, 92 });
		// The run 121, 114 moves as one step. One undo returns both cards to column 1 with the
		// queen below the jack.
		move(121, card(133));
		assertEquals(list(133, 121, 114), cards(2));
		undoRedo(false);
		assertEquals(list(134, 121, 114), cards(1));
		assertEquals(list(133), cards(2));
		assertTrue(enabled(11));
		undoRedo(true);
		assertEquals(list(133, 121, 114), cards(2));
		undoRedo(false);
		// A new move after an undo clears the redo: redo is disabled and calling it leaves column
		// 1 as undone.
		move(92, smart(13).getBlankCard());
		assertFalse(enabled(11));
		undoRedo(true);
		assertEquals(list(134, 121, 114), cards(1));
	}

	@Test
	public void leftGamesCountAsALossStreakAndWinsAsAWinStreak() {
		ActivityController<? extends Activity> ac = start();
		Statistic stat = gm().getStatistic();
		// Two games left after one move each give getLoss 2. A win then resets it, and one more
		// left game gives 1, with 4 games in all.
		move(cards(1).get(6), smart(13).getBlankCard());
		gm().startGame(0);
		settle();
		move(cards(1).get(6), smart(13).getBlankCard());
		gm().startGame(0);
		settle();
		// The win ends on the game-over dialog without a press. startGame(0) then deals again
		// without counting a further game.
		assertEquals(2, stat.getLoss());
		arrange(ac, join(homes(13, 13, 13, 12), new int[] { 1, 134 }));
		touch(view(134));
		dialog(ac.get(), "dialogExit");
		assertEquals(3, stat.getTotalGame());
		assertEquals(1, stat.getWinning());
		assertEquals(1, stat.getProfit());
		gm().startGame(0);
		settle();
		move(cards(1).get(6), smart(13).getBlankCard());
		gm().startGame(0);
		settle();
		assertEquals(1, stat.getLoss());
		assertEquals(4, stat.getTotalGame());
	}

	@Test
	public void twoWinsFromAFreshStartMakeAStreakOfTwo() {
		ActivityController<? extends Activity> ac = start();
		Statistic stat = gm().getStatistic();
		for (int game = 0; game < 2; game++) {
			arrange(ac, join(homes(13, 13, 13, 12), new int[] { 1, 134 }));
			touch(view(134));
			press(dialog(ac.get(), "dialogExit"), AlertDialog.BUTTON_POSITIVE);
			settle();
		}
		// Two wins in a row from a fresh process give both winning and profit a count of 2.
		assertEquals(2, stat.getWinning());
		assertEquals(2, stat.getProfit());
	}
}
