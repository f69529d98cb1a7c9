/*
 * Plays Pyramid end to end through PyramidPlay on a Robolectric app opened on game screen 6. Each
 * test starts the app and often fixes the shuffle with fixedDeal so the table is known. It then
 * acts only through taps, drags, menu items, dialog buttons and sensor events, and checks the
 * table, the score text, dialogs and stored statistics. Game state is read through the static
 * gsc() and gm(), which outlive a test, so the @Before step resets them. Moves land on the game
 * thread, so actions wait with waitIdle or AppRun.until before asserting. Smarts are looked up by
 * name: 2 is home, 3 the stock and 4 the waste, as PyramidRulesTest names them.
 */
package ru.belnotra.atlas.android.pyramid;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.pyramid.PyramidPlay.gm;
import static ru.belnotra.atlas.android.pyramid.PyramidPlay.gsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.pyramid.PyramidPreferenceWithHeaders;
import ru.belnotra.atlas.android.game.pyramid.PyramidSmart;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

/** Each job of Pyramid, played from the app's start as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PyramidJobsTest {

	@Before
	public void newProcess() throws Exception {
		// Drops statics left by the previous test and stops its game thread, so each test starts
		// from fresh statistics and a fresh game.
		PyramidPlay.newProcess();
		// Untimed play keeps the score off the wall clock, which the exact score strings asserted
		// below need.
		PyramidPlay.timed(false);
	}

	/**
	 * The PyramidPlay constructor blocks until the deal is done, meaning the game is idle and row
	 * 6 holds 7 cards.
	 */
	private PyramidPlay start() {
		return new PyramidPlay(AppRun.start(6).get());
	}

	/**
	 * A card's tag holds its CardView; the resource entry name of its image tells a face-down card
	 * by "cardback".
	 */
	private static String image(Activity a, Card c) {
		return a.getResources().getResourceEntryName(((CardView) c.getTag()).imgResId);
	}

	@Test
	public void dealLaysOutTheRowsTheStockAndAnEmptyWaste() {
		PyramidPlay p = start();
		Set<Integer> ids = new HashSet<Integer>();
		List<PyramidSmart> rows = gm().getRowSmarts();
		for (int r = 0; r < 7; r++) {
			assertEquals(r + 1, rows.get(r).getCardsSize());
			for (Card c : rows.get(r).getCards()) {
				assertTrue(((View) c.getTag()).isShown());
				assertFalse(image(p.activity, c).contains("cardback"));
				ids.add(c.getId());
			}
		}
		assertEquals(24, p.smart(3).getCardsSize());
		for (Card c : p.smart(3).getCards()) {
			assertTrue(image(p.activity, c).contains("cardback"));
			ids.add(c.getId());
		}
		// 7 rows of 1 to 7 cards give 28, plus 24 in the stock: 52 distinct ids means no card was
		// dealt twice.
		assertEquals(52, ids.size());
		assertEquals(0, p.smart(4).getCardsSize());
		assertEquals(0, p.smart(2).getCardsSize());
		// Only the 7 cards of the bottom row are uncovered at the deal.
		assertEquals(7, p.free().size());
		assertEquals("0", p.score());
		assertEquals(0, p.stockLevel());
		// No move made yet, so no game counts as in progress.
		assertFalse(gm().isGameInProgress());
	}

	@Test
	public void removesPairsOfThirteenAndKingsByTapsAndDragAndRefusesTheRest() {
		PyramidPlay p = start();
		p.fixedDeal(1);
		// Seed 1 gives a deal with a free queen, four, five and eight; freeCard returns null
		// otherwise.
		Card queen = p.freeCard(12);
		Card four = p.freeCard(4);
		// 12 + 4 is 16, not 13, so nothing goes home and the second tap just moves the selection
		// to the four.
		p.tap(queen);
		p.tap(four);
		assertEquals(0, p.smart(2).getCardsSize());
		assertSame(four, gsc().getLastSelectCard());
		// Tapping the selected four again, then the covered apex, leaves no card selected.
		p.tap(four);
		Card apex = gm().getRowSmarts().get(0).getCardAt(0);
		p.tap(apex);
		assertNull(gsc().getLastSelectCard());
		// A refused drag returns the queen to its place: still 28 cards and its view still shown.
		p.drag(queen, (View) four.getTag());
		assertEquals(28, p.inPyramid());
		assertTrue(((View) queen.getTag()).isShown());

		Card five = p.freeCard(5);
		Card eight = p.freeCard(8);
		// 5 + 8 = 13, so two taps send both cards home: 26 left and 2 on home.
		p.tap(five);
		p.tap(eight);
		assertEquals(26, p.inPyramid());
		assertEquals(2, p.smart(2).getCardsSize());
		assertFalse(p.free().contains(five) || p.free().contains(eight));

		// drawUntil draws at least once here, because the waste is empty, and at most 24 times.
		Card drawn = p.drawUntil(p::pairsWithFree);
		Card mate = p.freeCard(13 - drawn.getWeight());
		p.drag(drawn, (View) mate.getTag());
		assertEquals(25, p.inPyramid());
		assertEquals(4, p.smart(2).getCardsSize());
		assertNotEquals(drawn, p.wasteTop());

		Card king = p.drawUntil(c -> c.getWeight() == 13);
		// A king goes home alone even when dropped onto the home pile's top card.
		p.drag(king, (View) ((PyramidSmart) p.smart(2)).getLastCard().getTag());
		assertSame(king, ((PyramidSmart) p.smart(2)).getLastCard());

		// A touch with no movement acts like a tap: a four alone can't go home, so it stays free.
		p.touchTap(four);
		assertTrue(p.free().contains(four));
		Card second = p.drawUntil(c -> c.getWeight() == 13);
		// Tapping the drawn king and then home's top card still leaves that king on top of home.
		p.tap(second);
		p.tap(((PyramidSmart) p.smart(2)).getLastCard());
		assertSame(second, ((PyramidSmart) p.smart(2)).getLastCard());
	}

	@Test
	public void drawsTurnsTheWasteBackTwiceThenCrossesOutTheStock() {
		PyramidPlay p = start();
		// Each pass moves all 24 stock cards to the waste; only the third pass crosses out the
		// stock slot.
		for (int pass = 1; pass <= 3; pass++) {
			for (int i = 0; i < 24; i++) {
				p.draw();
			}
			assertEquals(0, p.smart(3).getCardsSize());
			assertEquals(24, p.smart(4).getCardsSize());
			assertEquals(pass == 3 ? 1 : 0, p.stockLevel());
			// Menu item 9 refills the stock from the waste on the first two passes; on the third
			// the stock stays empty.
			p.menu(9);
			p.waitIdle();
			assertEquals(pass == 3 ? 0 : 24, p.smart(3).getCardsSize());
		}
		assertEquals(24, p.smart(4).getCardsSize());
	}

	@Test
	public void scoreCountsTenAndThreeMorePerCardHomeAndTwentyOffForATurnBack() {
		PyramidPlay p = start();
		p.fixedDeal(1);
		// A first card home scores 10 and the next one 13, so the pair gives 23.
		p.tap(p.freeCard(5));
		p.tap(p.freeCard(8));
		assertEquals("23", p.score());
		// The draws in drawUntil restart the chain, so this pair again adds 10 + 13: 23 + 23 = 46.
		Card drawn = p.drawUntil(p::pairsWithFree);
		p.drag(drawn, (View) p.freeCard(13 - drawn.getWeight()).getTag());
		assertEquals("46", p.score());
		while (p.smart(3).getCardsSize() > 0) {
			p.draw();
		}
		// Drawing with an empty stock turns the waste back, which costs 20: 46 - 20 = 26.
		p.draw();
		assertEquals("26", p.score());
	}

	@Test
	public void undoAndRedoTakeBackAndReplayPairsAndDraws() {
		PyramidPlay p = start();
		p.fixedDeal(1);
		List<Integer> deal = p.rowIds();
		// Item 10 is the one that takes moves back; with no moves yet it is disabled.
		assertFalse(gsc().getActionBarItem(10).isEnable());
		Card five = p.freeCard(5);
		Card eight = p.freeCard(8);
		p.tap(five);
		p.tap(eight);
		// One draw moves a stock card to the waste: 24 becomes 23.
		p.draw();
		assertEquals(23, p.smart(3).getCardsSize());
		p.menu(10);
		p.waitIdle();
		assertEquals(24, p.smart(3).getCardsSize());
		assertEquals(0, p.smart(4).getCardsSize());
		// The second take-back undoes the pair: the same deal, both cards free and shown again,
		// and the score back to "0".
		p.menu(10);
		p.waitIdle();
		assertEquals(deal, p.rowIds());
		assertEquals(28, p.inPyramid());
		assertTrue(p.free().contains(five) && p.free().contains(eight));
		assertTrue(((View) five.getTag()).isShown() && ((View) eight.getTag()).isShown());
		assertEquals("0", p.score());
		assertFalse(gsc().getActionBarItem(10).isEnable());
		// Item 11 replays in order: first the pair (26 left, score "23"), then the draw; after the
		// last one it is disabled.
		p.menu(11);
		p.waitIdle();
		assertEquals(26, p.inPyramid());
		assertEquals("23", p.score());
		p.menu(11);
		p.waitIdle();
		assertEquals(23, p.smart(3).getCardsSize());
		assertFalse(gsc().getActionBarItem(11).isEnable());
	}

	@Test
	public void noMovesPromptKeepsTheGameOnNoAndDealsANewOneOnYes() {
		PyramidPlay p = start();
		// Seed 29 is a deal where the plain strategy of step() gets stuck.
		p.fixedDeal(29);
		List<Integer> deal = p.rowIds();
		// step() must keep finding something to do until the prompt appears; a false return fails
		// the test.
		while (p.dialog("302") == null) {
			assertTrue(p.step());
		}
		assertTrue(p.texts("302").contains(p.activity.getString(R.string.pyramid_game_dialog_has_moves)));
		// Checks the prompt is right: no free king, no free pair, and no stock card that pairs
		// with a free card.
		for (Card c : p.free()) {
			assertTrue(c.getWeight() != 13 && !p.pairsWithFree(c));
		}
		for (Card c : p.smart(3).getCards()) {
			assertFalse(p.pairsWithFree(c));
		}
		int left = p.inPyramid();
		// Declining keeps the same table and the game still counts as in progress.
		p.press("302", BUTTON_NEGATIVE);
		assertNull(p.dialog("302"));
		assertEquals(left, p.inPyramid());
		assertTrue(gm().isGameInProgress());

		// Restart, once confirmed, deals the same shuffle again, as fixedDeal relies on.
		p.menu(2);
		p.press("confirmRestart", BUTTON_POSITIVE);
		p.waitIdle();
		assertEquals(deal, p.rowIds());
		while (p.dialog("302") == null) {
			assertTrue(p.step());
		}
		// Accepting deals a fresh game: a full pyramid, a full stock and different row ids.
		p.press("302", BUTTON_POSITIVE);
		p.waitIdle();
		assertEquals(28, p.inPyramid());
		assertEquals(24, p.smart(3).getCardsSize());
		assertNotEquals(deal, p.rowIds());
	}

	@Test
	public void gameOverDialogShowsTheResultAndDealsANewGame() {
		PyramidPlay p = start();
		// Seed 135 is a deal the strategy clears completely, which raises game-over dialog "3".
		p.fixedDeal(135);
		List<Integer> deal = p.rowIds();
		while (p.dialog("3") == null) {
			assertTrue(p.step());
		}
		assertEquals(0, p.inPyramid());
		List<String> shown = p.texts("3");
		// The dialog lists each value right after its label; "Games won" is 1 because the
		// statistics were reset in @Before.
		assertEquals(p.score(), shown.get(shown.indexOf("Score") + 1));
		assertEquals("1", shown.get(shown.indexOf("Games won") + 1));
		p.press("3", BUTTON_POSITIVE);
		// The new deal comes from the game thread, so the test waits for an idle game with 28
		// cards.
		AppRun.until("the new deal", () -> PyramidPlay.idleGame() && p.inPyramid() == 28);
		assertNull(p.dialog("3"));
		assertNotEquals(deal, p.rowIds());
		assertEquals("0", p.score());
	}

	@Test
	public void newGameAndRestartAskFirstWhileAGameIsOn() {
		PyramidPlay p = start();
		p.fixedDeal(1);
		List<Integer> first = p.rowIds();
		p.tap(p.freeCard(5));
		p.tap(p.freeCard(8));
		// With a move made, New game asks first; declining leaves the table at 26 cards.
		p.menu(1);
		assertTrue(p.texts("dialogConfirmNewgame").contains(p.activity.getString(R.string.dialog_confirm_newgame)));
		p.press("dialogConfirmNewgame", BUTTON_NEGATIVE);
		assertEquals(26, p.inPyramid());
		p.menu(1);
		p.press("dialogConfirmNewgame", BUTTON_POSITIVE);
		p.waitIdle();
		List<Integer> second = p.rowIds();
		assertNotEquals(first, second);
		assertEquals(28, p.inPyramid());
		// Steps until a card reaches home, so a game is on before Restart is tried.
		while (p.smart(2).getCardsSize() == 0) {
			p.step();
		}
		p.menu(2);
		p.press("confirmRestart", BUTTON_POSITIVE);
		p.waitIdle();
		// Restart redeals the second shuffle from scratch: same rows, full stock, score "0".
		assertEquals(second, p.rowIds());
		assertEquals(28, p.inPyramid());
		assertEquals(24, p.smart(3).getCardsSize());
		assertEquals("0", p.score());
	}

	private static String stat(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void statisticsCountTheFinishedGameUnderItsScoringAndReset() {
		PyramidPlay p = start();
		p.fixedDeal(135);
		while (p.dialog("3") == null) {
			assertTrue(p.step());
		}
		String score = p.score();
		// Declining the game-over dialog closes the game screen.
		p.press("3", BUTTON_NEGATIVE);
		assertTrue(p.activity.isFinishing());

		// A new start reads the statistics that the finished game stored.
		PyramidPlay again = start();
		again.menu(4);
		Dialog d = again.dialog("5").getDialog();
		Spinner scoring = (Spinner) d.findViewById(R.id.score_select);
		// Position 1 of the scoring spinner is the untimed scoring the finished game counted
		// under.
		assertEquals(1, scoring.getSelectedItemPosition());
		assertEquals("1", stat(d, R.id.solit_stats_total_game));
		assertEquals("1", stat(d, R.id.solit_stats_winning));
		assertEquals(score, stat(d, R.id.record));
		// The other scoring has no games, which shows statistics are kept per scoring.
		scoring.setSelection(0);
		AppRun.idle();
		assertEquals("0", stat(d, R.id.solit_stats_total_game));
		scoring.setSelection(1);
		AppRun.idle();
		// Reset asks first in dialog "4"; after it is confirmed, dialog "5" is looked up again and
		// shows 0 games and "-" as the record.
		d.findViewById(R.id.reset_button).performClick();
		AppRun.idle();
		again.press("4", BUTTON_POSITIVE);
		d = again.dialog("5").getDialog();
		assertEquals("0", stat(d, R.id.solit_stats_total_game));
		assertEquals("-", stat(d, R.id.record));
	}

	@Test
	public void settingsScreensOpenAndNewScoringAndTimingTakeEffect() {
		ActivityController<? extends Activity> game = AppRun.start(6);
		PyramidPlay p = new PyramidPlay(game.get());
		assertEquals("0", p.score());
		ActivityController<PyramidPreferenceWithHeaders> sc = p.openSettings(game);
		List<String> headers = AppRun.texts(sc.get().getListView());
		assertTrue(headers.containsAll(Arrays.asList("Game rules", "Appearance", "Other")));
		assertTrue(AppRun.texts(PyramidPlay.header(sc.get(), 1).getView()).size() > 0);
		PreferenceFragment rules = PyramidPlay.header(sc.get(), 0);
		// The timed option asks for confirmation in a dialog before it changes.
		PyramidPlay.option(rules, R.string.config_key_solitaire_timed);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		PyramidPlay.option(rules, R.string.config_key_pyramid_scoring);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The first choice in the scoring list is "No score".
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		AppRun.idle();
		assertTrue(AppRun.texts(rules.getView()).contains("No score"));
		sc.pause().stop().destroy();
		// back from the settings the window has the focus again, as on a device
		game.restart().start().resume().windowFocusChanged(true);
		p.waitIdle();
		// With no scoring, the score container is hidden, so score() returns null before and after
		// a move.
		assertNull(p.score());
		p.step();
		assertNull(p.score());
		// Timing is now on, so the clock text must leave "0".
		AppRun.until("the clock", () -> !"0".equals(((TextView) p.activity.findViewById(R.id.time_text)).getText().toString()));
	}

	@Test
	public void aWaveAtTheProximitySensorDealsWhenTheOptionIsOn() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor is added before the app starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		ActivityController<? extends Activity> game = AppRun.start(6);
		PyramidPlay p = new PyramidPlay(game.get());
		// While the option is off, the app registers no sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		ActivityController<PyramidPreferenceWithHeaders> sc = p.openSettings(game);
		PreferenceFragment other = PyramidPlay.header(sc.get(), 2);
		assertTrue(other.findPreference(p.activity.getString(R.string.config_key_jedi)).isEnabled());
		PyramidPlay.option(other, R.string.config_key_jedi);
		sc.pause().stop().destroy();
		game.restart().start().resume();
		p.waitIdle();
		SensorEvent near = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY))
				.setValues(new float[] {0f}).build();
		// The event is sent again each round until it takes, because a wave during the sensor's
		// quiet time is ignored; the wave that takes draws one card.
		AppRun.until("a wave past the sensor's quiet time", () -> {
			shadowOf(sensors).sendSensorEventToListeners(near);
			p.waitIdle();
			return p.smart(4).getCardsSize() > 0;
		});
		assertEquals(23, p.smart(3).getCardsSize());
		assertEquals(1, p.smart(4).getCardsSize());
	}

	private static String table(PyramidPlay p) {
		// A snapshot of rows, free cards, home, waste and score, for comparing a restored table
		// with the one left.
		return p.rowIds() + " " + p.free() + " " + p.smart(2).getCards() + " " + p.smart(4).getCards() + " " + p.score();
	}

	private static void leave(ActivityController<? extends Activity> game) {
		game.pause().saveInstanceState(new Bundle()).stop();
		// Waits until the game thread has ended after saving, before the activity is destroyed.
		AppRun.until("the game saved", () -> !gm().getGameThread().isAlive());
		game.destroy();
	}

	@Test
	public void aGameInProgressComesBackOnTheNextStart() throws Exception {
		ActivityController<? extends Activity> game = AppRun.start(6);
		PyramidPlay p = new PyramidPlay(game.get());
		p.fixedDeal(29);
		for (int i = 0; i < 6; i++) {
			p.step();
		}
		String table = table(p);
		leave(game);
		// Started without a screen id, the app must bring back the same table.
		game = AppRun.start();
		PyramidPlay again = new PyramidPlay(game.get());
		assertEquals(table, table(again));
		leave(game);

		// After the statics are dropped, the table can only come back from what was saved.
		PyramidPlay.newProcess();
		again = new PyramidPlay(AppRun.start().get());
		assertEquals(table, table(again));
		for (Card c : again.free()) {
			assertTrue(((View) c.getTag()).isShown());
		}
		// A take-back still changes the table, so the move history came back along with it.
		again.menu(10);
		again.waitIdle();
		assertNotEquals(table, table(again));
	}
}
