/*
 * Drives Thousand from the user's side under Robolectric, through a ThousandTable that opens the
 * activity, presets the deal and presses dialogs, menus and cards. Most tests grow from one fixed
 * deal: dealt retries new games until the user is not the dealer, bidAndTakeTheWidow wins the
 * contract, and give passes two widow cards. declared chains these to reach the final bid dialog,
 * and gameWon adds a conceded deal and a winning second one. Each press or play is followed by
 * waitTurn before the next step reads a dialog or the hand. The settings tests open preference
 * activities beside the game, change a value, return with back and check the next game or the bar.
 */
package ru.belnotra.atlas.android.game.thousand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivityController;
import ru.belnotra.atlas.android.activities.thousand.ThousandAgreementFragment;
import ru.belnotra.atlas.android.activities.thousand.ThousandPreferenceOther;
import ru.belnotra.atlas.android.activities.thousand.ThousandPreferenceWithHeaders;
import ru.belnotra.atlas.android.preference.SettingsNotFullScreenActivity;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

/** Each job of Thousand run from the app's start as the user does it. */
@RunWith(RobolectricTestRunner.class)
public class ThousandJobsTest {

	// Robolectric's spinner tells the avatar gallery's listener of every setSelection; Android only of a change.
	@Before
	public void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinner() {
		// Cleared after each test, so the property does not outlive this class in the test JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The user: hearts marriage, aces and tens, a lone club; the widow holds the diamonds marriage. Cards: type * 10 + suit. */
	static final int[] SOUTH = {144, 104, 134, 124, 143, 103, 92};
	/**
	 * Hands for the two computers in the same type * 10 + suit code. With SOUTH and WIDOW they
	 * make all 24 cards (types 9 to 14 in suits 1 to 4), 7 + 7 + 7 + 3, with none repeated.
	 */
	static final int[] WEST = {91, 111, 121, 101, 93, 112, 132};
	static final int[] EAST = {131, 141, 113, 94, 142, 102, 122};
	/**
	 * 133 and 123 are the diamonds marriage; 114 is the card give later sends to the west.
	 */
	static final int[] WIDOW = {133, 123, 114};

	/** Starts the app, then a new game with the deal above in which the user bids after the dealer. */
	static ThousandTable dealt() {
		// The same preset comes before each new game, so the cards stay fixed and the loop waits
		// only for a dealer other than player 1, the user.
		ThousandTable t = new ThousandTable();
		do {
			t.preset(SOUTH, WEST, EAST, WIDOW);
			t.newGame();
			t.waitTurn();
		} while (t.status().playerIdDealing == 1);
		return t;
	}

	/** Bids the least each time until the contract is the user's, then takes the widow. */
	static void bidAndTakeTheWidow(ThousandTable t) {
		// While the dialog still has a bid field, OK accepts the least bid it offers; the contract
		// dialog that follows has none, and its OK takes the widow.
		while (t.dialog().findViewById(R.id.tenderText) != null) {
			t.press("OK");
			t.waitTurn();
		}
		assertEquals("[You, The contract is yours., OK]", AppRun.texts(t.dialog()).toString());
		t.press("OK");
		t.waitTurn();
	}

	/** Gives the first card to the west, the second to the east. */
	static void give(ThousandTable t, int toWest, int toEast) {
		// Both plays must be accepted; the east card goes only after waitTurn has let the west
		// card settle.
		assertTrue(t.play(toWest, R.id.moveWestCont));
		t.waitTurn();
		assertTrue(t.play(toEast, R.id.moveEastCont));
		t.waitTurn();
	}

	/** The user's contract: 105, J hearts given to the west and Q hearts to the east, the final bid dialog open. */
	static ThousandTable declared() {
		// The diamonds marriage (133, 123) and the lone club 92 stay in the hand for the tests
		// that lead with them.
		ThousandTable t = dealt();
		bidAndTakeTheWidow(t);
		give(t, 114, 124);
		return t;
	}

	@Test
	public void dealsToThreeAndTakesTheBids() {
		ThousandTable t = dealt();
		// The seven cards of SOUTH in the order the hand shows them. The widow's three cards lie
		// spread over the three move containers.
		assertEquals("c10s3 c14s3 c9s2 c12s4 c13s4 c10s4 c14s4", t.names(t.hand()));
		assertEquals(7, t.shown(R.id.view_card_players_west).size());
		assertEquals(7, t.shown(R.id.view_card_players_east).size());
		assertEquals("the widow", 3, t.shown(R.id.moveWestCont).size() + t.shown(R.id.moveEastCont).size()
				+ t.shown(R.id.moveSouthCont).size());
		// Bar columns count from 0, so player id n sits in column n minus 1; the dealer's bar
		// carries the forced 100.
		int dealerColumn = t.status().playerIdDealing - 1;
		assertTrue("the dealer's forced bid", t.bar(dealerColumn).contains("100"));

		assertEquals("[Your bid:, 105, OK, Pass]", AppRun.texts(t.dialog()).toString());
		EditText bid = t.dialog().findViewById(R.id.tenderText);
		ImageButton minus = t.dialog().findViewById(R.id.minusButton);
		ImageButton plus = t.dialog().findViewById(R.id.plusButton);
		assertFalse("no bid under the last one", minus.isEnabled());
		// A long press on plus jumps to the most the hand can bid: 120 plus 100 for the hearts
		// marriage (134, 124), making 220, after which plus is disabled. One press on minus steps
		// down 5 to 215.
		plus.performLongClick();
		assertEquals("120 and the hearts marriage", "220", bid.getText().toString());
		assertFalse("no bid above what the hand holds", plus.isEnabled());
		minus.performClick();
		assertEquals("215", bid.getText().toString());
		t.press("OK");
		t.waitTurn();

		assertEquals("[You, The contract is yours., OK]", AppRun.texts(t.dialog()).toString());
		assertTrue(t.bar(0).contains("215"));
		assertTrue("the computers pass", t.bar(1).contains("Pass") && t.bar(2).contains("Pass"));
	}

	@Test
	public void givesTwoCardsOfTheWidowAndRaisesTheContract() {
		ThousandTable t = dealt();
		bidAndTakeTheWidow(t);
		// Ten cards now: the widow's 133, 123 and 114 have joined the seven.
		assertEquals("c12s3 c13s3 c10s3 c14s3 c9s2 c11s4 c12s4 c13s4 c10s4 c14s4", t.names(t.hand()));
		// The distribution menu offers to concede the deal; answering No keeps it.
		t.menu(ThousandActivityController.MENU_DISTRIBUTION_ID);
		t.waitTurn();
		assertEquals("[You, Concede the deal?, Yes, No]", AppRun.texts(t.dialog()).toString());
		t.press("No");
		t.waitTurn();
		assertTrue(t.play(114, R.id.moveWestCont));
		t.waitTurn();
		// Each opponent gets one card. A second one for the west is refused with a toast, the 9 of
		// clubs stays in hand and the west container still shows only 114.
		assertFalse("a second card for the west", t.play(92, R.id.moveWestCont));
		assertEquals("This card cannot be played", ShadowToast.getTextOfLatestToast());
		assertTrue(t.names(t.hand()).contains("c9s2"));
		assertEquals("c11s4", t.names(t.shown(R.id.moveWestCont)));
		assertTrue(t.play(124, R.id.moveEastCont));
		t.waitTurn();

		assertEquals("[Set your final bid:, 105, OK, Concede, Cancel]", AppRun.texts(t.dialog()).toString());
		// A cleared field counts as the last bid.
		((EditText) t.dialog().findViewById(R.id.tenderText)).setText("");
		// Plus therefore counts from 105 and gives 110, which becomes valueTender; after the two
		// gifts each player holds 8 cards.
		t.dialog().findViewById(R.id.plusButton).performClick();
		t.press("OK");
		t.waitTurn();
		assertTrue(t.bar(0).contains("110"));
		assertEquals(110, t.status().valueTender);
		assertEquals(8, t.hand().size());
		assertEquals(8, t.shown(R.id.view_card_players_west).size());
		assertEquals(8, t.shown(R.id.view_card_players_east).size());
	}

	@Test
	public void playsTricksWithMarriagesAndTheRulesOfFollowing() {
		ThousandTable t = declared();
		t.press("OK");
		t.waitTurn();
		// Leading the queen of diamonds with the king in hand declares the diamonds marriage.
		// Diamonds become trump (suit 3), and the bar shows 85: 80 for the marriage plus 5 from
		// that trick.
		assertTrue(t.play(123, R.id.moveSouthCont));
		t.waitTurn();
		assertEquals("diamonds are trump", 3, t.status().suitTrump);
		assertTrue("the marriage and the trick", t.bar(0).contains("85"));
		assertTrue(t.log().contains("You. declares a marriage: 80."));
		// The user then leads the lone 9 of clubs. Which suit the user must play next depends on
		// the computers' answers, so the test works it out at run time.
		assertTrue(t.play(92, R.id.moveSouthCont));
		t.waitTurn();

		Card led = t.pm.getPackOfCards().getCard(0, 0, 2, t.status().playerIdBeginDrawing);
		boolean follows = false;
		for (CardView c : t.hand())
			follows |= ((Card) c.getTag()).getSuit() == led.getSuit();
		// Holding the led suit, the user must follow, so another suit is refused (diamonds, or
		// hearts if diamonds were led). Without it the user must trump, so a heart is refused and
		// a diamond accepted. Example: hearts led and hearts in hand gives wrongSuit 3 and
		// rightSuit 4.
		int wrongSuit = follows ? (led.getSuit() == 3 ? 4 : 3) : 4;
		int rightSuit = follows ? led.getSuit() : 3;
		CardView wrong = first(t, wrongSuit);
		assertFalse(follows ? "must follow suit" : "must trump", t.play(wrong, R.id.moveSouthCont));
		assertEquals("This card cannot be played", ShadowToast.getTextOfLatestToast());
		assertTrue(t.hand().contains(wrong));
		assertTrue(t.play(first(t, rightSuit), R.id.moveSouthCont));
	}

	/**
	 * The first card of the suit in the hand's display order; when none matches, the
	 * AssertionError lists the hand.
	 */
	static CardView first(ThousandTable t, int suit) {
		for (CardView c : t.hand())
			if (((Card) c.getTag()).getSuit() == suit)
				return c;
		throw new AssertionError("no card of suit " + suit + " in " + t.names(t.hand()));
	}

	@Test
	public void showsTheLastTrickAndTheRoundOnTheScoresheet() {
		ThousandTable t = declared();
		t.press("OK");
		t.waitTurn();
		assertTrue(t.play(123, R.id.moveSouthCont));
		t.waitTurn();
		// The Last trick item is clicked through the popup's own listener, as a tap would.
		t.menu(ThousandActivityController.MENU_ACTION_LIST_ID);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem last = popup.getMenu().findItem(R.id.last_trick);
		assertEquals("Last trick", last.getTitle().toString());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(last);
		AlertDialog d = t.alert("LastTrickDialog");
		assertEquals("You <", shadowOf(d).getTitle().toString());
		StringBuilder trick = new StringBuilder();
		for (CardView c : AppRun.cards(d.getWindow().getDecorView()))
			trick.append(t.name(c)).append(' ');
		// The marriage trick: the user's queen, west's 9 (93) and east's jack (113) of diamonds.
		assertEquals("c12s3 c9s3 c11s3", trick.toString().trim());
		d.dismiss();

		// playRound plays the deal out and returns the texts of its closing dialog; the user made
		// the 105 contract.
		assertEquals("[You made the contract, OK]", t.playRound().toString());
		t.gsc.getPager().setCurrentItem(ThousandActivity_ITEM_SCORE);
		AppRun.idle();
		List<String> sheet = AppRun.texts(t.gsc.getMainView(2));
		assertEquals("[You, Anna, Boris]", sheet.subList(0, 3).toString());
		// Entry 12 of the sheet holds the contract in brackets and the score, 105 for 105; the
		// page has 15 texts in all.
		assertEquals("(105) 105", sheet.get(12));
		assertEquals(15, sheet.size());
		// OK on the closing dialog leads into the next deal: round 1, seven cards again.
		t.press("OK");
		t.waitTurn();
		assertEquals(1, t.status().numRound);
		assertEquals(7, t.hand().size());
	}

	/**
	 * Index of the score page in the pager, the same index getMainView reads the sheet from.
	 */
	static final int ThousandActivity_ITEM_SCORE = 2;

	@Test
	public void writesTheMovesOnTheGameLogPage() {
		ThousandTable t = dealt();
		// OK places the user's 105 after the dealer's forced 100, so both bids are in the log.
		t.press("OK");
		t.waitTurn();
		t.gsc.getPager().setCurrentItem(0);
		AppRun.idle();
		assertTrue(t.gsc.getMainView(0).findViewById(R.id.listMessages).isShown());
		String log = t.log();
		// The dealer is looked up by id, since the retries in dealt can leave either computer
		// dealing.
		String dealer = t.gsc.getPlayerNameById(t.status().playerIdDealing);
		assertTrue(log, log.contains("Game started.\nStandard rules."));
		assertTrue(log, log.contains("New deal."));
		assertTrue(log, log.contains("Bidding for the widow:\n" + dealer + ". bids 100."));
		assertTrue(log, log.contains("You. bids 105."));
		assertTrue(log, log.contains(". passes."));
	}

	/** Concedes the first deal; with 880 and the barrel after it, bids 145 with both marriages in the second and wins the game. */
	static ThousandTable gameWon() {
		ThousandTable t = declared();
		// Presetting before the concession makes the next deal the same cards.
		t.preset(SOUTH, WEST, EAST, WIDOW);
		t.press("Concede");
		t.waitTurn();
		// Written straight into the scoresheet between deals, so the second deal starts from 880
		// and the barrel.
		t.pm.mScoresheet.setValue(0, 1, Scoresheet.SCORE, 880);
		t.pm.mScoresheet.setBool(0, 1, Scoresheet.BARREL, Scoresheet.MASK_ALIVE, true);
		bidAndTakeTheWidow(t);
		// Giving away 114 and the lone club 92 keeps both marriages, hearts (134, 124) and
		// diamonds (133, 123); plus from 140 then bids 145.
		give(t, 114, 92);
		((EditText) t.dialog().findViewById(R.id.tenderText)).setText("140");
		t.dialog().findViewById(R.id.plusButton).performClick();
		t.press("OK");
		assertEquals("[You made the contract, OK]", t.playRound().toString());
		t.press("OK");
		t.until("the game-over dialog", () -> t.gameOverShown());
		return t;
	}

	@Test
	public void endsTheGameAtAThousand() {
		ThousandTable t = gameWon();
		// The sheet shows the 145 contract with the total at 1000.
		assertTrue(AppRun.texts(t.gsc.getMainView(2)).contains("(145) 1000"));
		AlertDialog d = t.alert("dialogExit");
		assertEquals("[You won!, You, Won, 1900, Total:, 1900, Anna, Lost, -950, Total:, -950, Boris, Lost, -950, Total:, -950, Exit, Continue]",
				AppRun.texts(d.getWindow().getDecorView()).toString());
		// The positive answer on the exit dialog leads to a new game: round 0, an empty scoresheet
		// and seven new cards.
		ThousandTable.answer(d, DialogInterface.BUTTON_POSITIVE);
		t.waitTurn();
		assertEquals(0, t.status().numRound);
		assertEquals(0, t.pm.getScoresheet().size());
		assertTrue(t.pm.isGameInProgress());
		assertEquals(7, t.hand().size());

		// Menu 1 asks for a new game; declining the confirmation leaves the current hand of seven.
		t.menu(1);
		ThousandTable.answer(t.alert("confirmNewgameDialog"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("no new game without the confirmation", 7, t.hand().size());
	}

	@Test
	public void countsTheFinishedGameInTheStatistics() {
		ThousandTable t = gameWon();
		// The negative answer finishes the activity. A new ThousandTable then finds the won game
		// in the statistics: 1900 for the user and -950 for each computer.
		ThousandTable.answer(t.alert("dialogExit"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(t.activity.isFinishing());

		ThousandTable again = new ThousandTable();
		again.menu(4);
		AlertDialog d = again.alert("5");
		assertEquals("[Statistics, 1., You, 1900, 2., Boris, -950, 3., Anna, -950, Reset]",
				AppRun.texts(d.getWindow().getDecorView()).toString());
		// Reset asks for confirmation in dialog "4": No keeps 1900, while Yes brings all three
		// players to 0.
		d.getWindow().getDecorView().findViewById(R.id.reset_button).performClick();
		ThousandTable.answer(again.alert("4"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppRun.texts(again.alert("5").getWindow().getDecorView()).contains("1900"));
		d.getWindow().getDecorView().findViewById(R.id.reset_button).performClick();
		ThousandTable.answer(again.alert("4"), DialogInterface.BUTTON_POSITIVE);
		List<String> reset = AppRun.texts(again.alert("5").getWindow().getDecorView());
		assertFalse(reset.contains("1900"));
		assertEquals(3, java.util.Collections.frequency(reset, "0"));
	}

	@Test
	public void appliesTheHouseRulesInTheNextGame() {
		ThousandTable t = new ThousandTable();
		t.waitTurn();
		// settings opens the house-rules screen beside the game; lucky is the key the lucky number
		// is stored under, the preference key plus _int.
		ActivityController<Activity> s = t.settings(ThousandAgreementFragment.class);
		PreferenceFragment f = (PreferenceFragment) s.get().getFragmentManager().getFragments().get(0);
		assertTrue(AppRun.texts(s.get().getWindow().getDecorView()).contains("Standard rules"));
		String lucky = t.activity.getString(R.string.config_key_thousand_fines2) + "_int";
		// The confirmation is answered No, then Yes, so both answers run. The number dialog shows
		// 555 each time before 100 is typed, and the agreement holds 100 after the loop.
		for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			ThousandTable.tap(f, R.string.config_key_thousand_fines2);
			AlertDialog number = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("[Lucky number, Landing on this score resets it to 0, 555, Cancel, OK]",
					AppRun.texts(number.getWindow().getDecorView()).toString());
			((EditText) number.findViewById(R.id.edittext)).setText("100");
			ThousandTable.answer(number, DialogInterface.BUTTON_POSITIVE);
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).contains("The new rule applies from the next game. Start a new game now?"));
			ThousandTable.answer(confirm, answer);
		}
		assertEquals(100, t.pm.getAgreement().getInt(lucky));
		ThousandTable.tap(f, R.string.config_key_thousand_distribution2);
		// The first item of the conceding-price list, Free, stores distribution 0.
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(list.getWindow().getDecorView()).contains("Free"));
		shadowOf(list).clickOnItem(0);
		AppRun.idle();
		assertEquals(0, t.pm.getAgreementManager().getDistribution2());

		t.preset(SOUTH, WEST, EAST, WIDOW);
		// The referee from before back is handed to dealtAfter, so the deal it waits for comes
		// from a new one.
		Referee old = t.pm.getReferee();
		t.back(s);
		t.dealtAfter(old);
		t.waitTurn();
		bidAndTakeTheWidow(t);
		give(t, 114, 124);
		t.press("Concede");
		t.waitTurn();
		// At the Free price the concession sets the ROSP flag and costs the user 0.
		assertTrue("conceded", t.pm.getScoresheet().getBool(0, 1, Scoresheet.ROSP, Scoresheet.MASK_ALIVE));
		assertEquals("for free", 0, t.pm.getScoresheet().getValue(0, 1, Scoresheet.SCORE));
		String log = t.log();
		assertTrue(log, log.contains("House rules:\nPrice of conceding a contract (Free)\nLanding on this score resets it to 0 (on 100)"));
		assertTrue(log, log.contains("You. concedes the deal."));
	}

	@Test
	public void editsAPlayersProfileByADoubleTapOnTheBar() {
		ThousandTable t = new ThousandTable();
		t.waitTurn();
		// The bar tagged tablePlayer_1 is column 1, player 2. A first tap only shows a hint, and a
		// second starts the profile editor.
		View bar = t.root.findViewWithTag("tablePlayer_1");
		bar.performClick();
		AppRun.idle();
		assertEquals("Tap again to edit the player", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(t.activity).peekNextStartedActivity());
		bar.performClick();
		AppRun.idle();
		Intent intent = shadowOf(t.activity).getNextStartedActivity();
		// The game activity is paused while the settings activity, built from the captured intent,
		// is in front; back returns to the game.
		t.controller.pause();
		ActivityController<? extends Activity> s = Robolectric.buildActivity(SettingsNotFullScreenActivity.class, intent).setup();
		AppRun.idle();
		PreferenceFragment f = (PreferenceFragment) s.get().getFragmentManager().getFragments().get(0);
		assertTrue(AppRun.texts(s.get().getWindow().getDecorView()).contains("Anna"));
		ThousandTable.tap(f, R.string.config_key_profile_name);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText("Vera");
		ThousandTable.answer(d, DialogInterface.BUTTON_POSITIVE);
		t.back(s);
		t.until("the new name on the bar", () -> t.bar(1).contains("Vera"));
		assertEquals("Vera", t.gsc.getPlayerNameById(2));
	}

	@Test
	public void takesAChangedSettingIntoTheGame() {
		ThousandTable t = new ThousandTable();
		t.waitTurn();
		// Menu 3 starts the settings headers. That activity is built from the started intent,
		// checked for its four headers and torn down before the game is resumed.
		t.menu(3);
		Intent intent = shadowOf(t.activity).getNextStartedActivity();
		ActivityController<? extends Activity> headers = Robolectric.buildActivity(ThousandPreferenceWithHeaders.class, intent).setup();
		List<String> titles = AppRun.texts(headers.get().getWindow().getDecorView());
		assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Game rules", "House rules", "Appearance", "Other")));
		headers.pause().stop().destroy();
		t.controller.resume();

		ActivityController<Activity> s = t.settings(ThousandPreferenceOther.class);
		PreferenceFragment f = (PreferenceFragment) s.get().getFragmentManager().getFragments().get(0);
		// Tapping this preference in Other makes a finished trick stay on the table, with a tap
		// hint, until the user taps.
		ThousandTable.tap(f, R.string.config_key_dialog_trick_finish);
		t.back(s);
		t.preset(SOUTH, WEST, EAST, WIDOW);
		t.newGame();
		t.waitTurn();
		bidAndTakeTheWidow(t);
		give(t, 114, 124);
		t.press("OK");
		t.waitTurn();
		assertTrue(t.play(123, R.id.moveSouthCont));
		t.waitTurn();
		assertTrue("the tap hint after the trick", t.tapShown());
		// West's 9, east's jack and the user's queen of diamonds stay shown; one tap clears them
		// and gives the user the move.
		assertEquals("the trick waits on the table", "c9s3c11s3c12s3",
				t.names(t.shown(R.id.moveWestCont)) + t.names(t.shown(R.id.moveEastCont)) + t.names(t.shown(R.id.moveSouthCont)));
		t.tap();
		t.waitTurn();
		assertFalse(t.tapShown());
		assertEquals(0, t.shown(R.id.moveWestCont).size() + t.shown(R.id.moveEastCont).size());
		assertTrue(t.pm.hasOnUiMove());
	}

	@Test
	public void bringsBackTheGameInProgressOnTheNextStart() {
		ThousandTable t = declared();
		t.press("OK");
		t.waitTurn();
		assertTrue(t.play(123, R.id.moveSouthCont));
		t.waitTurn();
		String hand = t.names(t.hand());
		List<String> bar = t.bar(0);
		final Thread game = t.pm.getGameThread();
		// Pausing, saving and destroying the activity is followed by a wait until the game thread
		// has ended, before a new table opens.
		t.controller.pause().saveInstanceState(new Bundle()).stop().destroy();
		t.until("the game saved", () -> !game.isAlive());

		ThousandTable again = new ThousandTable();
		again.waitTurn();
		// The new table must bring back the same hand, the bar, diamonds as trump, the 105
		// contract and the user's move, and must accept a diamond.
		assertEquals(hand, again.names(again.hand()));
		assertEquals(bar, again.bar(0));
		assertEquals(3, again.status().suitTrump);
		assertEquals(105, again.status().valueTender);
		assertTrue(again.pm.hasOnUiMove());
		assertTrue(again.play(first(again, 3), R.id.moveSouthCont));
	}
}
