package ru.belnotra.atlas.android.spider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.spider.SpiderGameManager;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

/** Spider test helpers: the running game, its piles, cards laid out for a case, taps, drags and menu items. */
final class Spider {
	static final int DECK = 19;
	static final String RANKS = "A23456789TJQK";

	private Spider() {
	}

	/** As a new process: the app's singletons are built anew on this test's application. */
	static void newProcess() throws Exception {
		AppRun.newProcess();
	}

	static GameScreenController gsc() {
		return App.i().getAppInitializer().getController().getGameScreenController(4);
	}

	static SpiderGameManager gm() {
		return (SpiderGameManager) gsc().getGameManager();
	}

	static Smart pile(int id) {
		return gm().getSmartsMap().get(id);
	}

	/** The level (0, 1, 2) saved as the settings screen saves it. */
	static void setLevel(int level) {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences(c.getPackageName() + "_preferences_sdider", Context.MODE_PRIVATE).edit()
				.putString(c.getString(R.string.config_key_difficulty_level), String.valueOf(level)).commit();
	}

	/** The game thread waits with nothing queued, the screen is unlocked and every pile shows its cards. */
	static boolean ready() {
		SpiderGameManager m = gm();
		Thread t = m == null ? null : m.getGameThread();
		if (t == null || t.getState() != Thread.State.WAITING || !m.stackFaze.isEmpty() || !m.stackActions.isEmpty()
				|| gsc().isLockScreen())
			return false;
		for (StackTraceElement e : t.getStackTrace())
			if (e.getMethodName().equals("pause"))
				return false;
		for (int id = 1; id <= DECK; id++) {
			CardLayout l = gsc().cardLayouts.get(id);
			if (l == null || l.getChildCount() - 1 != pile(id).getCardsSize())
				return false;
		}
		return true;
	}

	static void settle(String what) {
		AppRun.until(what, Spider::ready);
	}

	static int rank(Card c) {
		return c.getType() == 14 ? 1 : c.getType();
	}

	static String name(Card c) {
		return "" + RANKS.charAt(rank(c) - 1) + c.getSuit() + (c.isAttr(2) ? "" : "-");
	}

	static String names(Smart s) {
		StringBuilder sb = new StringBuilder();
		for (Card c : s.getCards())
			sb.append(sb.length() > 0 ? " " : "").append(name(c));
		return sb.toString();
	}

	/**
	 * Lays the pack out anew: columns 1.. get the given cards bottom first ("K1 Q1- ..": rank, suit, '-' face down);
	 * the other cards go to the stock, or in full suits to the homes when toHomes; then the table is redrawn.
	 */
	static void arrange(boolean toHomes, String... columns) {
		List<Card> pool = new ArrayList<Card>();
		for (int id = 1; id <= DECK; id++) {
			pool.addAll(pile(id).getCards());
			pile(id).removeAllCards();
		}
		for (int i = 0; i < columns.length; i++)
			for (String t : columns[i].split(" "))
				if (!t.isEmpty())
					pile(i + 1).addCard(take(pool, t));
		if (toHomes) {
			for (int home = 11; !pool.isEmpty(); home++)
				for (int r = 1; r <= 13; r++)
					pile(home).addCard(take(pool, "" + RANKS.charAt(r - 1) + pool.get(0).getSuit()));
		}
		for (Card c : pool) {
			c.setAttr(2, false);
			pile(DECK).addCard(c);
		}
		gm().pushFazeToStack(106);
		gm().notifyGameThread();
		settle("the laid out table");
	}

	private static Card take(List<Card> pool, String t) {
		for (Card c : pool)
			if (RANKS.charAt(rank(c) - 1) == t.charAt(0) && c.getSuit() == t.charAt(1) - '0') {
				pool.remove(c);
				c.setAttr(2, !t.endsWith("-"));
				return c;
			}
		throw new AssertionError("no card " + t + " left");
	}

	static Card top(int id) {
		return pile(id).getLastCard();
	}

	static void tap(Card c) {
		((View) c.getTag()).performClick();
	}

	/** Drags the card's view (and the cards on it) by touch until it lies over the target card's view. */
	static void drag(Card card, Card onto) {
		View v = (View) card.getTag(), target = (View) onto.getTag();
		int[] a = new int[2], b = new int[2];
		v.getLocationOnScreen(a);
		target.getLocationOnScreen(b);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5 + b[0] - a[0], 5 + b[1] - a[1] + 8, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5 + b[0] - a[0], 5 + b[1] - a[1] + 8, 0));
		AppRun.idle();
	}

	/** Taps the menu, drawer or action-bar item with this id, as MenuItemClickListener gets it. */
	static void menu(Activity a, int id) {
		View v = find(a.getWindow().getDecorView(), id);
		if (v == null)
			throw new AssertionError("no menu item " + id);
		v.performClick();
		AppRun.idle();
	}

	private static View find(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem && ((MenuViewsItem) v.getTag()).menuItem != null
				&& ((MenuViewsItem) v.getTag()).menuItem.getItemId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), id);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Builds and shows the activity that the intent names. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		AppRun.idle();
		return c;
	}

	static String score(Activity a) {
		return ((TextView) a.findViewById(R.id.score_text)).getText() + "/" + ((TextView) a.findViewById(R.id.countMove_text)).getText();
	}
}
