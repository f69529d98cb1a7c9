package ru.belnotra.atlas.android.game.durak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/** Durak seen as the user sees it: the table, the player's turn, taps, drags and the app's buttons. */
final class DurakTable {
	static final int ME = 1;
	static final int MENU_NEW_GAME = 1, MENU_SETTINGS = 3, MENU_STATS = 4, MENU_UNDO = 10, MENU_ACTION = 2000;

	private DurakTable() {
	}

	static GameScreenController gsc() {
		return App.i().getAppInitializer().getController().getGameScreenController(3);
	}

	static DurakGameManager manager() {
		return (DurakGameManager) gsc().getGameManager();
	}

	static DurakStatus status() {
		return manager().getReferee().getStatus();
	}

	static PlayerSmart player(int id) {
		return (PlayerSmart) manager().getSmartsMap().get(id);
	}

	static DurakSmart home(int id) {
		return (DurakSmart) manager().getSmartsMap().get(id);
	}

	static SharedPreferences prefs() {
		Context c = App.i();
		return c.getSharedPreferences(c.getPackageName() + "_preferences_durak", 0);
	}

	/** Runs the main looper (its clock too, so animations end) until the condition holds. */
	static void until(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out waiting for " + what + "\n" + dump());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(2);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		AppRun.idle();
	}

	/** The game thread waits for nothing but the user (no phase queued, no card in flight). */
	static boolean settled() {
		GameManager.GameThread thread = manager().getGameThread();
		if (!manager().stackFaze.isEmpty() || thread == null || thread.getState() != Thread.State.WAITING)
			return false;
		for (StackTraceElement e : thread.getStackTrace())
			if (e.getMethodName().equals("pause"))
				return false;
		return true;
	}

	static boolean myTurn() {
		return settled() && manager().hasOnUiMove() && !gsc().isLockScreen() && status().playerIdMove == ME;
	}

	static boolean iDefend() {
		return status().playerIdDefense == ME;
	}

	static List<Card> attackCards() {
		return (List<Card>) home(manager().getAttackHomeSmartId()).getCards();
	}

	static List<Card> defenseCards() {
		return (List<Card>) home(manager().getDefenseHomeSmartId()).getCards();
	}

	static String dump() {
		DurakStatus s = status();
		StringBuilder b = new StringBuilder("move=" + s.playerIdMove + " defense=" + s.playerIdDefense + " trump=" + s.suitTrump + "\n");
		for (Smart smart : manager().getSmartsMap().values()) {
			b.append(smart.getId()).append(smart instanceof PlayerSmart ? " code " + ((PlayerSmart) smart).getResponseCode() : "").append(':');
			for (Card c : smart.getCards())
				b.append(' ').append(name(c));
			b.append('\n');
		}
		return b.toString();
	}

	static String name(Card c) {
		return c.getType() + "/" + c.getSuit();
	}

	static Card card(int type, int suit) {
		for (Card c : manager().getPackOfCards().getCards())
			if (c.getType() == type && c.getSuit() == suit)
				return c;
		throw new AssertionError("no card " + type + "/" + suit);
	}

	/** Lays the cards out as a test needs them: each card is taken from where it lies into the smart. */
	static void put(int smartId, Card... cards) {
		Smart to = manager().getSmartsMap().get(smartId);
		for (Card c : cards) {
			manager().getSmartsMap().get(c.getWhose()).removeCard(c);
			to.addCard(c);
		}
	}

	/** Gathers every card into the deck and sets who attacks and who defends, with fresh answers. */
	static void rig(int attacker, int defender) {
		DurakGameManager m = manager();
		for (Smart smart : m.getSmartsMap().values())
			if (smart != m.getDeckSmart())
				put(m.getDeckSmart().getId(), smart.getCards().toArray(new Card[0]));
		DurakStatus s = status();
		s.playerIdMove = s.playerIdBeginRound = s.playerIdBeginDrawing = attacker;
		s.playerIdDefense = defender;
		s.numRound = 1;
		s.canTranslated = false;
		for (int id = 1; id <= m.getPlayersSize(); id++)
			player(id).clearResponce();
	}

	/** Shows the rigged table as the activity does when it comes back to the front. */
	static void refresh() {
		manager().onStart();
		until("the table shown again", DurakTable::myTurn);
	}

	/** True when the referee lets the card go to the home (as a drag over the home asks it). */
	static boolean accepts(int homeId, Card card) {
		Card target = home(homeId).getBlankCard();
		List<Card> cards = manager().getCardsAvailableForMove(card, target);
		return cards != null && cards.contains(card);
	}

	static View menuView(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem && v.isShown()) {
			MenuViewsItem item = (MenuViewsItem) v.getTag();
			if (item.menuItem != null && item.menuItem.getItemId() == id)
				return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = menuView(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	static boolean menuEnabled(View root, int id) {
		View v = menuView(root, id);
		return v != null && ((MenuViewsItem) v.getTag()).menuItem.isEnable();
	}

	static void press(View root, int id) {
		menuView(root, id).performClick();
		AppRun.idle();
	}

	/** Selects the card in the hand, then taps the home. */
	static void tap(Card card, int homeId) {
		((View) card.getTag()).performClick();
		AppRun.idle();
		gsc().cardLayouts.get(homeId).blankView.performClick();
		AppRun.idle();
	}

	/** Drags the card's view over the home and lets it go there. */
	static void drag(Card card, int homeId) {
		View v = (View) card.getTag();
		View target = gsc().cardLayouts.get(homeId).blankView;
		int[] a = new int[2], b = new int[2];
		v.getLocationOnScreen(a);
		target.getLocationOnScreen(b);
		float dx = b[0] - a[0] + (target.getWidth() - v.getWidth()) / 2f;
		float dy = b[1] - a[1] + (target.getHeight() - v.getHeight()) / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			float f = Math.min(i, 2) / 2f;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 5 + dx * f, 5 + dy * f, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static DialogFragment dialog(Activity a, String tag) {
		Fragment f = a.getFragmentManager().findFragmentByTag(tag);
		if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
			return (DialogFragment) f;
		return null;
	}

	static List<String> texts(DialogFragment f) {
		return AppRun.texts(f.getDialog().getWindow().getDecorView());
	}

	static void answer(DialogFragment f, int which) {
		((AlertDialog) f.getDialog()).getButton(which).performClick();
		AppRun.idle();
	}

	/** The legal card a simple player would play now, or null to take or end the attack. */
	static Card choice() {
		DurakStatus s = status();
		List<Card> attack = attackCards(), defense = defenseCards();
		for (Card c : player(ME).getCards()) {
			if (iDefend()) {
				Card a = attack.get(defense.size());
				if (c.getSuit() == a.getSuit() ? c.getWeight() > a.getWeight() : c.getSuit() == s.suitTrump)
					return c;
			} else {
				boolean onTable = attack.isEmpty();
				for (Card t : attack)
					onTable |= t.getType() == c.getType();
				for (Card t : defense)
					onTable |= t.getType() == c.getType();
				if (onTable)
					return c;
			}
		}
		return null;
	}

	/** One move of the simple player: the card it chooses by tap, else the action button (take / end the attack). */
	static void playStep(View root) {
		Card c = choice();
		if (c != null)
			tap(c, iDefend() ? manager().getDefenseHomeSmartId() : manager().getAttackHomeSmartId());
		else
			press(root, MENU_ACTION);
	}

	/** Starts new games from the menu, confirming, until the deal, at the player's turn, suits the test. */
	static void newGameUntil(Activity game, Callable<Boolean> wanted) throws Exception {
		for (int i = 0; i < 60; i++) {
			until("my turn", DurakTable::myTurn);
			if (wanted.call())
				return;
			final Referee old = manager().getReferee();
			gsc().appMenuSelected(MENU_NEW_GAME, null);
			AppRun.idle();
			answer(dialog(game, "confirmNewgameDialog"), DialogInterface.BUTTON_POSITIVE);
			until("the new deal", () -> manager().getReferee() != old);
		}
		fail("no such deal in 60 games");
	}
}
