/*
 * Drives the Solitaire screen under Robolectric the way a player would, one test per job: dealing,
 * drawing, moving, scoring, undo, finishing, new games, statistics, settings, the proximity sensor
 * and saving. Each test gets a fresh process from the `@Before` hook, then starts the game with
 * `start` or `startKnownDeal` and acts only through the `SolitaireRun` helper `s`: taps, drags,
 * menu items and dialog answers. Results are read back as pile strings such as "10/4u 9/1u", where
 * each card is type/suit and the last letter is 'u' for face up or 'd' for face down. Preferences
 * are set with `SolitaireRun.pref` before the start or the menu action that should pick them up.
 */
package ru.belnotra.atlas.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.solitaire.SolitairePreferenceOther;
import ru.belnotra.atlas.android.activities.solitaire.SolitairePreferenceWithHeaders;
import ru.belnotra.atlas.android.preference.PreferenceAppearance;
import ru.belnotra.cardsdk.android.g4.widget.BlankView;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;

/** Each job of Solitaire, run from the app's start as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class SolitaireJobsTest {
	/**
	 * One helper per test instance; it holds the running activity (`game`, `run`) and the game
	 * objects (`gm`, `gsc`) that the assertions read.
	 */
	private final SolitaireRun s = new SolitaireRun();

	@Before
	public void newProcess() {
		// Runs before every test so that preferences, saved games and statistics left by an
		// earlier test cannot change the deal or the counts.
		SolitaireRun.newProcess();
	}

	@Test
	public void dealsSevenColumnsAndTheStockOnPlaceholders() {
		s.start();
		for (int col = 1; col <= 7; col++) {
			String pile = s.pile(col);
			String[] cards = pile.split(" ");
			// Column col holds exactly col cards, so 1 + 2 + … + 7 = 28 are dealt to the columns
			// and 52 − 28 = 24 remain for the stock.
			assertEquals(pile, col, cards.length);
			// Only the last card of each column is face up; for column 3 the expected pattern is
			// d, d, u.
			for (int i = 0; i < col; i++)
				assertEquals(pile, i == col - 1 ? 'u' : 'd', cards[i].charAt(cards[i].length() - 1));
			CardLayout layout = s.gsc.cardLayouts.get(col);
			assertEquals(col, layout.getCardViewsCount());
			// the column fans its cards downwards
			assertTrue(layout.getCardViewAt(col - 1).getTop() > layout.getCardViewAt(0).getTop() || col == 1);
		}
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		assertEquals(24, s.gsc.cardLayouts.get(SolitaireRun.DECK).getCardViewsCount());
		// Piles 8 to 11 are the four home piles; at the deal they are empty, so each must still
		// show its blank placeholder with a drawable.
		for (int home = 8; home <= 11; home++) {
			BlankView blank = s.gsc.cardLayouts.get(home).getBlankView();
			assertEquals(View.VISIBLE, blank.getVisibility());
			assertNotNull(blank.getDrawable());
		}
		assertEquals("0", s.text(R.id.score_text));
	}

	@Test
	public void drawsOneThenThreeAndTurnsTheWasteBack() {
		// The known deal gives a fixed stock order whose first card is 9/1, which the later
		// assertions depend on.
		s.startKnownDeal();
		s.tapDeck();
		assertEquals("9/1u", s.pile(SolitaireRun.WASTE));
		assertEquals(23, s.cards(SolitaireRun.DECK).size());
		// The new draw count is set before menu item 9 so that this draw takes three cards: the
		// waste grows from 1 to 4 and the stock drops from 23 to 20.
		SolitaireRun.pref(R.string.config_key_draw, 3);
		s.tapMenu(9);
		assertEquals(4, s.cards(SolitaireRun.WASTE).size());
		assertEquals(20, s.cards(SolitaireRun.DECK).size());
		while (!s.cards(SolitaireRun.DECK).isEmpty())
			s.tapDeck();
		assertEquals(24, s.cards(SolitaireRun.WASTE).size());
		// the empty stock takes the waste back, face down, in its first order
		s.tapDeck();
		assertEquals(0, s.cards(SolitaireRun.WASTE).size());
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		assertEquals(24, s.gsc.cardLayouts.get(SolitaireRun.DECK).getCardViewsCount());
		// The card drawn first (type 9) must sit at the end of the stock list again.
		assertEquals(9, s.cards(SolitaireRun.DECK).get(23).getType());
		assertFalse(s.cards(SolitaireRun.DECK).get(23).isAttr(2));
	}

	@Test
	public void movesByDragAndByOneTapAndRefusesAWrongMove() {
		s.startKnownDeal();
		s.tapDeck();
		// Drawing one puts 9/1 on the waste; it is dropped onto 10/4, the top card of column 7 in
		// the known deal.
		s.drag(s.card(9, 1), SolitaireRun.view(s.card(10, 4)));
		assertTrue(s.pile(7), s.pile(7).endsWith("10/4u 9/1u"));
		assertEquals("", s.pile(SolitaireRun.WASTE));
		// a single tap sends the Ace home
		s.touch(s.card(14, 1));
		assertEquals("14/1u", s.pile(8));
		assertEquals("", s.pile(1));
		// the King goes to the emptied column, and the card under it turns up
		String under = s.pile(4);
		// A King is dragged onto the empty column's blank view, because an empty column has no
		// card to drop on.
		s.drag(s.card(13, 1), s.gsc.cardLayouts.get(1).getBlankView());
		assertEquals("13/1u", s.pile(1));
		// Column 4 must be one card shorter than before and end face up, proving the card under
		// the King was turned.
		assertTrue(s.pile(4), s.pile(4).endsWith("u") && s.pile(4).split(" ").length == under.split(" ").length - 1);
		// four of spades onto six of spades: refused, nothing moves
		String before = s.table();
		// Same suit, and not one lower, so the referee rejects the drop; the table string must
		// stay equal and the dragged card must not be left hidden.
		s.drag(s.card(4, 1), SolitaireRun.view(s.card(6, 1)));
		assertEquals(before, s.table());
		assertEquals(View.VISIBLE, SolitaireRun.view(s.card(4, 1)).getVisibility());
		// a run: Queen of diamonds and Jack of clubs from the stock, then ten and nine onto them
		for (int i = 0; i < 8; i++)
			s.tapDeck();
		assertTrue(s.pile(SolitaireRun.WASTE), s.pile(SolitaireRun.WASTE).endsWith("12/3u"));
		s.drag(s.card(12, 3), SolitaireRun.view(s.card(13, 1)));
		s.tapDeck();
		s.touch(s.card(14, 3));
		s.tapDeck();
		s.drag(s.card(11, 2), SolitaireRun.view(s.card(12, 3)));
		// Dragging 10/4 carries 9/1 along with it, so column 1 ends with all five cards of the
		// run.
		s.drag(s.card(10, 4), SolitaireRun.view(s.card(11, 2)));
		assertEquals("13/1u 12/3u 11/2u 10/4u 9/1u", s.pile(1));
		// Taking 10/4 and 9/1 off column 7 turns up the card beneath, 2/3.
		assertTrue(s.pile(7), s.pile(7).endsWith("2/3u"));
	}

	@Test
	public void movesByTapThenTapWhenMovesAreByTapsOnly() {
		// Set before the start so that the game reads this mode when it begins; moves then need a
		// tap on the card and a tap on its target.
		SolitaireRun.pref(R.string.config_key_move_by_click_only, true);
		s.startKnownDeal();
		s.tapDeck();
		// tapping a card and then a card it cannot go on selects the second one instead
		SolitaireRun.view(s.card(9, 1)).performClick();
		// 6/1 cannot take 9/1, so the second tap does not move anything and selects 6/1 instead.
		SolitaireRun.view(s.card(6, 1)).performClick();
		s.settle();
		assertEquals("9/1u", s.pile(SolitaireRun.WASTE));
		assertTrue(SolitaireRun.view(s.card(6, 1)).isSelected());
		// Tapping the selected 6/1 again clears it, so the next two taps form a fresh
		// card-then-target pair.
		SolitaireRun.view(s.card(6, 1)).performClick();
		SolitaireRun.view(s.card(9, 1)).performClick();
		SolitaireRun.view(s.card(10, 4)).performClick();
		s.settle();
		assertTrue(s.pile(7), s.pile(7).endsWith("10/4u 9/1u"));
		assertEquals("", s.pile(SolitaireRun.WASTE));
		// the Ace goes home and the King to the emptied column, each by two taps
		SolitaireRun.view(s.card(14, 1)).performClick();
		// Tapping the home pile's blank view is the target tap, since home pile 8 is still empty.
		s.gsc.cardLayouts.get(8).getBlankView().performClick();
		s.settle();
		assertEquals("14/1u", s.pile(8));
		SolitaireRun.view(s.card(13, 1)).performClick();
		s.gsc.cardLayouts.get(1).getBlankView().performClick();
		s.settle();
		assertEquals("13/1u", s.pile(1));
	}

	@Test
	public void homePilesCountTheScoreAndTimeAsTheScoringSays() {
		s.startKnownDeal();
		assertEquals("Score", s.text(R.id.score_title));
		s.tapDeck();
		s.drag(s.card(9, 1), SolitaireRun.view(s.card(10, 4)));
		// A card from the waste to a column scores 5.
		assertEquals("5", s.text(R.id.score_text));
		s.touch(s.card(14, 1));
		s.touch(s.card(14, 2));
		assertEquals("14/1u", s.pile(8));
		assertEquals("14/2u", s.pile(9));
		// 5 from the waste, 10 for each card home, 5 for the card turned up under the Ace of clubs
		assertEquals("30", s.text(R.id.score_text));
		// Waits on real time until the clock shows a nonzero value, so time is known to run in the
		// standard scoring.
		AppRun.until("the clock", () -> !"0".equals(s.text(R.id.time_text)));
		// Vegas: the deal costs 52, each card home pays 5
		SolitaireRun.pref(R.string.config_key_scoring, 2);
		// Menu item 2 restarts the deal; the new scoring takes effect only after the restart is
		// confirmed.
		s.tapMenu(2);
		s.answer("confirmRestart", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Balance", s.text(R.id.score_title));
		assertEquals("$-52", s.text(R.id.score_text));
		s.touch(s.card(14, 1));
		// −52 + 5 = −47 for one Ace home under Vegas.
		assertEquals("$-47", s.text(R.id.score_text));
		// no score: only the time shows
		SolitaireRun.pref(R.string.config_key_scoring, 0);
		s.tapMenu(2);
		s.answer("confirmRestart", DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, s.byId(R.id.solit_game_score_cont).getVisibility());
		assertEquals(View.VISIBLE, s.byId(R.id.solit_game_time_cont).getVisibility());
	}

	@Test
	public void undoesAndRedoesAndBackUndoesWhenSet() {
		SolitaireRun.pref(R.string.config_key_back_button_undo, true);
		s.startKnownDeal();
		// Nothing has been played yet, so undo (menu item 10) is disabled and tapping it must
		// leave the stock at 24.
		assertFalse(s.menuEnabled(10));
		s.tapMenu(10);
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		s.tapDeck();
		s.drag(s.card(9, 1), SolitaireRun.view(s.card(10, 4)));
		String after = s.table();
		s.tapMenu(10);
		assertEquals("9/1u", s.pile(SolitaireRun.WASTE));
		// Redo (menu item 11) becomes available only after an undo, and is disabled again once the
		// redo has used it.
		assertTrue(s.menuEnabled(11));
		s.tapMenu(11);
		assertEquals(after, s.table());
		assertFalse(s.menuEnabled(11));
		// BACK takes the move back, twice
		s.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		s.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		s.settle();
		assertEquals("9/1u", s.pile(SolitaireRun.WASTE));
		s.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		s.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		s.settle();
		assertEquals("", s.pile(SolitaireRun.WASTE));
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		// With nothing left to undo, BACK still must not close the activity.
		assertFalse(s.game.isFinishing());
	}

	@Test
	public void offersToFinishWhenAllCardsAreUpAndGoesOnWhenRefused() {
		s.start();
		// `nearTheEnd` leaves a position where touching 12/4 turns the last face-down card, which
		// triggers the offer in the dialog tagged "6".
		s.nearTheEnd();
		s.touch(s.card(12, 4));
		assertEquals("[All cards can go home. Finish the game automatically?]",
				SolitaireRun.texts(s.dialog("6")).subList(0, 1).toString());
		// Refusing leaves the cards where they are: 13/1 is still in column 1.
		s.answer("6", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("13/1u", s.pile(1));
		// the offer is made once a deal; the user finishes by hand
		s.touch(s.card(12, 1));
		assertNull(s.dialogFragment("6"));
		// The remaining six cards go home by single taps, filling all four home piles with 13
		// cards each.
		for (int[] c : new int[][] {{12, 3}, {12, 2}, {13, 1}, {13, 4}, {13, 2}, {13, 3}})
			s.touch(s.card(c[0], c[1]));
		for (int home = 8; home <= 11; home++)
			assertEquals(13, s.cards(home).size());
		assertTrue(SolitaireRun.texts(s.dialog("3")).toString(), SolitaireRun.texts(s.dialog("3")).contains("New game"));
		// The game-over dialog ("3") is answered negatively, which closes the activity.
		s.answer("3", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(s.game.isFinishing());
	}

	@Test
	public void finishesAutomaticallyAndTheGameOverDialogShowsScoreTimeAndBonus() {
		s.start();
		s.nearTheEnd();
		s.touch(s.card(12, 4));
		// Setting the elapsed time just before accepting fixes the bonus; the clock may tick on,
		// so the dialog is only required to show at least 350.
		s.referee().getStatus().time = 350;
		s.answer("6", DialogInterface.BUTTON_POSITIVE);
		for (int home = 8; home <= 11; home++)
			assertEquals(13, s.cards(home).size());
		AlertDialog over = s.dialog("3");
		View v = over.findViewById(R.id.time);
		int time = Integer.parseInt(((TextView) v).getText().toString());
		assertTrue(time >= 350);
		// 10 for each of the eight cards sent home; the bonus pays for speed
		assertEquals("80", ((TextView) over.findViewById(R.id.score)).getText().toString());
		// The bonus is 700000 / time in integer division; at 350 seconds it is 2000, giving a
		// total of 80 + 2000 = 2080.
		assertEquals(String.valueOf(700000 / time), ((TextView) over.findViewById(R.id.bonus_score)).getText().toString());
		assertEquals(String.valueOf(80 + 700000 / time), ((TextView) over.findViewById(R.id.total_score)).getText().toString());
		assertEquals("1", ((TextView) over.findViewById(R.id.total_game)).getText().toString());
		assertEquals("100", ((TextView) over.findViewById(R.id.winning_percentage)).getText().toString());
		// Accepting the game-over dialog deals a new game: 24 cards back in the stock, home piles
		// empty, and the screen lock released.
		s.answer("3", DialogInterface.BUTTON_POSITIVE);
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		assertEquals(0, s.cards(8).size());
		assertFalse(s.gsc.isLockScreen());
	}

	@Test
	public void newGameAndRestartAskFirstOnceAGameIsUnderWay() {
		s.startKnownDeal();
		String deal = s.table();
		s.tapDeck();
		s.tapMenu(1);
		// Once a card has been drawn, new game (menu item 1) asks first; refusing keeps the
		// current deal and its drawn card.
		s.answer("dialogConfirmNewgame", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("9/1u", s.pile(SolitaireRun.WASTE));
		s.tapMenu(2);
		s.answer("confirmRestart", DialogInterface.BUTTON_POSITIVE);
		// Restart replays the same deal, while a confirmed new game must give a different layout.
		assertEquals(deal, s.table());
		s.tapDeck();
		s.tapMenu(1);
		s.answer("dialogConfirmNewgame", DialogInterface.BUTTON_POSITIVE);
		assertNotEquals(deal, s.table());
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		// the abandoned deals count as games lost
		assertEquals(2, s.gm.getStatisticList().getStatisticAt(0).getTotalGame());
		assertEquals(0, s.gm.getStatisticList().getStatisticAt(0).getWinning());
	}

	@Test
	public void statisticsShowTheFinishedGamePerScoringAndResetAfterConfirmation() {
		s.start();
		s.nearTheEnd();
		s.touch(s.card(12, 4));
		s.answer("6", DialogInterface.BUTTON_POSITIVE);
		s.answer("3", DialogInterface.BUTTON_POSITIVE);
		s.tapMenu(4);
		// Menu item 4 opens the statistics dialog ("5"); its spinner starts on the scoring used
		// for the game just won.
		AlertDialog stats = s.dialog("5");
		Spinner scoring = (Spinner) stats.findViewById(R.id.score_select);
		assertEquals("Score, timed", scoring.getSelectedItem());
		assertEquals("1", ((TextView) stats.findViewById(R.id.solit_stats_total_game)).getText().toString());
		assertEquals("1", ((TextView) stats.findViewById(R.id.solit_stats_winning)).getText().toString());
		assertTrue(((TextView) stats.findViewById(R.id.title_record)).getText().toString().startsWith("Record ("));
		// Choosing entry 2 switches the shown figures to another scoring, which has no games yet
		// and labels its record as profit.
		scoring.setSelection(2);
		s.settle();
		assertEquals("0", ((TextView) stats.findViewById(R.id.solit_stats_total_game)).getText().toString());
		assertEquals("Max profit", ((TextView) stats.findViewById(R.id.solit_stats_max_profit_prefix)).getText().toString());
		scoring.setSelection(0);
		s.settle();
		stats.findViewById(R.id.reset_button).performClick();
		s.settle();
		// The reset button opens a confirmation ("4"); declining keeps the one counted game, and
		// accepting clears the figures while keeping the statistic's id of 0.
		s.answer("4", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, s.gm.getStatisticList().getStatisticAt(0).getTotalGame());
		s.dialog("5").findViewById(R.id.reset_button).performClick();
		s.settle();
		s.answer("4", DialogInterface.BUTTON_POSITIVE);
		stats = s.dialog("5");
		assertEquals("0", ((TextView) stats.findViewById(R.id.solit_stats_total_game)).getText().toString());
		assertEquals("-", ((TextView) stats.findViewById(R.id.record)).getText().toString());
		assertEquals(0, s.gm.getStatisticList().getStatisticAt(0).getId());
	}

	@Test
	public void settingsOpenTheirHeadersAndAChangedOptionTakesEffectAfterConfirmation() {
		s.startKnownDeal();
		s.tapMenu(3);
		Intent intent = shadowOf(s.game).getNextStartedActivity();
		assertEquals(SolitairePreferenceWithHeaders.class.getName(), intent.getComponent().getClassName());
		// The game is paused by hand because the settings activity is built directly from the
		// intent rather than started by the framework.
		s.run.pause();
		ActivityController<SolitairePreferenceWithHeaders> settings = Robolectric.buildActivity(SolitairePreferenceWithHeaders.class, intent).setup();
		PreferenceActivity screen = settings.get();
		ListView headers = screen.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < headers.getCount(); i++)
			titles.add(((PreferenceActivity.Header) headers.getItemAtPosition(i)).getTitle(screen.getResources()).toString());
		assertEquals("[Game rules, Appearance, Other]", titles.toString());
		assertTrue(openHeader(screen, 1) instanceof PreferenceAppearance);
		PreferenceFragment other = openHeader(screen, 2);
		assertTrue(other instanceof SolitairePreferenceOther);
		// this device has no proximity sensor
		assertFalse(other.findPreference(screen.getString(R.string.config_key_jedi)).isEnabled());
		PreferenceFragment options = openHeader(screen, 0);
		// refused: the scoring stays as it was
		choose(options, R.string.config_key_scoring, "Vegas");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertEquals("Standard", ((ListPreference) options.findPreference(screen.getString(R.string.config_key_scoring))).getEntry());
		assertFalse(options.findPreference(screen.getString(R.string.config_key_savescore)).isEnabled());
		choose(options, R.string.config_key_draw, "Three cards");
		assertEquals("The new rule applies from the next game. Start a new game now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Accepting starts a new game with the new draw count; after that, the next rule change is
		// taken at once without another dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// the new game is agreed already, so Vegas is taken at once
		choose(options, R.string.config_key_scoring, "Vegas");
		assertEquals("Vegas", ((ListPreference) options.findPreference(screen.getString(R.string.config_key_scoring))).getEntry());
		assertTrue(options.findPreference(screen.getString(R.string.config_key_savescore)).isEnabled());
		// The settings are closed and the game resumed, so the game picks up Vegas and draw three:
		// balance −52, and one tap on the stock draws three cards.
		settings.pause().stop().destroy();
		s.run.resume();
		s.settle();
		assertEquals("Balance", s.text(R.id.score_title));
		assertEquals("$-52", s.text(R.id.score_text));
		s.tapDeck();
		assertEquals("9/1u 13/4u 8/2u", s.pile(SolitaireRun.WASTE));
	}

	private static PreferenceFragment openHeader(PreferenceActivity screen, int position) {
		// Clicking a header shows its fragment; after idling, the last fragment in the manager is
		// taken as the one just opened.
		screen.getListView().performItemClick(null, position, position);
		AppRun.idle();
		List<Fragment> shown = screen.getFragmentManager().getFragments();
		return (PreferenceFragment) shown.get(shown.size() - 1);
	}

	/** Taps the list option and picks the entry in its dialog, as the user does. */
	private static void choose(PreferenceFragment fragment, int keyId, String entry) {
		// Finds the preference's row in the list by identity, since the list items are the
		// preference objects themselves.
		ListPreference pref = (ListPreference) fragment.findPreference(fragment.getString(keyId));
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == pref)
				list.performItemClick(null, i, i);
		AppRun.idle();
		// Converts the entry label to its index through the matching value; an unknown label gives
		// indexOf −1, and the array lookup throws.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(
				pref.getEntryValues()[Arrays.asList(pref.getEntries()).indexOf(entry)].toString()));
		AppRun.idle();
	}

	@Test
	public void drawsAtAWaveOverTheProximitySensorWhenSet() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Registers a proximity sensor for this test only, so the sensor-based drawing option can
		// be used.
		shadowOf(sensors).addSensor(proximity);
		SolitaireRun.pref(R.string.config_key_jedi, true);
		s.startKnownDeal();
		final long started = System.currentTimeMillis();
		// Waits for more than 2.1 seconds of real time after the start, the quiet time before the
		// game accepts sensor events.
		AppRun.until("the sensor's quiet time", () -> System.currentTimeMillis() - started > 2100);
		// a hand far from the sensor draws nothing
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build());
		s.settle();
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
		s.settle();
		assertEquals("9/1u", s.pile(SolitaireRun.WASTE));
	}

	@Test
	public void aGameUnderWayIsSavedWhenTheActivityStopsAndComesBackOnTheNextStart() {
		s.startKnownDeal();
		s.tapDeck();
		s.drag(s.card(9, 1), SolitaireRun.view(s.card(10, 4)));
		s.touch(s.card(14, 1));
		String table = s.table();
		// Stopping the activity saves the game; the test waits for the game thread to end so that
		// the save is complete before the process is replaced.
		s.run.pause().stop().saveInstanceState(new Bundle());
		AppRun.until("the save", () -> !s.gm.getGameThread().isAlive());
		s.run.destroy();
		SolitaireRun.newProcess();
		s.start();
		assertEquals(table, s.table());
		// The restored score is 5 for the drag plus 10 for the Ace home.
		assertEquals("15", s.text(R.id.score_text));
		// Undo still works after the restart: it sends the Ace back to column 1, so the undo
		// history is saved along with the table.
		s.tapMenu(10);
		assertEquals("14/1u", s.pile(1));
	}
}
