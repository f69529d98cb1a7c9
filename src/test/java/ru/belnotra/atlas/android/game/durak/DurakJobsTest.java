/*
 * Plays each Durak job from the app's start. Before each test a fresh process is made, and start()
 * opens the game and keeps its controller, activity and window root in fields. Moves are made
 * through DurakTable helpers such as tap, drag, playStep and press, while the model is read
 * through manager(), player() and status(). Some tests set a fixed position with rig, put and
 * refresh before acting. Others deal new games or play on, dismissing round and game-over dialogs,
 * until the wanted situation comes up, within a fixed number of steps. Preferences written through
 * prefs() before start() shape the game it opens.
 */
package ru.belnotra.atlas.android.game.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.game.durak.DurakTable.*;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.durak.DurakPreferenceWithHeaders;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.game.Card;

/** Each job of Durak, run from the app's start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class DurakJobsTest {
	/**
	 * Set by start(). root is later pointed at the statistics dialog's window in one test.
	 */
	private ActivityController<? extends Activity> run;
	private Activity game;
	private View root;

	/**
	 * The property must be set before the process and its views exist, which is why it comes
	 * before AppRun.newProcess.
	 */
	@Before
	public void newApp() {
		// Robolectric tells a spinner's listener of every selection, Android only of a change: the avatar gallery would recurse.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppRun.newProcess();
	}

	/**
	 * Clearing the property keeps the setting from reaching other tests run in the same JVM.
	 */
	@After
	public void spinnerAsBefore() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Any prefs() edit meant to shape the game has to happen before this call.
	 */
	private void start() {
		run = AppRun.start(3);
		game = run.get();
		root = game.getWindow().getDecorView();
	}

	/**
	 * The round dialog is a view inside the game layout rather than a dialog fragment, so tests
	 * check isShown on it.
	 */
	private View roundDialog() {
		return root.findViewById(R.id.gameDialogCont);
	}

	/**
	 * The text of the toast shown whenever the game refuses a card.
	 */
	private String wrongMoveToast() {
		return game.getString(R.string.thousand_game_tost_wrong_move);
	}

	/**
	 * Entry name of the image the card's view draws, or null while the view has none. A face-up
	 * card shows its own getImageName, and a hidden one shows a name containing "cardback".
	 */
	private String shown(Card c) {
		CardView v = (CardView) c.getTag();
		return v.imgResId == 0 ? null : game.getResources().getResourceEntryName(v.imgResId);
	}

	/**
	 * With three players, 3*6 = 18 cards are in hands or on the table and 18 stay in the deck,
	 * whose count is also on screen. The deck's first card is the trump, shown face up.
	 */
	@Test
	public void dealsToTheSetNumberOfPlayersWithTheTrumpUnderTheDeckAndTheBars() {
		prefs().edit().putString("config_key_player_size", "3").commit();
		start();
		until("my turn", DurakTable::myTurn);
		DurakGameManager m = manager();
		int inPlay = attackCards().size() + defenseCards().size();
		for (int id = 1; id <= 3; id++)
			inPlay += player(id).getCardsSize();
		assertEquals(3, m.getPlayersSize());
		assertEquals(18, inPlay);
		assertEquals(18, m.getDeckSmart().getCardsSize());
		assertTrue(AppRun.texts(root).contains("18"));

		Card trump = m.getDeckSmart().getFirstCard();
		assertEquals(status().suitTrump, trump.getSuit());
		assertEquals("the trump lies face up", trump.getImageName(), shown(trump));
		assertTrue(root.findViewById(R.id.trampSuit).isShown());
		for (Card c : player(ME).getCards())
			assertEquals(c.getImageName(), shown(c));
		for (Card c : player(2).getCards())
			assertTrue(shown(c).contains("cardback"));

		// Bars tablePlayer_0 to _3 are shown only for the three seats in play. Each computer bar
		// has a name and an avatar, while bar 0 reads just "You".
		for (int column = 0; column < 4; column++) {
			View bar = root.findViewWithTag("tablePlayer_" + column);
			assertEquals(column < 3, bar.isShown());
			if (column > 0 && column < 3) {
				assertFalse(AppRun.texts(bar).get(0).isEmpty());
				assertTrue("a computer's avatar", bar.findViewById(R.id.photoPlayer).isShown());
			}
		}
		assertEquals(Arrays.asList("You"), AppRun.texts(root.findViewWithTag("tablePlayer_0")));
	}

	@Test
	public void attacksByDragAndByTapAndKeepsACardTheRefereeRefuses() throws Exception {
		start();
		final Card[] pair = new Card[2];
		final Card[] other = new Card[1];
		// Deals new games until it is my attack on an empty table and my hand holds two cards of
		// one rank plus a card of another rank. The pair[0] == null test keeps the first pair
		// found.
		newGameUntil(game, () -> {
			if (iDefend() || !attackCards().isEmpty())
				return false;
			pair[0] = pair[1] = other[0] = null;
			for (Card a : player(ME).getCards())
				for (Card b : player(ME).getCards())
					if (a != b && a.getType() == b.getType() && pair[0] == null) {
						pair[0] = a;
						pair[1] = b;
					}
			for (Card c : player(ME).getCards())
				if (pair[0] != null && c.getType() != pair[0].getType())
					other[0] = c;
			return other[0] != null;
		});
		int attack = manager().getAttackHomeSmartId();
		drag(pair[0], attack);
		until("my turn to add", DurakTable::myTurn);
		assertEquals(Arrays.asList(pair[0]), attackCards());

		// The card of another rank is refused with the toast and stays in the hand. The pair's
		// second card is then accepted as a second attack card.
		tap(other[0], attack);
		assertEquals(wrongMoveToast(), ShadowToast.getTextOfLatestToast());
		assertTrue("the refused card stays in the hand", player(ME).getCards().contains(other[0]));
		assertEquals(1, attackCards().size());

		tap(pair[1], attack);
		until("the second card on the table", () -> attackCards().size() == 2);
		assertEquals(Arrays.asList(pair[0], pair[1]), attackCards());
	}

	@Test
	public void defendsTakesTheCardsAndEndsAnAttack() throws Exception {
		start();
		final Card[] wrong = new Card[1];
		newGameUntil(game, () -> {
			wrong[0] = null;
			if (!iDefend() || choice() == null)
				return false;
			Card a = attackCards().get(0);
			for (Card c : player(ME).getCards())
				if (c.getSuit() != a.getSuit() && c.getSuit() != status().suitTrump)
					wrong[0] = c;
			return wrong[0] != null;
		});
		int defense = manager().getDefenseHomeSmartId();
		tap(wrong[0], defense);
		assertEquals(wrongMoveToast(), ShadowToast.getTextOfLatestToast());
		assertTrue(defenseCards().isEmpty());
		Card beat = choice();
		tap(beat, defense);
		until("the card beaten", () -> defenseCards().contains(beat));

		// Plays up to 300 steps until both a take and an ended attack have happened, answering
		// round and game-over dialogs on the way.
		boolean took = false, ended = false;
		for (int step = 0; step < 300 && !(took && ended); step++) {
			until("my turn", () -> myTurn() || roundDialog().isShown() || dialog(game, "dialogExit") != null);
			if (roundDialog().isShown()) {
				roundDialog().findViewById(R.id.leftButton).performClick();
			} else if (dialog(game, "dialogExit") != null) {
				// A finished game is continued, and the loop waits for a fresh deal with my turn.
				answer(dialog(game, "dialogExit"), DialogInterface.BUTTON_POSITIVE);
				until("a new game", () -> attackCards().size() + defenseCards().size() < 2 && myTurn());
			} else if (iDefend() && choice() == null) {
				// While defending with no choice() card, the action button takes the table, and
				// every card on it must end up in my hand.
				final List<Card> table = new ArrayList<Card>(attackCards());
				table.addAll(defenseCards());
				press(root, MENU_ACTION);
				until("the next round", () -> settled() && !attackCards().containsAll(table));
				assertTrue("took " + table, player(ME).getCards().containsAll(table));
				took = true;
			} else if (!iDefend() && !attackCards().isEmpty() && attackCards().size() == defenseCards().size() && choice() != null && !ended) {
				// While attacking with every card beaten, the action button ends the round, and
				// the round dialog shows the finish text.
				press(root, MENU_ACTION);
				until("the round's end", () -> settled() && roundDialog().isShown());
				assertTrue(AppRun.texts(roundDialog()).contains(game.getString(R.string.durak_game_dialog_round_finish)));
				ended = true;
			} else {
				playStep(root);
			}
		}
		assertTrue("took the cards", took);
		assertTrue("ended an attack", ended);
	}

	@Test
	public void computersDefendAddAndTakeAndTheHandsAreRefilledInTurn() {
		prefs().edit().putString("config_key_player_size", "3").commit();
		start();
		until("my turn", DurakTable::myTurn);
		// Player 2 has led the six of spades at player 3; I may add.
		rig(2, 3);
		status().playerIdMove = ME;
		status().suitTrump = 4;
		put(ME, card(6, 2), card(9, 2), card(13, 3), card(12, 2), card(8, 1));
		put(2, card(6, 3), card(7, 3), card(8, 2), card(11, 2), card(12, 1));
		put(3, card(7, 1), card(8, 3), card(9, 3), card(11, 3), card(13, 1));
		put(manager().getAttackHomeSmartId(), card(6, 1));
		refresh();
		List<Card> deck = new ArrayList<Card>(manager().getDeckSmart().getCards());
		Card[] top = {deck.get(deck.size() - 1), deck.get(deck.size() - 2), deck.get(deck.size() - 3), deck.get(deck.size() - 4)};

		// After my six, the attacking computer adds its own six and the defender takes all three,
		// so the attack pile ends as 6 of suit 1, 6 of suit 2, 6 of suit 3.
		tap(card(6, 2), manager().getAttackHomeSmartId());
		until("the round's end", () -> settled() && roundDialog().isShown());
		assertTrue("the defender, unable to beat the club, takes", defenseCards().isEmpty());
		assertEquals("the attacker added its six", Arrays.asList(card(6, 1), card(6, 2), card(6, 3)), attackCards());
		assertTrue(AppRun.texts(roundDialog()).contains(game.getString(R.string.durak_game_dialog_round_finish_take)));

		roundDialog().findViewById(R.id.leftButton).performClick();
		until("my attack in the next round", DurakTable::myTurn);
		assertEquals("after a take the player after the taker leads", 2, status().playerIdDefense);
		assertEquals(new HashSet<Card>(Arrays.asList(card(7, 3), card(8, 2), card(11, 2), card(12, 1), top[0], top[1])), new HashSet<Card>(player(2).getCards()));
		assertEquals(new HashSet<Card>(Arrays.asList(card(9, 2), card(13, 3), card(12, 2), card(8, 1), top[2], top[3])), new HashSet<Card>(player(ME).getCards()));
		assertEquals("the taker draws none", 8, player(3).getCardsSize());
		assertTrue(player(3).getCards().containsAll(Arrays.asList(card(6, 1), card(6, 2), card(6, 3))));
	}

	@Test
	public void gameEndsWithTheDurakNamedCountedAndContinues() {
		start();
		// Plays until the game-over dialog appears or 400 steps pass. Each round dialog's third
		// text is the OK button.
		for (int step = 0; step < 400 && dialog(game, "dialogExit") == null; step++) {
			until("my turn", () -> myTurn() || roundDialog().isShown() || dialog(game, "dialogExit") != null);
			if (roundDialog().isShown()) {
				assertEquals(game.getString(R.string.dialog_ok), AppRun.texts(roundDialog()).get(2));
				roundDialog().findViewById(R.id.leftButton).performClick();
			} else if (dialog(game, "dialogExit") == null) {
				playStep(root);
			}
		}
		// With two players the durak is whoever still holds cards; 0 means both hands emptied.
		int durak = 0;
		for (int id = 1; id <= 2; id++)
			if (player(id).getCardsSize() > 0)
				durak = id;
		List<String> texts = texts(dialog(game, "dialogExit"));
		String title = durak == 0 ? game.getString(R.string.durak_game_dialog_game_over_title2)
				: game.getString(R.string.durak_game_dialog_game_over_title1) + gsc().getPlayerNameById(durak);
		assertEquals(title, texts.get(0));
		assertTrue(texts.toString(), texts.contains("Games: 1"));
		// In a draw player 1's winning count stays 0, otherwise the durak's reads 1.
		assertEquals(durak == 0 ? 0 : 1, manager().getRateManager().getRate(durak == 0 ? 1 : durak, null).winning);
		assertTrue(texts.contains(game.getString(R.string.dialog_exit)));

		answer(dialog(game, "dialogExit"), DialogInterface.BUTTON_POSITIVE);
		// The next game deals 36 - 2*6 = 24 cards into the deck and remembers the last durak.
		until("the next game", () -> myTurn() && manager().getDeckSmart().getCardsSize() == 24);
		assertEquals(durak, status().playerIdLastDurak);
	}

	@Test
	public void newGameComesAfterItsConfirmationAndUndoTakesAMoveBack() {
		start();
		// Plays until undo becomes enabled, answering round dialogs, for at most 100 steps.
		for (int step = 0; step < 100; step++) {
			until("my turn", () -> myTurn() || roundDialog().isShown());
			if (roundDialog().isShown())
				roundDialog().findViewById(R.id.leftButton).performClick();
			else if (menuEnabled(root, MENU_UNDO))
				break;
			else
				playStep(root);
		}
		List<Card> hand = new ArrayList<Card>(player(ME).getCards());
		List<Card> table = new ArrayList<Card>(attackCards());
		// Undo returns my last card to my hand: the hand grows, keeps every earlier card, and the
		// table keeps only cards it already had.
		press(root, MENU_UNDO);
		until("the move taken back", () -> myTurn() && player(ME).getCardsSize() > hand.size());
		assertTrue(player(ME).getCards().containsAll(hand));
		assertTrue(table.containsAll(attackCards()));

		Referee referee = manager().getReferee();
		gsc().appMenuSelected(MENU_NEW_GAME, null);
		AppRun.idle();
		assertEquals(game.getString(R.string.dialog_confirm_newgame), texts(dialog(game, "confirmNewgameDialog")).get(0));
		answer(dialog(game, "confirmNewgameDialog"), DialogInterface.BUTTON_NEGATIVE);
		// Refusing the new-game question keeps the same Referee object. Accepting replaces it and
		// deals a deck of 24.
		assertTrue(referee == manager().getReferee());
		gsc().appMenuSelected(MENU_NEW_GAME, null);
		AppRun.idle();
		answer(dialog(game, "confirmNewgameDialog"), DialogInterface.BUTTON_POSITIVE);
		until("the new deal", () -> manager().getReferee() != referee && myTurn());
		assertEquals(24, manager().getDeckSmart().getCardsSize());
	}

	@Test
	public void gameLogPageShowsTheStartOfTheGameAndBackReturns() {
		start();
		// The first game may start before the log page exists (its message is then lost): log a new one.
		until("my turn", DurakTable::myTurn);
		Referee referee = manager().getReferee();
		gsc().appMenuSelected(MENU_NEW_GAME, null);
		AppRun.idle();
		answer(dialog(game, "confirmNewgameDialog"), DialogInterface.BUTTON_POSITIVE);
		until("the new deal", () -> manager().getReferee() != referee && myTurn());
		ViewPager pager = (ViewPager) game.findViewById(R.id.pager);
		// Page 0 of the pager holds the game log. It names the offline start, the player count and
		// the card sorting.
		pager.setCurrentItem(0);
		AppRun.idle();
		String log = AppRun.texts(pager).toString();
		assertTrue(log, log.contains(game.getString(R.string.game_log_beginning_offline_game)));
		assertTrue(log, log.contains("(" + game.getString(R.string.settings_player_size_2) + ")"));
		assertTrue(log, log.contains("(" + game.getString(R.string.settings_sorted_cards_1) + ")"));

		// Back on the log page returns the pager to page 1 instead of finishing the activity.
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppRun.idle();
		assertEquals(1, pager.getCurrentItem());
		assertFalse(game.isFinishing());
	}

	@Test
	public void statisticsCountTheFinishedGameAndAreReset() {
		// The round-finish dialog is turned off before the game starts.
		prefs().edit().putBoolean("config_key_dialog_round_finish", false).commit();
		start();
		until("my turn", DurakTable::myTurn);
		rig(ME, 2);
		// Moving the whole deck to the trash leaves no draws. My 6 of suit 1 against the single 10
		// of suit 1 ends the game after my attack.
		put(manager().getTrashSmart().getId(), manager().getDeckSmart().getCards().toArray(new Card[0]));
		put(ME, card(6, 1), card(7, 2));
		put(2, card(10, 1));
		status().suitTrump = 4;
		refresh();
		tap(card(6, 1), manager().getAttackHomeSmartId());
		until("the game's end", () -> dialog(game, "dialogExit") != null);
		assertFalse("no round dialog with that option off", roundDialog().isShown());
		// The negative button of the game-over dialog is Exit and finishes the activity.
		answer(dialog(game, "dialogExit"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue("Exit leaves the game", game.isFinishing());
		run.pause().stop().destroy();

		// A second start in the same process, without newProcess, shows the finished game counted.
		start();
		gsc().appMenuSelected(MENU_STATS, null);
		AppRun.idle();
		// The row after "You" reads "Games: 1" and "Durak: 1". Its reset button asks in dialog
		// "4", and confirming shows "Games: 0".
		List<String> rows = texts(dialog(game, "5"));
		int you = rows.indexOf("You");
		assertEquals(Arrays.asList("You", "Games: 1", "Durak: 1"), rows.subList(you, you + 3));
		// Here dialog() yields a dialog fragment, so its window is reached through getDialog.
		root = dialog(game, "5").getDialog().getWindow().getDecorView();
		root.findViewById(R.id.reset_button).performClick();
		AppRun.idle();
		answer(dialog(game, "4"), DialogInterface.BUTTON_POSITIVE);
		rows = texts(dialog(game, "5"));
		assertFalse(rows.contains("Games: 1"));
		assertTrue(rows.contains("Games: 0"));
	}

	@Test
	public void profileEditedByADoubleTapOnTheBarShowsOnTheBar() throws Exception {
		start();
		until("my turn", DurakTable::myTurn);
		View bar = root.findViewWithTag("tablePlayer_1");
		// The first click on player 2's bar only shows the "click again" toast. The second starts
		// the profile activity, which is then built from that intent.
		bar.performClick();
		assertEquals(game.getString(R.string.dialog_click_again), ShadowToast.getTextOfLatestToast());
		bar.performClick();
		Intent intent = shadowOf(game).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> profile = Robolectric.buildActivity(type, intent).setup();
		PreferenceFragment screen = fragment(profile.get());
		EditTextPreference name = (EditTextPreference) screen.findPreference(game.getString(R.string.config_key_profile_name));
		assertEquals(gsc().getPlayerNameById(2), name.getText());
		// The change listener is called by hand, and the text is stored only if it accepts, as the
		// preference does on an edit.
		if (name.getOnPreferenceChangeListener().onPreferenceChange(name, "Masha"))
			name.setText("Masha");
		Gallery gallery = (Gallery) profile.get().findViewById(R.id.gallery);
		gallery.setSelection(3);
		// Gallery selection 3 is reported by hand, since setSelection alone is not relied on to
		// notify the listener.
		gallery.getOnItemSelectedListener().onItemSelected(gallery, null, 3, 3);
		profile.pause().stop().destroy();

		// Once the profile activity is destroyed, the bar takes the new name and the avatar tagged
		// with entry 3 of content_avatars_order.
		until("the bar renamed", () -> AppRun.texts(bar).contains("Masha"));
		String avatar = game.getResources().getStringArray(R.array.content_avatars_order)[3];
		assertEquals(avatar, bar.findViewById(R.id.photoPlayer).getTag());
		assertEquals("Masha", gsc().getPlayerNameById(2));
	}

	/**
	 * First PreferenceFragment of the activity after the looper has run, or null if there is none.
	 */
	private static PreferenceFragment fragment(Activity a) {
		AppRun.idle();
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment)
				return (PreferenceFragment) f;
		return null;
	}

	@Test
	public void settingsScreensOpenAndTheNumberOfPlayersRestartsTheGame() {
		start();
		until("my turn", DurakTable::myTurn);
		gsc().appMenuSelected(MENU_SETTINGS, null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		Activity headers = Robolectric.buildActivity(DurakPreferenceWithHeaders.class, intent).setup().get();
		ListView list = (ListView) headers.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		Map<String, PreferenceFragment> screens = new HashMap<String, PreferenceFragment>();
		Referee referee = manager().getReferee();
		for (int i = 0; i < 3; i++) {
			// Each header click shows one settings page. popBackStackImmediate then returns to the
			// header list before the next click.
			list.performItemClick(list.getChildAt(i), i, i);
			PreferenceFragment f = fragment(headers);
			screens.put(f.getClass().getSimpleName(), f);
			if (i == 0) {
				ListPreference players = (ListPreference) f.findPreference(game.getString(R.string.config_key_player_size));
				// The listener refuses to store "4" at once and asks in an alert instead.
				// Confirming it writes "4" to the preferences.
				assertFalse(players.getOnPreferenceChangeListener().onPreferenceChange(players, "4"));
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				AppRun.idle();
				assertEquals("4", prefs().getString("config_key_player_size", null));
			}
			headers.getFragmentManager().popBackStackImmediate();
			AppRun.idle();
		}
		assertEquals(new HashSet<String>(Arrays.asList("DurakGameOptionsFargment", "PreferenceAppearance", "DurakPreferenceOther")), screens.keySet());
		assertNotNull(screens.get("DurakPreferenceOther").findPreference(game.getString(R.string.config_key_dialog_round_finish)));
		// The stored four-player setting restarts the game with a new referee, four players and
		// bar 3 shown.
		until("the game restarted for four", () -> manager().getReferee() != referee && manager().getPlayersSize() == 4
				&& root.findViewWithTag("tablePlayer_3").isShown());
	}

	@Test
	public void gameInProgressComesBackOnTheNextStart() {
		start();
		until("my turn", DurakTable::myTurn);
		playStep(root);
		until("my turn", () -> myTurn() || roundDialog().isShown());
		// dump() snapshots the table after one step. It is compared as text with the restored
		// table.
		String table = dump();
		Thread thread = manager().getGameThread();
		run.pause().saveInstanceState(new Bundle()).stop().destroy();
		// Waiting for the game thread, read before the activity goes, lets the save end before the
		// process is replaced.
		until("the game saved", () -> !thread.isAlive());

		AppRun.newProcess();
		start();
		until("the game back", () -> settled() && (myTurn() || roundDialog().isShown()));
		assertEquals(table, dump());
		for (Card c : player(ME).getCards())
			assertEquals(c.getImageName(), shown(c));
		// The resumed game shows my cards face up and opens no new-game confirmation.
		assertNull(dialog(game, "confirmNewgameDialog"));
	}
}
