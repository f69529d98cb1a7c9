package ru.belnotra.atlas.android.freecell;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.game.freecell.FreeCellGameManager;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

/**
 * FreeCell seen as the user sees it. Smart ids: 1-8 columns, 9-12 home piles, 13-16 free cells.
 * A card is written type*10+suit: 141 is the ace of suit 1, 124 the queen of suit 4; suits 1-2 are
 * black, 3-4 red.
 */
final class FreeCellTable {
	private FreeCellTable() {
	}

	/** As a new process does: the app's singletons are built anew on this test's application. */
	static void newProcess() {
		AppRun.newProcess();
	}

	/** Starts the app on FreeCell in a new process and waits for the table to come to rest. */
	static ActivityController<? extends Activity> start() {
		newProcess();
		ActivityController<? extends Activity> ac = AppRun.start(5);
		final View root = ac.get().getWindow().getDecorView();
		AppRun.until("the deal", () -> AppRun.cards(root).size() >= 52);
		settle();
		return ac;
	}

	static GameScreenController gsc() {
		return App.i().getAppInitializer().getController().getGameScreenController(5);
	}

	static FreeCellGameManager gm() {
		return (FreeCellGameManager) gsc().getGameManager();
	}

	static void settle() {
		AppRun.until("the table at rest", () -> !gsc().isLockScreen() && gm().getStackFaze().isEmpty());
	}

	static Smart smart(int id) {
		return gm().getSmartsMap().get(id);
	}

	/** The cards of a smart, bottom first, as type*10+suit. */
	static List<Integer> cards(int smartId) {
		List<Integer> out = new ArrayList<Integer>();
		for (Card c : smart(smartId).getCards()) {
			out.add(c.getType() * 10 + c.getSuit());
		}
		return out;
	}

	static List<Integer> list(Integer... cards) {
		List<Integer> out = new ArrayList<Integer>();
		for (Integer c : cards) {
			out.add(c);
		}
		return out;
	}

	static Card card(int code) {
		for (Card c : gm().getPackOfCards().getCards()) {
			if (c.getType() == code / 10 && c.getSuit() == code % 10) {
				return c;
			}
		}
		throw new AssertionError("no card " + code);
	}

	/** The view of the top card of a smart (its blank place when empty). */
	static View top(int smartId) {
		return (View) smart(smartId).getLastCard().getTag();
	}

	static View view(int code) {
		return (View) card(code).getTag();
	}

	/** Home piles 9-12 holding ace..top of suits 1-4 (top 13: king, 0: empty). */
	static int[][] homes(int topSpades, int topClubs, int topDiamonds, int topHearts) {
		int[] tops = { topSpades, topClubs, topDiamonds, topHearts };
		int[][] out = new int[4][];
		for (int s = 0; s < 4; s++) {
			out[s] = new int[tops[s] + 1];
			out[s][0] = 9 + s;
			for (int t = 1; t <= tops[s]; t++) {
				out[s][t] = (t == 1 ? 14 : t) * 10 + s + 1;
			}
		}
		return out;
	}

	/** Lays the table out (each row: smart id, then its cards) and shows it as a resume does. */
	static void arrange(ActivityController<? extends Activity> ac, int[]... rows) {
		lay(rows);
		ac.pause().resume();
		settle();
	}

	/** Lays the cards out in the game's model only. */
	static void lay(int[]... rows) {
		for (Smart s : gm().getSmartsMap().values()) {
			s.removeAllCards();
		}
		for (int[] row : rows) {
			List<Card> cards = new ArrayList<Card>();
			for (int i = 1; i < row.length; i++) {
				cards.add(card(row[i]));
			}
			smart(row[0]).addCards(cards);
		}
	}

	static int[][] join(int[][] a, int[]... b) {
		int[][] out = new int[a.length + b.length][];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** Drags the view onto the target as a finger does, then lets the move play. */
	static void drag(View src, View target) {
		Rect a = new Rect();
		Rect b = new Rect();
		src.getGlobalVisibleRect(a);
		target.getGlobalVisibleRect(b);
		float x = src.getWidth() / 2f;
		float y = src.getHeight() / 2f;
		float dx = b.left - a.left;
		float dy = b.top - a.top;
		long t = SystemClock.uptimeMillis();
		src.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		src.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		src.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		src.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		AppRun.idle();
		settle();
	}

	/** A single tap with dragging on: the finger goes down and up in place. */
	static void tap(View v) {
		touch(v);
		settle();
	}

	/** The tap that ends the game: the table stays locked under the game-over dialog. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		AppRun.idle();
	}

	/** Taps the action-bar or drawer item with this id. */
	static void menu(Activity activity, int id) {
		View item = find(activity.getWindow().getDecorView(), id);
		assertNotNull("no menu item " + id, item);
		item.performClick();
		AppRun.idle();
	}

	static boolean enabled(int id) {
		return gsc().getActionBarItem(id).isEnable();
	}

	private static View find(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem) {
			MenuViewsItem m = (MenuViewsItem) v.getTag();
			if (m.menuItem != null && m.menuItem.getItemId() == id) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The alert dialog of the dialog fragment shown under the tag. */
	static AlertDialog dialog(Activity activity, String tag) {
		AppRun.until("the dialog " + tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static List<String> texts(AlertDialog d) {
		return AppRun.texts(d.getWindow().getDecorView());
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AppRun.idle();
	}
}
