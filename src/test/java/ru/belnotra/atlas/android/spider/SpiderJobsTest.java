/*
 * Drives Spider through the app as a user would: before each test a fresh process is built, then
 * game 4 is started and settle waits for the game thread to rest before taps, drags, menu items or
 * dialog answers found by fragment tag. Tables are often rebuilt with arrange so a case has known
 * cards. The deal puts 54 cards in ten columns and 50 in the stock, so a layout of n column cards
 * leaves 104 − n in the stock. Scores are read as score/moves from the screen.
 */
package ru.belnotra.atlas.android.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.spider.Spider.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.game.Card;

/** Spider's jobs as a user does them, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SpiderJobsTest {
	@Before
	public void newProcess() throws Exception {
		Spider.newProcess();
	}

	/**
	 * Collects the distinct suits over all 19 pile ids; the TreeSet keeps them sorted, so two
	 * suits always print as "[1, 4]" whatever the deal order.
	 */
	private static String suits() {
		TreeSet<Integer> s = new TreeSet<Integer>();
		for (int id = 1; id <= DECK; id++)
			for (Card c : pile(id).getCards())
				s.add(c.getSuit());
		return s.toString();
	}

	@Test
	public void dealsTenColumnsAndTheStockAtTheChosenLevel() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		// Columns 1 to 4 get six cards and 5 to 10 get five, 54 in all; the regex demands that
		// every card but the last ends in '-' (face down) and that the last is face up.
		for (int id = 1; id <= 10; id++) {
			assertEquals(id <= 4 ? 6 : 5, pile(id).getCardsSize());
			assertTrue(names(pile(id)).matches("(..- ){" + (pile(id).getCardsSize() - 1) + "}.."));
		}
		assertEquals(50, pile(DECK).getCardsSize());
		assertEquals("[1]", suits());
		assertEquals("500/0", score(a));

		// Level 1 is saved as the settings screen saves it, and menu item 1 then deals anew with
		// suits 1 and 4; nothing has been moved and no dialog is answered here.
		setLevel(1);
		menu(a, 1);
		settle("the two-suit deal");
		assertEquals(50, pile(DECK).getCardsSize());
		assertEquals("[1, 4]", suits());
	}

	@Test
	public void movesCardsAndOneSuitRunsByTapAndDragAndRefusesOthers() {
		// The level is set before the start, so the first deal already holds suits 1 and 4 and
		// mixed-suit runs can be laid out.
		setLevel(1);
		Activity a = AppRun.start(4).get();
		settle("the deal");
		arrange(false, "21- 94", "T1", "K4 81 74", "64 54 44", "", "K1", "K1", "K4", "K4", "K4");
		// Tapping the two tops moves the 9 of suit 4 onto the Ten; the face-down 2 left in column
		// 1 turns up, and the score goes from 500/0 to 499/1.
		tap(top(1));
		tap(top(2));
		settle("the tapped move");
		assertEquals("T1 94", names(pile(2)));
		assertEquals("21", names(pile(1)));
		assertEquals("499/1", score(a));

		// Element 1 of column 3 is the 8 of suit 1 carrying the 7 of suit 4: the rank fits the 9
		// but the pair is not one suit, so the drag is refused; the 2 onto the 9 is refused by
		// rank, and the score stays at 499/1.
		drag(pile(3).getCards().toArray(new Card[0])[1], top(2));
		tap(top(1));
		tap(top(2));
		settle("the refused moves");
		assertEquals("T1 94", names(pile(2)));
		assertEquals("K4 81 74", names(pile(3)));
		assertEquals("499/1", score(a));

		// The first card of column 4 carries its whole one-suit run onto the empty column's blank
		// card, and the second move gives 498/2.
		drag(pile(4).getCards().iterator().next(), pile(5).getBlankCard());
		settle("the dragged run");
		assertEquals("", names(pile(4)));
		assertEquals("64 54 44", names(pile(5)));
		assertEquals("498/2", score(a));
	}

	@Test
	public void dealsARowFromTheStockButNotWhileAColumnIsEmpty() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		((ViewGroup) a.findViewById(R.id.deck)).getChildAt(0).performClick();
		settle("the row");
		// One card to each of the ten columns takes the stock from 50 to 40; each column then ends
		// in a face-down card followed by two face-up ones.
		assertEquals(40, pile(DECK).getCardsSize());
		for (int id = 1; id <= 10; id++)
			assertTrue(names(pile(id)).matches(".*-( ..){2}"));

		// Nine one-card columns and an empty tenth leave 95 cards in the stock; the row is refused
		// with a toast and all 95 stay.
		arrange(false, "K1", "Q1", "J1", "T1", "91", "81", "71", "61", "51", "");
		((ViewGroup) a.findViewById(R.id.deck)).getChildAt(0).performClick();
		settle("the refused row");
		assertEquals(a.getString(R.string.spider_game_dialog_wrong_move_1), ShadowToast.getTextOfLatestToast());
		assertEquals(95, pile(DECK).getCardsSize());
	}

	@Test
	public void aCompleteRunGoesHomeAndScores() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		arrange(false, "Q1- K1 Q1 J1 T1 91 81 71 61 51 41 31 21", "A1", "51");
		// The Ace tapped onto column 1's 2 completes King to Ace of suit 1; the 13 cards go to
		// home 18, the hidden Queen turns up, and the score rises by 100 to 600 while the move
		// count stays 0.
		tap(top(2));
		tap(top(1));
		settle("the run home");
		assertEquals("600/0", score(a));
		assertEquals("Q1", names(pile(1)));
		assertEquals(13, pile(18).getCardsSize());
		assertEquals("", names(pile(2)));
	}

	@Test
	public void undoesAndRedoesMovesAndARunThatWentHome() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		arrange(false, "Q1- K1 Q1 J1 T1 91 81 71 61 51 41 31 21", "A1", "61", "Q1- 51");
		tap(top(4));
		tap(top(3));
		settle("a move");
		assertEquals("61 51|Q1", names(pile(3)) + "|" + names(pile(4)));
		// Menu item 10 undoes and item 11 redoes, and each counts as a move costing a point: 499/1
		// after the move becomes 498/2 after the undo and 497/3 after the redo.
		menu(a, 10);
		settle("undo");
		assertEquals("61|Q1- 51|498/2", names(pile(3)) + "|" + names(pile(4)) + "|" + score(a));
		menu(a, 11);
		settle("redo");
		assertEquals("61 51|Q1|497/3", names(pile(3)) + "|" + names(pile(4)) + "|" + score(a));

		// The run home adds 100 without counting a move (497 to 597); its undo puts all 13 cards
		// back in column 1, the Ace in column 2 and the Queen face down, taking the 100 back while
		// the count stays 3.
		tap(top(2));
		tap(top(1));
		settle("the run home");
		assertEquals("Q1||13|597/3", names(pile(1)) + "|" + names(pile(2)) + "|" + pile(18).getCardsSize() + "|" + score(a));
		menu(a, 10);
		settle("undo of the run");
		assertEquals("Q1- K1 Q1 J1 T1 91 81 71 61 51 41 31 21|A1|0|497/3",
				names(pile(1)) + "|" + names(pile(2)) + "|" + pile(18).getCardsSize() + "|" + score(a));
		menu(a, 11);
		settle("redo of the run");
		assertEquals("Q1||13|597/3", names(pile(1)) + "|" + names(pile(2)) + "|" + pile(18).getCardsSize() + "|" + score(a));
	}

	/**
	 * Yields the tagged fragment's dialog only while it is showing, otherwise null, so callers can
	 * poll until it appears.
	 */
	private static AlertDialog dialog(Activity a, String tag) {
		Fragment f = a.getFragmentManager().findFragmentByTag(tag);
		Dialog d = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/**
	 * Waits for the tagged dialog, clicks the DialogInterface button given, then idles so the
	 * click's work runs.
	 */
	private static void answer(Activity a, String tag, int which) {
		AppRun.until("dialog " + tag, () -> dialog(a, tag) != null);
		dialog(a, tag).getButton(which).performClick();
		AppRun.idle();
	}

	/** Lays out the last run of an otherwise finished game and plays its last move. */
	private static void win() {
		// With toHomes, every card not laid in these two columns fills homes from 11 upward in
		// full suits; at the default one-suit level that is 91 cards, seven homes, and the stock
		// ends empty.
		arrange(true, "K1 Q1 J1 T1 91 81 71 61 51 41 31 21", "A1");
		tap(top(2));
		tap(top(1));
	}

	@Test
	public void gameOverShowsScoreAndMovesAndItsChoices() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		win();
		AppRun.until("the game-over dialog", () -> dialog(a, "3") != null);
		System.out.println("Game over: " + AppRun.texts(dialog(a, "3").getWindow().getDecorView()));
		// The game-over dialog, tag 3, must list 600, 0, 1 and 100 among its texts.
		assertTrue(AppRun.texts(dialog(a, "3").getWindow().getDecorView()).containsAll(Arrays.asList("600", "0", "1", "100")));
		answer(a, "3", DialogInterface.BUTTON_POSITIVE);
		// The positive answer deals anew: a full stock of 50 and the score back at 500/0.
		settle("the new deal");
		assertEquals(50, pile(DECK).getCardsSize());
		assertEquals("500/0", score(a));

		win();
		answer(a, "3", DialogInterface.BUTTON_NEGATIVE);
		// The negative answer finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void newGameAndRestartAfterTheirConfirmations() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		// Column 1 and the stock as text identify the deal, so the restart can be compared with
		// it.
		String deal = names(pile(1)) + "|" + names(pile(DECK));
		tap(pile(DECK).getBlankCard());
		settle("a row");
		// Menu item 2 asks under tag confirmRestart; declining leaves the dealt row (stock 40),
		// and accepting deals the same cards again.
		menu(a, 2);
		answer(a, "confirmRestart", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(40, pile(DECK).getCardsSize());
		menu(a, 2);
		answer(a, "confirmRestart", DialogInterface.BUTTON_POSITIVE);
		settle("the same deal");
		assertEquals(deal, names(pile(1)) + "|" + names(pile(DECK)));

		tap(pile(DECK).getBlankCard());
		settle("a row");
		// Menu item 1 asks under tag dialogConfirmNewgame; accepting gives a full stock and a
		// different deal.
		menu(a, 1);
		answer(a, "dialogConfirmNewgame", DialogInterface.BUTTON_POSITIVE);
		settle("a new deal");
		assertEquals(50, pile(DECK).getCardsSize());
		assertNotEquals(deal, names(pile(1)) + "|" + names(pile(DECK)));
	}

	@Test
	public void statisticsPerLevelCountTheGameAndReset() {
		Activity a = AppRun.start(4).get();
		settle("the deal");
		win();
		answer(a, "3", DialogInterface.BUTTON_POSITIVE);
		settle("the new deal");
		// Menu item 4 opens the statistics as dialog tag 5, showing the won game: one game, one
		// win and a record of 600.
		menu(a, 4);
		AppRun.until("statistics", () -> dialog(a, "5") != null);
		View v = dialog(a, "5").getWindow().getDecorView();
		System.out.println("Statistics: " + AppRun.texts(v));
		assertEquals("1", ((TextView) v.findViewById(R.id.solit_stats_total_game)).getText());
		assertEquals("1", ((TextView) v.findViewById(R.id.solit_stats_winning)).getText());
		assertEquals("600", ((TextView) v.findViewById(R.id.record)).getText());
		((Spinner) v.findViewById(R.id.score_select)).setSelection(2);
		AppRun.idle();
		assertEquals("0", ((TextView) v.findViewById(R.id.solit_stats_total_game)).getText());
		((Spinner) v.findViewById(R.id.score_select)).setSelection(0);
		AppRun.idle();
		// The reset button asks under tag 4; after the positive answer the statistics show again
		// with no games and "-" as the record.
		v.findViewById(R.id.reset_button).performClick();
		answer(a, "4", DialogInterface.BUTTON_POSITIVE);
		AppRun.until("statistics again", () -> dialog(a, "5") != null);
		View w = dialog(a, "5").getWindow().getDecorView();
		System.out.println("Statistics after reset: " + AppRun.texts(w));
		assertEquals("0", ((TextView) w.findViewById(R.id.solit_stats_total_game)).getText());
		assertEquals("-", ((TextView) w.findViewById(R.id.record)).getText());
	}

	@Test
	public void settingsScreensOpenAndANewLevelTakesEffectAfterItsConfirmation() throws Exception {
		ActivityController<? extends Activity> game = AppRun.start(4);
		Activity a = game.get();
		settle("the deal");
		// Menu item 3 starts an activity, which Robolectric only records, so the settings activity
		// is built from that intent after the game is paused, stopped and saved as on leaving.
		menu(a, 3);
		Intent intent = shadowOf(a).getNextStartedActivity();
		game.pause().stop().saveInstanceState(new Bundle());
		ActivityController<? extends Activity> sc = open(intent);
		PreferenceActivity headers = (PreferenceActivity) sc.get();
		ListView list = headers.getListView();
		assertEquals(3, list.getCount());
		for (int i = list.getCount() - 1; i >= 0; i--) {
			list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			AppRun.idle();
			PreferenceFragment f = null;
			for (Fragment x : headers.getFragmentManager().getFragments())
				if (x instanceof PreferenceFragment)
					f = (PreferenceFragment) x;
			System.out.println("Screen " + i + ": " + f.getClass().getSimpleName() + " " + f.getPreferenceScreen().getPreferenceCount());
			assertTrue(f.getPreferenceScreen().getPreferenceCount() > 0);
			// The first header's screen holds the level; a change to 2 goes through its listener,
			// which asks first: declining keeps "0", and the second prompt carries the restart
			// warning, after which accepting stores "2".
			if (i == 0) {
				ListPreference level = (ListPreference) f.findPreference(a.getString(R.string.config_key_difficulty_level));
				level.getOnPreferenceChangeListener().onPreferenceChange(level, "2");
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				assertEquals("0", level.getValue());
				level.getOnPreferenceChangeListener().onPreferenceChange(level, "2");
				assertTrue(AppRun.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
						.contains(a.getString(R.string.settings_dialog_confirm_restart)));
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				System.out.println("Level: " + level.getSummary());
				assertEquals("2", level.getValue());
			}
			headers.onBackPressed();
			AppRun.idle();
		}
		// With settings closed, the restarted game activity deals at level 2, which shows all four
		// suits.
		sc.pause().stop().destroy();
		game.restart().start().resume();
		settle("the four-suit deal");
		assertEquals("[1, 2, 3, 4]", suits());
	}

	@Test
	public void aGameInProgressComesBackOnTheNextStart() throws Exception {
		ActivityController<? extends Activity> game = AppRun.start(4);
		settle("the deal");
		// One move, 9 onto Ten, gives 499/1, so both the table and the score can be checked after
		// the restart.
		arrange(false, "T1", "91");
		tap(top(2));
		tap(top(1));
		settle("a move");
		String table = "";
		for (int id = 1; id <= DECK; id++)
			table += names(pile(id)) + "|";
		Thread t = gm().getGameThread();
		// The test waits for the game thread to end after the destroy before newProcess, so the
		// new start reads the game the old one saved.
		game.pause().stop().saveInstanceState(new Bundle()).destroy();
		AppRun.until("the save", () -> !t.isAlive());
		newProcess();
		Activity a = AppRun.start(4).get();
		settle("the saved game");
		String back = "";
		for (int id = 1; id <= DECK; id++)
			back += names(pile(id)) + "|";
		assertEquals(table, back);
		assertEquals("499/1", score(a));
	}
}
