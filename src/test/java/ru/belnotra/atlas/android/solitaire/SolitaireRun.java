package ru.belnotra.atlas.android.solitaire;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivityController;
import ru.belnotra.atlas.android.game.solitaire.Referee;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/** Runs Solitaire from the app's start and acts on its screen as a user does. */
class SolitaireRun {
	static final int DECK = 12, WASTE = 13;

	ActivityController<? extends Activity> run;
	Activity game;
	SolitaireActivityController gsc;
	SolitaireGameManager gm;

	static SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences(c.getPackageName() + "_preferences_solitaire", Context.MODE_PRIVATE);
	}

	static void pref(int keyId, Object value) {
		Context c = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor e = prefs().edit();
		if (value instanceof Boolean)
			e.putBoolean(c.getString(keyId), (Boolean) value);
		else
			e.putString(c.getString(keyId), String.valueOf(value));
		e.commit();
	}

	/**
	 * The controller and the configuration are process-wide singletons, so they outlive a test and
	 * keep its context: drop them (ending Solitaire's game thread) and build them again, as a new
	 * process does.
	 */
	static void newProcess() {
		AppRun.newProcess();
	}

	/** Starts the app with Solitaire chosen and waits for the deal. */
	SolitaireRun start() {
		run = AppRun.start(2);
		game = run.get();
		gsc = (SolitaireActivityController) App.i().getAppInitializer().getController().getGameScreenController(2);
		gm = (SolitaireGameManager) gsc.getGameManager();
		settle();
		return this;
	}

	/** Starts the app, then deals a known table through the menu's restart (seeds 19, 20, 21). */
	SolitaireRun startKnownDeal() {
		start();
		try {
			Field f = GameManager.class.getDeclaredField("mRandomSeeds");
			f.setAccessible(true);
			f.set(gm, new long[] {19, 20, 21});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		tapMenu(2);
		return this;
	}

	/** Runs the main looper (and its clock, for the card animations) until the game thread rests. */
	void settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3) {
			if (System.currentTimeMillis() > end)
				fail("the game did not settle");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			GameManager.GameThread t = gm.getGameThread();
			boolean rest = gm.stackFaze.isEmpty() && (t == null || !t.isAlive() || t.getState() == Thread.State.WAITING)
					&& shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
			quiet = rest ? quiet + 1 : 0;
		}
	}

	Referee referee() {
		try {
			Field f = SolitaireGameManager.class.getDeclaredField("mReferee");
			f.setAccessible(true);
			return (Referee) f.get(gm);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Smart smart(int id) {
		return gm.getSmartsMap().get(id);
	}

	List<Card> cards(int id) {
		return new ArrayList<Card>(smart(id).getCards());
	}

	Card card(int type, int suit) {
		for (Smart s : gm.getSmartsMap().values())
			for (Card c : s.getCards())
				if (c.getType() == type && c.getSuit() == suit)
					return c;
		throw new AssertionError("no card " + type + "/" + suit);
	}

	/** A pile as text: type/suit, u for face up, d for face down. */
	String pile(int id) {
		StringBuilder b = new StringBuilder();
		for (Card c : smart(id).getCards())
			b.append(c.getType()).append('/').append(c.getSuit()).append(c.isAttr(2) ? 'u' : 'd').append(' ');
		return b.toString().trim();
	}

	String table() {
		StringBuilder b = new StringBuilder();
		for (int id = 1; id <= 13; id++)
			b.append(id).append(':').append(pile(id)).append('|');
		return b.toString();
	}

	static View view(Card c) {
		return (View) c.getTag();
	}

	View byId(int id) {
		return game.findViewById(id);
	}

	String text(int id) {
		return ((TextView) byId(id)).getText().toString();
	}

	/** Taps the item of the action bar or the drawer that carries the menu id. */
	void tapMenu(int id) {
		View v = menuView(game.getWindow().getDecorView(), id);
		assertNotNull("no menu item " + id, v);
		v.performClick();
		settle();
	}

	boolean menuEnabled(int id) {
		return menuView(game.getWindow().getDecorView(), id).isEnabled();
	}

	private static View menuView(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem && ((MenuViewsItem) v.getTag()).menuItem.getItemId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = menuView(((ViewGroup) v).getChildAt(i), id);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Taps the stock (the blank under the deck's cards takes the tap). */
	void tapDeck() {
		((ViewGroup) byId(R.id.deck_back)).getChildAt(0).performClick();
		settle();
	}

	/** Drags the card's view onto the target view, as a finger does. */
	void drag(Card src, View target) {
		View v = view(src);
		int[] a = new int[2];
		int[] b = new int[2];
		v.getLocationOnScreen(a);
		target.getLocationOnScreen(b);
		float dx = b[0] - a[0] + 4;
		float dy = b[1] - a[1] + 4;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, 4, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, dx, dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, dx, dy, 0));
		settle();
	}

	/** A single tap on a card when cards can be dragged: down and up at one place. */
	void touch(Card src) {
		View v = view(src);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, 4, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 4, 4, 0));
		settle();
	}

	DialogFragment dialogFragment(String tag) {
		Fragment f = game.getFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
				&& ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
	}

	AlertDialog dialog(String tag) {
		DialogFragment f = dialogFragment(tag);
		assertNotNull("no dialog " + tag, f);
		return (AlertDialog) f.getDialog();
	}

	void answer(String tag, int which) {
		dialog(tag).getButton(which).performClick();
		settle();
	}

	static List<String> texts(AlertDialog d) {
		return AppRun.texts(d.getWindow().getDecorView());
	}

	/**
	 * Lays out a game near its end: each home holds Ace to Jack of its suit, four columns hold a King
	 * under a Queen of the other colour, all face up; the stock and the waste are empty.
	 */
	void nearTheEnd() {
		List<Card> all = takeAll();
		for (Card c : all)
			if (c.getType() == 14 || c.getType() <= 11)
				smart(7 + c.getSuit()).addCard(c);
		for (int id = 8; id <= 11; id++)
			sortHome(id);
		all.removeIf(c -> c.getType() == 14 || c.getType() <= 11);
		layColumns(all, new int[][][] {{{13, 1}, {12, 4}}, {{13, 4}, {12, 1}}, {{13, 2}, {12, 3}}, {{13, 3}, {12, 2}}});
		assertTrue(pile(1), pile(1).equals("13/1u 12/4u"));
	}

	/** Lays the columns out face up, a column as {type, suit} pairs; the other cards go to the stock face down. */
	void layOut(int[][][] columns) {
		List<Card> all = takeAll();
		layColumns(all, columns);
	}

	private List<Card> takeAll() {
		List<Card> all = new ArrayList<Card>();
		for (Smart s : gm.getSmartsMap().values()) {
			all.addAll(s.getCards());
			s.removeAllCards();
		}
		for (Card c : all)
			c.setAttr(2, true);
		return all;
	}

	private void layColumns(List<Card> rest, int[][][] columns) {
		for (int i = 0; i < columns.length; i++)
			for (int[] tc : columns[i]) {
				Card c = card(rest, tc[0], tc[1]);
				rest.remove(c);
				smart(i + 1).addCard(c);
			}
		for (Card c : rest) {
			c.setAttr(2, false);
			smart(DECK).addCard(c);
		}
		gm.pushFazeToStack(106);
		gm.notifyGameThread();
		settle();
	}

	private static Card card(List<Card> cards, int type, int suit) {
		for (Card c : cards)
			if (c.getType() == type && c.getSuit() == suit)
				return c;
		throw new AssertionError("no card " + type + "/" + suit);
	}

	private void sortHome(int id) {
		List<Card> home = cards(id);
		home.sort((x, y) -> (x.getType() == 14 ? 1 : x.getType()) - (y.getType() == 14 ? 1 : y.getType()));
		smart(id).removeAllCards();
		smart(id).addCards(home);
	}
}
