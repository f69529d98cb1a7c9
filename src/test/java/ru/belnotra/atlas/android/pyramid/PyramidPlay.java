package ru.belnotra.atlas.android.pyramid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivityController;
import ru.belnotra.atlas.android.activities.pyramid.PyramidPreferenceWithHeaders;
import ru.belnotra.atlas.android.game.pyramid.PyramidGameManager;
import ru.belnotra.atlas.android.game.pyramid.PyramidSmart;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;

/** Test helper: plays Pyramid on its screen as a user does (taps, drags, menu items) and reads the table. */
final class PyramidPlay {
	final Activity activity;
	final View root;

	PyramidPlay(Activity activity) {
		this.activity = activity;
		this.root = activity.getWindow().getDecorView();
		AppRun.until("the deal", () -> idleGame() && gm().getRowSmarts().get(6).getCardsSize() == 7);
	}

	/** Statics outlive a test in the sandbox: drop them as a new process would, stopping the old game thread. */
	static void newProcess() throws Exception {
		AppRun.newProcess();
	}

	/** Sets the "Timed game" option as its settings screen stores it; untimed play keeps scores off the wall clock. */
	static void timed(boolean on) {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences(c.getPackageName() + "_preferences_pyramid", Context.MODE_PRIVATE).edit()
				.putBoolean(c.getString(R.string.config_key_solitaire_timed), on).commit();
	}

	static PyramidActivityController gsc() {
		return (PyramidActivityController) App.i().getAppInitializer().getController().getGameScreenController(6);
	}

	static PyramidGameManager gm() {
		return (PyramidGameManager) gsc().getGameManager();
	}

	static boolean idleGame() {
		return gsc() != null && gm().getStackFaze().isEmpty() && !gsc().isLockScreen();
	}

	void waitIdle() {
		AppRun.until("the game thread", () -> idleGame() || dialog("3") != null);
		frame();
	}

	/** Lets a layout pass run. */
	void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	Smart smart(int name) {
		for (Smart s : gm().getSmartsMap().values()) {
			if (s.getName() == name) {
				return s;
			}
		}
		return null;
	}

	/** Uncovered cards of the pyramid. */
	List<Card> free() {
		List<Card> out = new ArrayList<Card>();
		List<PyramidSmart> rows = gm().getRowSmarts();
		for (int r = 0; r < rows.size(); r++) {
			for (int i = 0; i < rows.get(r).getCardsSize(); i++) {
				Card c = rows.get(r).getCardAt(i);
				if (!c.isAttr(512) && (r == 6 || rows.get(r + 1).getCardAt(i).isAttr(512)
						&& rows.get(r + 1).getCardAt(i + 1).isAttr(512))) {
					out.add(c);
				}
			}
		}
		return out;
	}

	/** Cards left in the pyramid. */
	int inPyramid() {
		int n = 0;
		for (PyramidSmart s : gm().getRowSmarts()) {
			for (Card c : s.getCards()) {
				n += c.isAttr(512) ? 0 : 1;
			}
		}
		return n;
	}

	void tap(Card card) {
		((View) card.getTag()).performClick();
		waitIdle();
	}

	/** Drags the card's view onto the target view by touch events. */
	void drag(Card card, View target) {
		View v = (View) card.getTag();
		int[] from = new int[2];
		int[] to = new int[2];
		v.getLocationOnScreen(from);
		target.getLocationOnScreen(to);
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frame();
		float dx = to[0] - from[0], dy = to[1] - from[1];
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		frame();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		frame();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		frame();
		waitIdle();
	}

	/** Taps the action-bar or drawer item with the id, opening the drawer first when the item is in it. */
	void menu(int id) {
		View v = menuView(root, id);
		if (v == null) {
			menuView(root, 12).performClick();
			frame();
			frame();
			v = menuView(root, id);
		}
		if (v == null) {
			throw new AssertionError("no menu view " + id);
		}
		v.performClick();
		AppRun.idle();
	}

	static View menuView(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem && ((MenuViewsItem) v.getTag()).menuItem.getItemId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = menuView(g.getChildAt(i), id);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Fixes the shuffle and deals it again by the drawer's Restart, so the test knows the table. */
	void fixedDeal(long seed) {
		try {
			Field f = GameManager.class.getDeclaredField("mRandomSeeds");
			f.setAccessible(true);
			f.set(gm(), new long[] {seed, seed + 1, seed + 2});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		menu(2);
		waitIdle();
	}

	/** A touch without moving: the card goes where one tap sends it. */
	void touchTap(Card card) {
		View v = (View) card.getTag();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		frame();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		frame();
		waitIdle();
	}

	/** Taps the stock: its cards take no tap, so the slot under them gets it. */
	void draw() {
		((ViewGroup) activity.findViewById(R.id.deck_back)).getChildAt(0).performClick();
		waitIdle();
	}

	Card wasteTop() {
		PyramidSmart s = (PyramidSmart) smart(4);
		return s.getCardsSize() == 0 ? null : s.getLastCard();
	}

	DialogFragment dialog(String tag) {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	/** One move of a plain strategy: a King, a free pair, the waste with a free card, else a draw. Returns false when it can do nothing. */
	boolean step() {
		List<Card> free = free();
		Card top = wasteTop();
		for (Card x : free) {
			if (x.getWeight() == 13) {
				touchTap(x);
				return true;
			}
		}
		if (top != null && top.getWeight() == 13) {
			touchTap(top);
			return true;
		}
		for (Card x : free) {
			for (Card y : free) {
				if (x.getWeight() + y.getWeight() == 13) {
					tap(x);
					tap(y);
					return true;
				}
			}
		}
		for (Card x : free) {
			if (top != null && x.getWeight() + top.getWeight() == 13) {
				drag(top, (View) x.getTag());
				return true;
			}
		}
		int before = smart(3).getCardsSize() * 100 + smart(4).getCardsSize();
		draw();
		return before != smart(3).getCardsSize() * 100 + smart(4).getCardsSize();
	}

	/** Draws until the waste's top card meets the condition (at most one pass); returns that card. */
	Card drawUntil(Predicate<Card> wanted) {
		for (int i = 0; i < 24; i++) {
			if (wasteTop() != null && wanted.test(wasteTop())) {
				return wasteTop();
			}
			draw();
		}
		throw new AssertionError("no such card in the stock");
	}

	Card freeCard(int weight) {
		for (Card c : free()) {
			if (c.getWeight() == weight) {
				return c;
			}
		}
		return null;
	}

	boolean pairsWithFree(Card c) {
		return freeCard(13 - c.getWeight()) != null;
	}

	/** The ids of the pyramid's cards, row by row. */
	List<Integer> rowIds() {
		List<Integer> out = new ArrayList<Integer>();
		for (PyramidSmart s : gm().getRowSmarts()) {
			for (Card c : s.getCards()) {
				out.add(c.getId());
			}
		}
		return out;
	}

	String score() {
		View cont = activity.findViewById(R.id.solit_game_score_cont);
		return cont.isShown() ? ((TextView) activity.findViewById(R.id.score_text)).getText().toString() : null;
	}

	/** The stock slot's image level: 1 shows it crossed out. */
	int stockLevel() {
		return ((ImageView) ((ViewGroup) activity.findViewById(R.id.deck_back)).getChildAt(0)).getDrawable().getLevel();
	}

	List<String> texts(String dialogTag) {
		return AppRun.texts(dialog(dialogTag).getDialog().getWindow().getDecorView());
	}

	void press(String dialogTag, int which) {
		((AlertDialog) dialog(dialogTag).getDialog()).getButton(which).performClick();
		AppRun.idle();
	}

	/** Opens the settings from the drawer as the game leaves the screen; returns the settings activity. */
	ActivityController<PyramidPreferenceWithHeaders> openSettings(ActivityController<? extends Activity> game) {
		menu(3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		game.pause().stop();
		return Robolectric.buildActivity(PyramidPreferenceWithHeaders.class, intent).setup();
	}

	static PreferenceFragment header(PreferenceActivity settings, int position) {
		ListView headers = settings.getListView();
		headers.performItemClick(headers.getChildAt(position), position, position);
		AppRun.idle();
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** Taps the option's row in the screen's list. */
	static void option(PreferenceFragment screen, int keyId) {
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		Object pref = screen.findPreference(screen.getString(keyId));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(list.getChildAt(i), i, i);
				AppRun.idle();
				return;
			}
		}
		throw new AssertionError("no option " + screen.getString(keyId));
	}

}
