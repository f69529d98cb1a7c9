/*
 * Plays each FreeCell job end to end through the real activity under Robolectric. Each test starts
 * a fresh process with FreeCellTable.start, sets up a position with arrange, then acts through
 * touch events, menu taps and dialog buttons. It checks the model through cards and table, and the
 * screen through its texts. All helpers reach the game only through the singletons behind gsc()
 * and gm(), so start() must come before any of them. Each animated step is followed by settle() or
 * a helper that calls it, so assertions see the table at rest.
 */
package ru.belnotra.atlas.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.freecell.FreeCellTable.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.freecell.FreecellPreferenceWithHeaders;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;

/** Each job of FreeCell, run from the app's start as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class FreeCellJobsTest {

	/**
	 * Short names for the dialog buttons handed to press.
	 */
	private static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
	private static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

	/**
	 * Every text in the activity's window. Counters such as the cards-left number are found by
	 * matching their digits as strings.
	 */
	private static List<String> screen(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}

	/**
	 * Snapshot of all sixteen smarts (columns 1-8, homes 9-12, free cells 13-16), each bottom
	 * first. Two snapshots are equal only if every card sits in the same place and order, so a
	 * restart, an undo or a resumed game can be checked exactly.
	 */
	private static List<List<Integer>> table() {
		List<List<Integer>> out = new ArrayList<List<Integer>>();
		for (int id = 1; id <= 16; id++) {
			out.add(cards(id));
		}
		return out;
	}

	/**
	 * Columns 1-4 get 7 cards and 5-8 get 6, so 4*7 + 4*6 = 52. Collecting the codes into a set
	 * and counting 52 shows no card is dealt twice.
	 */
	@Test
	public void dealLaysOutTheWholePackAndShowsTheCardsLeft() {
		Activity game = start().get();
		Set<Integer> seen = new HashSet<Integer>();
		for (int id = 1; id <= 8; id++) {
			assertEquals(id <= 4 ? 7 : 6, cards(id).size());
			seen.addAll(cards(id));
			assertTrue(top(id).isShown());
		}
		assertEquals(52, seen.size());
		assertTrue(screen(game).contains("Cards left"));
		assertTrue(screen(game).contains("52"));
	}

	@Test
	public void cardsMoveByDragAndBySingleTapAndAWrongMoveIsRefused() {
		ActivityController<? extends Activity> ac = start();
		arrange(ac, new int[] { 1, 21, 141 }, new int[] { 2, 133, 121 }, new int[] { 3, 114 },
				new int[] { 4, 103 }, new int[] { 5, 134 });
		// Column 1 ends in 21 under 141, column 2 in 133, 121, column 5 holds 134. A single tap on
		// the ace 141 sends it to home 9, and the two of the same suit is then dragged onto it.
		tap(view(141));
		assertEquals(list(141), cards(9));
		drag(view(21), top(9));
		assertEquals(list(141, 21), cards(9));
		// Jack 114 (suit 4) goes onto queen 121 (suit 1), while ten 103 (suit 3) is refused on
		// jack 114 (suit 4) and both columns stay as they were.
		drag(view(114), view(121));
		assertEquals(list(133, 121, 114), cards(2));
		drag(view(103), view(114));
		assertEquals(list(103), cards(4));
		assertEquals(list(133, 121, 114), cards(2));
		// Dragging the queen carries the jack on top of it, so the whole run 121, 114 lands on
		// king 134.
		drag(view(121), view(134));
		assertEquals(list(134, 121, 114), cards(5));
		assertEquals(list(133), cards(2));
		drag(view(103), top(13));
		assertEquals(list(103), cards(13));
		// Two cards now lie on home 9, and the counter reads 52 - 2 = 50.
		assertTrue(screen(ac.get()).contains("50"));
	}

	@Test
	public void codeSendsCardsHomeByItsOfferAndByTheAutoMoveOption() {
		ActivityController<? extends Activity> ac = start();
		Activity game = ac.get();
		// Homes hold everything but kings 131 and 134 and queen 124, each alone in a column.
		// Parking 131 in a free cell makes the game offer, in dialog "6", to send the rest home.
		arrange(ac, join(homes(12, 13, 13, 11), new int[] { 1, 131 }, new int[] { 2, 124 }, new int[] { 3, 134 }));
		drag(view(131), top(13));
		AlertDialog offer = dialog(game, "6");
		assertTrue(texts(offer).contains(game.getString(R.string.game_dialog_auto_move)));
		press(offer, POSITIVE);
		// Accepting the offer finishes the game. Every home holds 13 cards and the counter shows
		// 0.
		AlertDialog over = dialog(game, "dialogExit");
		for (int id = 9; id <= 12; id++) {
			assertEquals(13, cards(id).size());
		}
		assertTrue(screen(game).contains("0"));
		press(over, POSITIVE);
		settle();

		FreeCellConfig config = (FreeCellConfig) gsc().getGameConfig();
		// The auto-move option is written straight into the game's preferences. The arrange that
		// follows pauses and resumes the activity before the next move.
		config.getSharedPreferences().edit().putBoolean(game.getString(R.string.config_key_auto_move), true).commit();
		arrange(ac, new int[] { 1, 141, 52 }, new int[] { 2, 63 });
		// Five 52 goes onto six 63, uncovering ace 141. With auto-move on, the ace leaves column 1
		// for home 9 without a user action.
		drag(view(52), view(63));
		assertEquals(list(141), cards(9));
		assertTrue(cards(1).isEmpty());
	}

	@Test
	public void undoAndRedoActOnTheTable() {
		Activity game = start().get();
		List<List<Integer>> dealt = table();
		// Menu item 10 is undo and 11 is redo, as their use here shows. Right after the deal, undo
		// is disabled, and tapping it leaves the table unchanged.
		assertFalse(enabled(10));
		menu(game, 10);
		settle();
		assertEquals(dealt, table());
		// Two moves, each of a column's top card to its own free cell. afterOne lets the first
		// undo be checked against the state between them.
		drag(top(1), top(13));
		List<List<Integer>> afterOne = table();
		drag(top(2), top(14));
		assertEquals(1, cards(14).size());
		menu(game, 10);
		settle();
		assertEquals(afterOne, table());
		menu(game, 10);
		settle();
		assertEquals(dealt, table());
		// Two undos reach the deal, which disables undo again and enables redo. Redo then replays
		// only the first move.
		assertFalse(enabled(10));
		assertTrue(enabled(11));
		menu(game, 11);
		settle();
		assertEquals(afterOne, table());
		assertTrue(enabled(10));
	}

	@Test
	public void gameOverDialogStartsANewGameOrExits() {
		ActivityController<? extends Activity> ac = start();
		Activity game = ac.get();
		// Only king 134 is missing from the homes. A tap on it sends it home and ends the game
		// with dialog "dialogExit".
		arrange(ac, join(homes(13, 13, 13, 12), new int[] { 1, 134 }));
		touch(view(134));
		AlertDialog over = dialog(game, "dialogExit");
		// The dialog's digit-only texts read 1, 1, 100 after this first win. The positive button
		// deals again, putting 7 cards back in column 1 and 52 on the counter.
		assertEquals(list(1, 1, 100).toString(), numbers(texts(over)).toString());
		press(over, POSITIVE);
		settle();
		assertEquals(7, cards(1).size());
		assertTrue(screen(game).contains("52"));

		arrange(ac, join(homes(13, 13, 13, 12), new int[] { 1, 134 }));
		touch(view(134));
		// The same win answered with the negative button finishes the activity instead of dealing.
		press(dialog(game, "dialogExit"), NEGATIVE);
		assertTrue(game.isFinishing());
	}

	/**
	 * Keeps only texts made wholly of digits, in screen order. Labels, and values such as "-1" or
	 * "1.5", are dropped.
	 */
	private static List<Integer> numbers(List<String> texts) {
		List<Integer> out = new ArrayList<Integer>();
		for (String t : texts) {
			if (t.matches("\\d+")) {
				out.add(Integer.valueOf(t));
			}
		}
		return out;
	}

	@Test
	public void newGameAndRestartAskFirst() {
		Activity game = start().get();
		List<List<Integer>> dealt = table();
		drag(top(1), top(13));
		// Menu item 2 asks before restarting. Confirming deals the same cards again, so the table
		// equals the first snapshot.
		menu(game, 2);
		AlertDialog restart = dialog(game, "confirmRestart");
		assertTrue(texts(restart).contains(game.getString(R.string.dialog_confirm_restart)));
		press(restart, POSITIVE);
		settle();
		assertEquals(dealt, table());

		drag(top(1), top(13));
		List<List<Integer>> played = table();
		menu(game, 1);
		// Refusing a new game in "dialogCONFIRMNewgame" leaves the played table as it was.
		// Accepting deals a different table with empty free cells.
		press(dialog(game, "dialogConfirmNewgame"), NEGATIVE);
		settle();
		assertEquals(played, table());
		menu(game, 1);
		press(dialog(game, "dialogConfirmNewgame"), POSITIVE);
		settle();
		assertNotEquals(dealt, table());
		assertTrue(cards(13).isEmpty());
		// Both games left after a move, one by restart and one by new game, count, so getLoss
		// reads 2.
		assertEquals(2, gm().getStatistic().getLoss());
	}

	@Test
	public void statisticsCountTheFinishedGameAndReset() {
		ActivityController<? extends Activity> ac = start();
		Activity game = ac.get();
		arrange(ac, join(homes(13, 13, 13, 12), new int[] { 1, 134 }));
		touch(view(134));
		press(dialog(game, "dialogExit"), POSITIVE);
		settle();
		menu(game, 4);
		// Menu item 4 opens the statistics in dialog "5", whose digit-only texts read 1, 1, 100, 1
		// after one win.
		AlertDialog stats = dialog(game, "5");
		assertEquals(list(1, 1, 100, 1).toString(), numbers(texts(stats)).toString());
		stats.findViewById(R.id.reset_button).performClick();
		// Reset asks in dialog "4". Refusing keeps the one game counted, and confirming leaves the
		// digits 0, 0, 0.
		press(dialog(game, "4"), NEGATIVE);
		assertEquals(1, gm().getStatistic().getTotalGame());
		stats.findViewById(R.id.reset_button).performClick();
		press(dialog(game, "4"), POSITIVE);
		assertEquals(list(0, 0, 0).toString(), numbers(texts(dialog(game, "5"))).toString());
	}

	@Test
	public void settingsOpenAndMoveByTapsOnlyTakesEffect() {
		Activity game = start().get();
		menu(game, 3);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(FreecellPreferenceWithHeaders.class.getName(), intent.getComponent().getClassName());
		// The settings activity is only recorded as started, so it is built here from the same
		// intent. Header 1 opens the "Other" page.
		ActivityController<FreecellPreferenceWithHeaders> sc = Robolectric.buildActivity(FreecellPreferenceWithHeaders.class, intent).setup();
		PreferenceActivity settings = sc.get();
		assertTrue(screen(settings).containsAll(Arrays.asList("Appearance", "Other")));
		ListView headers = settings.getListView();
		headers.performItemClick(headers.getChildAt(1), 1, 1);
		AppRun.idle();
		PreferenceFragment other = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		ListView options = (ListView) other.getView().findViewById(android.R.id.list);
		assertTrue(screen(settings).contains(game.getString(R.string.settings_title_move_by_click_only)));
		// Finds the list row whose adapter item is the move-by-click-only preference and clicks
		// that row, which toggles the option and asks whether to apply it to all games.
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			if (other.findPreference(game.getString(R.string.config_key_move_by_click_only)) == options.getAdapter().getItem(i)) {
				options.performItemClick(options.getChildAt(i), i, i);
			}
		}
		AlertDialog forAllGames = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(forAllGames).contains(game.getString(R.string.settings_dialog_confirm_apply_all_game)));
		// Declining that question still stores the option for FreeCell once the settings activity
		// is destroyed and the looper runs.
		press(forAllGames, NEGATIVE);
		sc.pause().stop().destroy();
		AppRun.idle();
		assertTrue(gsc().getGameConfig().isMoveByClickOnly());

		List<Integer> column = cards(1);
		int moved = column.get(column.size() - 1);
		// With dragging off, a move takes two taps, first on the card and then on the place. The
		// top of column 1 thus lands in free cell 13.
		top(1).performClick();
		top(13).performClick();
		settle();
		assertEquals(list(moved), cards(13));
		// A second card aimed at the occupied free cell 13 is refused, and the cell keeps its
		// single card.
		top(2).performClick();
		top(13).performClick();
		settle();
		assertEquals(list(moved), cards(13));
	}

	@Test
	public void gameInProgressComesBackOnTheNextStart() {
		ActivityController<? extends Activity> ac = start();
		drag(top(1), top(13));
		drag(top(2), top(14));
		List<List<Integer>> played = table();
		// Pausing with saved state and stopping makes the game store itself. Waiting for the game
		// thread to end lets the save finish before the activity is destroyed and the process
		// replaced.
		ac.pause().saveInstanceState(new Bundle()).stop();
		AppRun.until("the game saved", () -> gm().getGameThread() == null || !gm().getGameThread().isAlive());
		ac.destroy();

		Activity again = start().get();
		// The new process shows the same table with the parked card visible. One undo then empties
		// free cell 14, so the undo history came back too.
		assertEquals(played, table());
		assertTrue(top(13).isShown());
		menu(again, 10);
		settle();
		assertTrue(cards(14).isEmpty());
	}
}
