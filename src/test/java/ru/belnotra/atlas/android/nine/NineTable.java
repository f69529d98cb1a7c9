package ru.belnotra.atlas.android.nine;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.nine.NineGameManager;
import ru.belnotra.atlas.android.game.nine.NineSmart;
import ru.belnotra.atlas.android.game.nine.Referee;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

/** What a Nine player sees and does on the table: the hand, the four rows, taps, drags and the drawer. */
final class NineTable {
	static final int[] ROWS = {R.id.view_card_center_0, R.id.view_card_center_1, R.id.view_card_center_2, R.id.view_card_center_3};

	private NineTable() {
	}

	/** As a new process: the app's singletons, which outlive a test, are built anew on this test's application. */
	static void newProcess() {
		AppRun.newProcess();
	}

	static GameScreenController gsc() {
		return App.i().getAppInitializer().getController().getGameScreenController(0);
	}

	static NineGameManager manager() {
		return (NineGameManager) gsc().getGameManager();
	}

	static NineSmart smart(int id) {
		return (NineSmart) manager().getSmartsMap().get(id);
	}

	static Referee referee() {
		try {
			Field f = NineGameManager.class.getDeclaredField("mReferee");
			f.setAccessible(true);
			return (Referee) f.get(manager());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a Nine option as its settings screen stores it. */
	static void option(int keyId, String value) {
		NineConfig config = (NineConfig) App.i().getAppInitializer().getController().getConfiguration().getGameConfig(0);
		config.getSharedPreferences().edit().putString(App.i().getString(keyId), value).commit();
	}

	/** Sets a position: the listed cards (id = type * 10 + suit) lie in the rows of their suits, the rest in the player's hand. */
	static void layOut(int... tableIds) {
		for (Card c : manager().getPackOfCards().getCards()) {
			c.setWhere(1);
			c.setWhose(1);
		}
		for (int id = 4; id <= 7; id++) {
			manager().getSmartsMap().get(id).removeAllCards();
		}
		for (int id : tableIds) {
			Card c = manager().getPackOfCards().getCard(id);
			Smart row = rowOf(c.getSuit());
			row.addCard(c);
			c.setWhose(row.getId());
		}
	}

	/** Gives the cards to the seat's hand (smart id 1 to 3). */
	static void give(int smartId, int... ids) {
		for (int id : ids) {
			manager().getPackOfCards().getCard(id).setWhose(smartId);
		}
	}

	static Smart rowOf(int suit) {
		for (Smart s : manager().getSmartsMap().values()) {
			if (s.getName() == Smart.SMART_NAME_HOME && s.getBlankCard().getSuit() == suit) {
				return s;
			}
		}
		throw new AssertionError("no row of suit " + suit);
	}

	/** The face cards shown in a card container (blank places left out). */
	static List<Card> cards(View root, int id) {
		List<Card> out = new ArrayList<Card>();
		for (CardView v : AppRun.cards(root.findViewById(id))) {
			Card c = (Card) v.getTag();
			if (c != null && !c.isAttr(Card.FLAG_BLANK) && c.getType() > 0) {
				out.add(c);
			}
		}
		return out;
	}

	static List<Card> hand(View root) {
		return cards(root, R.id.view_card_players_south);
	}

	static int tableSize(View root) {
		int n = 0;
		for (int id : ROWS) {
			n += cards(root, id).size();
		}
		return n;
	}

	/** The rule as a player knows it: a nine opens its row (the nine of diamonds opens the round), else one step from a row's end. */
	static boolean fits(View root, Card c) {
		boolean empty = tableSize(root) == 0;
		for (int id : ROWS) {
			List<Card> row = cards(root, id);
			if (row.isEmpty() || row.get(0).getSuit() != c.getSuit()) {
				continue;
			}
			int min = 99, max = 0;
			for (Card r : row) {
				min = Math.min(min, r.getType());
				max = Math.max(max, r.getType());
			}
			return c.getType() == min - 1 || c.getType() == max + 1;
		}
		return c.getType() == 9 && (!empty || c.getSuit() == Card.SUIT_DIAMONDS);
	}

	static Card firstCard(View root, boolean fitting) {
		for (Card c : hand(root)) {
			if (fits(root, c) == fitting) {
				return c;
			}
		}
		return null;
	}

	/** The bar of the seat (0 the player at the bottom, 1 west, 2 east). */
	static View bar(View root, int column) {
		return root.findViewWithTag("tablePlayer_" + column);
	}

	static String name(View root, int column) {
		return ((TextView) bar(root, column).findViewById(R.id.namePlayer)).getText().toString();
	}

	/** The money on the seat's bar, "$19" shown as 19. */
	static int credit(View root, int column) {
		return Integer.parseInt(((TextView) bar(root, column).findViewById(R.id.scorePlayer)).getText().toString().substring(1));
	}

	/** The bank as shown ("$3" is 3); the switcher keeps its text in its tag. */
	static int bank(View root) {
		return Integer.parseInt(root.findViewById(R.id.bankScore).getTag().toString().substring(1));
	}

	/** The note shown by the seat's bar ("Pass"), or null when none shows. */
	static String note(View root, int column) {
		View cont = root.findViewById(root.getResources().getIdentifier("tostPlayerCont_" + column, "id", root.getContext().getPackageName()));
		return cont.getVisibility() == View.VISIBLE ? ((TextView) cont.findViewById(R.id.tostTextPlayer)).getText().toString() : null;
	}

	static boolean dialogShown(View root) {
		return root.findViewById(R.id.gameDialogCont).getVisibility() == View.VISIBLE;
	}

	/** Waits until the player may lay a card (the table unlocked on the player's turn) or the round-won dialog shows. */
	static void waitTurn(final View root) {
		AppRun.until("the player's turn", () -> dialogShown(root)
				|| (!gsc().isLockScreen() && manager().getStackFaze().isEmpty() && AppRun.texts(root).contains("Your move")));
	}

	/** A short touch on the card, as a finger tap on the screen. */
	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		touch(v, MotionEvent.ACTION_UP, 5, 5);
		AppRun.idle();
	}

	/** A finger drag of the card view onto the target view. */
	static void drag(View v, View target) {
		int[] from = new int[2], to = new int[2];
		v.getLocationOnScreen(from);
		target.getLocationOnScreen(to);
		touch(v, MotionEvent.ACTION_DOWN, 5, 5);
		AppRun.idle();
		float x = 5 + to[0] - from[0] + target.getWidth() / 2f, y = 5 + to[1] - from[1] + target.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_MOVE, (5 + x) / 2, (5 + y) / 2);
		AppRun.idle();
		touch(v, MotionEvent.ACTION_MOVE, x, y);
		AppRun.idle();
		touch(v, MotionEvent.ACTION_UP, x, y);
		AppRun.idle();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Builds and shows the activity that the intent names, as Android starts it. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(type, intent).setup();
		AppRun.idle();
		return ac;
	}

	/** Taps the drawer (or action bar) item with the id, opening the drawer first when it is not built yet. */
	static void menu(View root, int id) {
		View item = menuView(root, id);
		if (item == null) {
			gsc().openMenu(true);
			AppRun.idle();
			item = menuView(root, id);
		}
		if (item == null) {
			throw new AssertionError("no menu item " + id);
		}
		item.performClick();
		AppRun.idle();
	}

	private static View menuView(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem && ((MenuViewsItem) v.getTag()).menuItem.getItemId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = menuView(g.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
