/*
 * Drives the Nine app through its screens as a player would, checking each job end to end under
 * Robolectric. Each test starts from a fresh process, launches the app with start(), and waits
 * until the player may lay a card or the round-won dialog shows. It then reads the table through
 * the NineTable helpers, which look at the decor view kept in mRoot. Money is checked as a sum:
 * three seats that start with 20 each always add up to 60 with the bank, whether a seat passes or
 * a winner takes the bank. Dialogs are found by their fragment tags once pending work has run.
 */
package ru.belnotra.atlas.android.nine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.nine.NineTable.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.nine.NineActivity;
import ru.belnotra.atlas.android.activities.nine.NineGameOptionsFargment;
import ru.belnotra.atlas.android.activities.nine.NinePreferenceOther;
import ru.belnotra.atlas.android.activities.nine.NinePreferenceWithHeaders;
import ru.belnotra.atlas.android.preference.PreferenceAppearance;
import ru.belnotra.atlas.android.preference.SettingsNotFullScreenActivity;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.cardsdk.client.controller.DialogOnClickListener;
import ru.belnotra.cardsdk.game.Card;

/** Each job of Nine as a player does it, from the app's start (GameLoaderActivity) on. */
@RunWith(RobolectricTestRunner.class)
public class NineJobsTest {
	/**
	 * The running game activity; start() replaces it, and the stats and resume tests start it a
	 * second time in the same process.
	 */
	private ActivityController<? extends Activity> mGame;
	/**
	 * Decor view of the game window, which every NineTable reader and the touch helpers work on.
	 */
	private View mRoot;

	@Before
	public void newProcess() {
		NineTable.newProcess();
		// Robolectric's spinner tells the avatar gallery's listener of every setSelection; Android only of a change.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinner() {
		// Clears the property so the next test class gets Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private void start() {
		mGame = AppRun.start(0);
		assertEquals(NineActivity.class, mGame.get().getClass());
		mRoot = mGame.get().getWindow().getDecorView();
		// Waiting here means no test touches a card while the computers are still moving or the
		// table is locked.
		waitTurn(mRoot);
	}

	private String text(int id) {
		return mGame.get().getString(id);
	}

	private int money() {
		// Total money at the table: three seats of 20 give 60. A pass moves 1 from a seat to the
		// bank, and a round win moves the bank to a seat, so the sum stays put.
		return credit(mRoot, 0) + credit(mRoot, 1) + credit(mRoot, 2) + bank(mRoot);
	}

	/** Lays a fitting card by a tap, or a drag onto the end of the row it extends (a nine onto its empty row). */
	private void lay(Card card, boolean drag) {
		// Default target is the row's blank place, used when no card of the suit lies on the table
		// yet (a nine opening its row).
		View target = (View) rowOf(card.getSuit()).getBlankCard().getTag();
		for (int id : ROWS) {
			for (Card c : cards(mRoot, id)) {
				// A table card of the same suit one step away is the row end the card extends. For
				// example, laying the 8 of a row holding 9 and 10 targets the 9's view.
				if (c.getSuit() == card.getSuit() && Math.abs(c.getType() - card.getType()) == 1) {
					target = (View) c.getTag();
				}
			}
		}
		if (drag) {
			drag((View) card.getTag(), target);
		} else {
			tap((View) card.getTag());
		}
		// Waits for the computers' turns so the next read sees the player's turn again.
		waitTurn(mRoot);
	}

	/** Lays fitting cards by taps until the round-won dialog shows. */
	private void playRound() {
		// Each lay waits for the player's turn or the round-won dialog, so the loop stops as soon
		// as the dialog shows.
		while (!dialogShown(mRoot)) {
			lay(firstCard(mRoot, true), false);
		}
	}

	private DialogFragment dialog(String tag) {
		// Idling first lets pending fragment transactions commit. Without it, the tag lookup can
		// miss a dialog that was just shown and return null.
		AppRun.idle();
		return (DialogFragment) mGame.get().getFragmentManager().findFragmentByTag(tag);
	}

	private static void press(DialogFragment f, int which) {
		((AlertDialog) f.getDialog()).getButton(which).performClick();
		// Runs what the button click queued before the caller checks the result.
		AppRun.idle();
	}

	/** Ends the game with this round: everyone is out of money when it ends. */
	private void finishGame() {
		option(R.string.config_key_anim_move, "150");
		// With every seat at 0, the round ends with someone out of money, which is the game-over
		// case checked next.
		for (int id = 1; id <= 3; id++) {
			smart(id).setScore(0);
		}
		playRound();
		// Texts of the round dialog: index 0 is the winner's name, index 1 the message.
		List<String> said = AppRun.texts(mRoot.findViewById(R.id.gameDialogCont));
		assertEquals(text(R.string.nine_game_bank_is_my_game_over), said.get(1));
		// The dialog's left button closes the round, after which the game-over dialog is expected
		// under tag "dialogExit".
		mRoot.findViewById(R.id.leftButton).performClick();
		AppRun.until("the game-over dialog", () -> dialog("dialogExit") != null);
	}

	@Test
	public void dealShowsHandsBarsCreditsAndBank() {
		start();
		// Seat order on the bars: 0 is the player at the bottom, 1 is west, 2 is east.
		assertEquals(Arrays.asList("You", "Anna", "Boris"), Arrays.asList(name(mRoot, 0), name(mRoot, 1), name(mRoot, 2)));
		assertEquals(12, hand(mRoot).size());
		int others = cards(mRoot, R.id.view_card_players_west).size() + cards(mRoot, R.id.view_card_players_east).size();
		// The whole pack of 36 is dealt: 12 in the player's hand, plus whatever the other two
		// hold, plus what they have already laid.
		assertEquals(36, 12 + others + tableSize(mRoot));
		Card nineOfDiamonds = manager().getPackOfCards().getCard(93);
		// Either a computer has already opened with it, or the player holds it and must open.
		assertTrue(cards(mRoot, rowId(nineOfDiamonds)).contains(nineOfDiamonds) || hand(mRoot).contains(nineOfDiamonds));
		// each seat paid 1 of its 20 into the bank of 3 at the deal; a seat that could not lay paid 1 more
		assertEquals(60, money());
		for (int seat = 0; seat < 3; seat++) {
			// Bar column seat shows the score of smart id seat + 1.
			assertEquals(smart(seat + 1).getScore(), credit(mRoot, seat));
			// At most 19, since every seat pays 1 at the deal.
			assertTrue(credit(mRoot, seat) <= 19);
		}
		assertTrue(bank(mRoot) >= 3);
		assertTrue(AppRun.texts(mRoot).contains(text(R.string.nine_game_your_move)));
		ImageView anna = (ImageView) bar(mRoot, 1).findViewById(R.id.photoPlayer);
		assertEquals(View.VISIBLE, anna.getVisibility());
		assertNotNull(anna.getDrawable());
		// Only the computer seats show a photo; the player's bar hides it.
		assertEquals(View.GONE, bar(mRoot, 0).findViewById(R.id.photoPlayer).getVisibility());
	}

	@Test
	public void cardsAreLaidByTapAndDragAndMisfitsStayInTheHand() {
		start();
		for (int move = 0; move < 4; move++) {
			// Even moves tap and odd moves drag, so both ways are covered twice.
			boolean drag = move % 2 == 1;
			// Null when every card in the hand fits; then only the fitting lay is tried.
			Card misfit = firstCard(mRoot, false);
			if (misfit != null) {
				if (drag) {
					// Dropping a misfit onto any row container must be refused just like a tap.
					drag((View) misfit.getTag(), mRoot.findViewById(ROWS[move % 4]));
				} else {
					tap((View) misfit.getTag());
				}
				assertEquals(text(R.string.thousand_game_tost_wrong_move), ShadowToast.getTextOfLatestToast());
				assertTrue(hand(mRoot).contains(misfit));
				assertEquals(View.VISIBLE, ((View) misfit.getTag()).getVisibility());
				// Clears the toast so the null check after the fitting lay sees only toasts raised
				// by that lay.
				ShadowToast.reset();
			}
			Card fit = firstCard(mRoot, true);
			int table = tableSize(mRoot);
			lay(fit, drag);
			assertFalse(hand(mRoot).contains(fit));
			assertTrue(cards(mRoot, rowId(fit)).contains(fit));
			// Greater rather than one more, because the computers' moves after the lay can add
			// cards too.
			assertTrue(tableSize(mRoot) > table);
			assertNull(ShadowToast.getTextOfLatestToast());
		}
	}

	private int rowId(Card card) {
		// A row's column index picks its container in ROWS.
		return ROWS[rowOf(card.getSuit()).getColumn()];
	}

	@Test
	public void aSeatWithoutAFittingCardPassesAndPaysIntoTheBank() {
		option(R.string.config_key_anim_move, "150");
		start();
		int[] credits;
		int bank;
		do {
			// If the previous move ended the round, close the dialog and wait for the next deal
			// before taking the next snapshot.
			if (dialogShown(mRoot)) {
				mRoot.findViewById(R.id.leftButton).performClick();
				waitTurn(mRoot);
			}
			credits = new int[] {credit(mRoot, 0), credit(mRoot, 1), credit(mRoot, 2)};
			bank = bank(mRoot);
			lay(firstCard(mRoot, true), false);
		} while (dialogShown(mRoot) || bank == bank(mRoot));
		int paid = 0;
		for (int seat = 0; seat < 3; seat++) {
			int drop = credits[seat] - credit(mRoot, seat);
			paid += drop;
			if (drop > 0) {
				assertEquals(text(R.string.nine_game_pass), note(mRoot, seat));
			}
		}
		// Each pass costs 1, so the bank grows by the sum of the drops. For example, a bank of 5
		// with two seats passing becomes 7 and paid is 2.
		assertEquals(bank(mRoot) - bank, paid);
		assertEquals(60, money());
	}

	@Test
	public void computersTakeTheirTurnsAtTheChosenDifficulty() {
		option(R.string.config_key_difficulty_level, "3");
		start();
		// The stored string "3" is read back as difficulty level 3.
		assertEquals(3, ((NineConfig) gsc().getGameConfig()).getDifficultyLevel());
		for (int move = 0; move < 3; move++) {
			int mine = credit(mRoot, 0);
			int[] held = {cards(mRoot, R.id.view_card_players_west).size(), cards(mRoot, R.id.view_card_players_east).size()};
			int[] credits = {credit(mRoot, 1), credit(mRoot, 2)};
			lay(firstCard(mRoot, true), false);
			// Player turns since the lay: the lay itself plus one for each 1 the player paid on an
			// automatic pass.
			int turns = 1 + mine - credit(mRoot, 0);
			int[] now = {cards(mRoot, R.id.view_card_players_west).size(), cards(mRoot, R.id.view_card_players_east).size()};
			for (int i = 0; i < 2; i++) {
				// Each computer had as many turns as the player, each either a laid card (the hand
				// shrinks) or a pass (credit drops by 1). For example, 2 turns can be one card
				// laid and one pass.
				assertEquals("turns of seat " + (i + 1), turns, held[i] - now[i] + credits[i] - credit(mRoot, i + 1));
			}
			for (int id : ROWS) {
				List<Card> row = cards(mRoot, id);
				for (int i = 1; i < row.size(); i++) {
					// Every row is a run of consecutive types in view order.
					assertEquals(row.get(i - 1).getType() + 1, row.get(i).getType());
				}
				// A non-empty row always spans its nine: first type at most 9, last type at least
				// 9.
				assertTrue(row.isEmpty() || (row.get(0).getType() <= 9 && row.get(row.size() - 1).getType() >= 9));
			}
		}
	}

	@Test
	public void roundEndGivesTheBankToTheWinnerAndDealsTheNextRound() {
		option(R.string.config_key_anim_move, "150");
		start();
		int round = manager().getNumRound();
		playRound();
		List<String> said = AppRun.texts(mRoot.findViewById(R.id.gameDialogCont));
		assertEquals(text(R.string.nine_game_bank_is_my), said.get(1));
		// Winner's seat index from the name shown first in the dialog.
		int winner = Arrays.asList("You", "Anna", "Boris").indexOf(said.get(0));
		// The winner's hand container, chosen in the bar order south, west, east, is empty.
		assertEquals(0, cards(mRoot, new int[] {R.id.view_card_players_south, R.id.view_card_players_west, R.id.view_card_players_east}[winner]).size());
		// The winner's score already includes the bank, while the bar and the bank still show the
		// amounts from before the award. For example, a credit of 15 and a bank of 6 give a score
		// of 21.
		assertEquals(credit(mRoot, winner) + bank(mRoot), smart(winner + 1).getScore());
		mRoot.findViewById(R.id.leftButton).performClick();
		// The next round has started once the dialog is gone and a fresh hand of 12 shows.
		AppRun.until("the next deal", () -> !dialogShown(mRoot) && hand(mRoot).size() == 12);
		waitTurn(mRoot);
		assertEquals(round + 1, manager().getNumRound());
		assertEquals(60, money());
		assertTrue(bank(mRoot) >= 3);
	}

	@Test
	public void gameOverShowsTheTotalsAndContinueStartsAnewGame() {
		start();
		finishGame();
		DialogFragment over = dialog("dialogExit");
		List<String> rows = AppRun.texts(over.getDialog().getWindow().getDecorView());
		for (int id = 1; id <= 3; id++) {
			int score = smart(id).getScore();
			// Each player's block starts at the name, followed by the profit or loss label, the
			// game score, and at offset 4 the total.
			int at = rows.indexOf(new String[] {"You", "Anna", "Boris"}[id - 1]);
			// A score of exactly 0 counts as a loss.
			assertEquals(text(score > 0 ? R.string.nine_game_over_profit : R.string.nine_game_over_loss), rows.get(at + 1));
			assertEquals(String.valueOf(score), rows.get(at + 2));
			assertEquals(String.valueOf(score), rows.get(at + 4));
		}
		press(over, DialogInterface.BUTTON_POSITIVE);
		// The positive button continues with a new game in the same activity.
		AppRun.until("a new game", () -> manager().isGameInProgress() && hand(mRoot).size() == 12 && !dialogShown(mRoot));
		waitTurn(mRoot);
		assertEquals(60, money());
		assertEquals(smart(1).getScore(), credit(mRoot, 0));
		assertTrue(credit(mRoot, 0) <= 19);
		assertFalse(mGame.get().isFinishing());
	}

	@Test
	public void newGameStartsOnlyAfterItsConfirmation() {
		start();
		// Lays a card first so the hand differs from a fresh deal.
		lay(firstCard(mRoot, true), false);
		List<Card> hand = hand(mRoot);
		menu(mRoot, AndroidActivityController.MENU_NEW_GAME_ID);
		DialogFragment ask = dialog("dialogConfirmNewgame");
		assertTrue(AppRun.texts(ask.getDialog().getWindow().getDecorView()).contains(text(R.string.dialog_confirm_newgame)));
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(hand, hand(mRoot));
		menu(mRoot, AndroidActivityController.MENU_NEW_GAME_ID);
		// what the Yes button calls, run here at once: the cards are locked from the new deal on, until the player's turn
		ask = dialog("dialogConfirmNewgame");
		((DialogOnClickListener) mGame.get()).onClick(ask.getDialog(), DialogInterface.BUTTON_POSITIVE, ask.getArguments().getInt("id"), null);
		// Checked straight after the call, before the new deal runs.
		assertTrue(gsc().isLockScreen());
		// The dialog was answered without its button, so it has to be closed by hand.
		ask.dismiss();
		AppRun.until("the new deal", () -> hand(mRoot).size() == 12);
		waitTurn(mRoot);
		assertFalse(hand.equals(hand(mRoot)));
		// Everything outside the player's new 12 cards: 36 − 12 = 24.
		assertEquals(24, tableSize(mRoot) + cards(mRoot, R.id.view_card_players_west).size() + cards(mRoot, R.id.view_card_players_east).size());
		assertEquals(60, money());
	}

	@Test
	public void statisticsCountTheFinishedGameAndReset() {
		start();
		finishGame();
		// Game totals read before the game-over dialog is answered.
		int[] totals = {smart(1).getScore(), smart(2).getScore(), smart(3).getScore()};
		// The negative button leaves the game and finishes the activity.
		press(dialog("dialogExit"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(mGame.get().isFinishing());
		mGame.pause().stop().destroy();
		// A second launch in the same process; the statistics must still hold the finished game.
		start();
		menu(mRoot, AndroidActivityController.MENU_STATS_ID);
		DialogFragment stats = dialog("5");
		List<String> rows = AppRun.texts(stats.getDialog().getWindow().getDecorView());
		for (int id = 1; id <= 3; id++) {
			// Each name is followed by its total, written with a dollar sign.
			assertEquals("$" + totals[id - 1], rows.get(rows.indexOf(new String[] {"You", "Anna", "Boris"}[id - 1]) + 1));
		}
		stats.getDialog().findViewById(R.id.reset_button).performClick();
		// Confirms the reset in the dialog tagged "4" that the reset button opens.
		press(dialog("4"), DialogInterface.BUTTON_POSITIVE);
		rows = AppRun.texts(dialog("5").getDialog().getWindow().getDecorView());
		assertEquals(Arrays.asList("$0", "$0", "$0"), Arrays.asList(rows.get(3), rows.get(6), rows.get(9)));
	}

	@Test
	public void doubleTapOnABarEditsThatPlayer() throws Exception {
		start();
		bar(mRoot, 1).performClick();
		// The first tap only asks for a second tap and starts nothing.
		assertEquals(text(R.string.dialog_click_again), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mGame.get()).getNextStartedActivity());
		bar(mRoot, 1).performClick();
		Intent edit = shadowOf(mGame.get()).getNextStartedActivity();
		assertEquals(SettingsNotFullScreenActivity.class.getName(), edit.getComponent().getClassName());
		// Pauses the game as Android does when another activity covers it.
		mGame.pause();
		ActivityController<? extends Activity> profile = open(edit);
		PreferenceFragment f = (PreferenceFragment) profile.get().getFragmentManager().findFragmentById(android.R.id.content);
		Preference name = f.findPreference(text(R.string.config_key_profile_name));
		assertEquals("Anna", name.getSummary());
		click(f, name);
		AlertDialog typing = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.preference.EditTextPreference) name).getEditText().setText("Vera");
		// The positive button stores the typed name.
		typing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Switches the avatar option off, since Anna's photo shows by default.
		click(f, f.findPreference(text(R.string.config_key_profile_avatar_enabled)));
		profile.pause().stop().destroy();
		// Resuming makes the game reread the profiles.
		mGame.resume();
		waitTurn(mRoot);
		// the refresh takes its phase off the stack before it redraws the bars
		AppRun.until("the bars redrawn", () -> "Vera".equals(name(mRoot, 1)));
		assertEquals("Vera", name(mRoot, 1));
		assertEquals(View.GONE, bar(mRoot, 1).findViewById(R.id.photoPlayer).getVisibility());
		// The other computer seat is unchanged.
		assertEquals("Boris", name(mRoot, 2));
	}

	/** Taps the preference's row in the settings list. */
	private static void click(PreferenceFragment f, Preference p) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		// Finds the row whose item is this very Preference object; a preference that is not listed
		// ends in the AssertionError below.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppRun.idle();
				return;
			}
		}
		throw new AssertionError("no row for " + p.getKey());
	}

	@Test
	public void changedCreditAndDifficultyTakeEffect() throws Exception {
		start();
		String deal = hand(mRoot).toString();
		menu(mRoot, AndroidActivityController.MENU_SETTINGS_ID);
		Intent intent = shadowOf(mGame.get()).getNextStartedActivity();
		assertEquals(NinePreferenceWithHeaders.class.getName(), intent.getComponent().getClassName());
		mGame.pause();
		ActivityController<? extends Activity> settings = open(intent);
		ListView headers = ((NinePreferenceWithHeaders) settings.get()).getListView();
		// Three headers in order: game options, appearance, other.
		assertEquals(Arrays.asList(text(R.string.settings_title_game_options), text(R.string.settings_appearence_tabindicator), text(R.string.settings_title_other)),
				AppRun.texts(headers));
		PreferenceFragment other = header(settings, 2);
		assertEquals(NinePreferenceOther.class, other.getClass());
		assertTrue(AppRun.texts(other.getView()).contains(text(R.string.settings_title_move_by_click_only)));
		// Back returns to the header list so the next header can be tapped.
		settings.get().onBackPressed();
		assertEquals(PreferenceAppearance.class, header(settings, 1).getClass());
		settings.get().onBackPressed();
		PreferenceFragment options = header(settings, 0);
		assertEquals(NineGameOptionsFargment.class, options.getClass());
		assertEquals(Arrays.asList(text(R.string.settings_title_difficulty_level), "Intermediate", text(R.string.nine_settings_title_credit), "20"),
				AppRun.texts(options.getView()));
		// Entry 2 of the credit list is 50, as the summary check below shows. Changing it asks to
		// restart the game.
		choose(options, R.string.config_key_credit, 2);
		AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(restart.getWindow().getDecorView()).contains(text(R.string.settings_dialog_confirm_restart)));
		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// Entry 2 of the difficulty list is Advanced, which the config reads as level 3.
		choose(options, R.string.config_key_difficulty_level, 2);
		assertEquals(Arrays.asList(text(R.string.settings_title_difficulty_level), "Advanced", text(R.string.nine_settings_title_credit), "50"),
				AppRun.texts(options.getView()));
		settings.pause().stop().destroy();
		mGame.resume();
		// Credit above 20 shows that the game was redone with the new credit.
		AppRun.until("the game dealt again", () -> smart(1).getScore() > 20);
		waitTurn(mRoot);
		// The player's hand is the same as before the change.
		assertEquals(deal, hand(mRoot).toString());
		// Three seats of 50 now give 150.
		assertEquals(150, money());
		assertEquals(smart(1).getScore(), credit(mRoot, 0));
		// Above 40 allows for what a seat pays into the bank after starting at 50.
		assertTrue(credit(mRoot, 0) > 40);
		assertEquals(3, ((NineConfig) gsc().getGameConfig()).getDifficultyLevel());
	}

	/** Taps the settings header and returns the screen it opens. */
	private static PreferenceFragment header(ActivityController<? extends Activity> settings, int position) {
		AppRun.idle();
		ListView headers = ((NinePreferenceWithHeaders) settings.get()).getListView();
		// Taps the header row at the position, building its view for the click.
		headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
		AppRun.idle();
		List<android.app.Fragment> shown = settings.get().getFragmentManager().getFragments();
		// The most recently added fragment is the screen the header opened.
		return (PreferenceFragment) shown.get(shown.size() - 1);
	}

	/** Opens the list option and picks its entry, as a player does. */
	private void choose(PreferenceFragment f, int keyId, int entry) {
		click(f, f.findPreference(text(keyId)));
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the entry by its position in the list dialog.
		list.getListView().performItemClick(null, entry, entry);
		AppRun.idle();
	}

	@Test
	public void aGameInProgressComesBackOnTheNextStart() throws Exception {
		start();
		// One lay by drag and one by tap before the state is saved.
		lay(firstCard(mRoot, true), true);
		lay(firstCard(mRoot, true), false);
		List<Card> hand = hand(mRoot);
		String table = Arrays.asList(cards(mRoot, ROWS[0]), cards(mRoot, ROWS[1]), cards(mRoot, ROWS[2]), cards(mRoot, ROWS[3])).toString();
		List<Integer> money = Arrays.asList(credit(mRoot, 0), credit(mRoot, 1), credit(mRoot, 2), bank(mRoot));
		// Game thread whose end signals the save.
		Thread play = manager().getGameThread();
		// The solitaire menu item leaves the game and finishes its activity.
		menu(mRoot, AndroidActivityController.MENU_SOLITAIRE_ID);
		assertTrue(mGame.get().isFinishing());
		mGame.pause().stop().destroy();
		AppRun.until("the game saved", () -> !play.isAlive());
		// Opens the activity the menu started and then closes it, leaving no game screen
		// controller behind.
		open(shadowOf(mGame.get()).getNextStartedActivity()).pause().stop().destroy();
		assertNull(gsc());
		// A new launch must restore the hand, the rows and the money exactly.
		start();
		assertEquals(hand.toString(), hand(mRoot).toString());
		assertEquals(table, Arrays.asList(cards(mRoot, ROWS[0]), cards(mRoot, ROWS[1]), cards(mRoot, ROWS[2]), cards(mRoot, ROWS[3])).toString());
		assertEquals(money, Arrays.asList(credit(mRoot, 0), credit(mRoot, 1), credit(mRoot, 2), bank(mRoot)));
	}
}

