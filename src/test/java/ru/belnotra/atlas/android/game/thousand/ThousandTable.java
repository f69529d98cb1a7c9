package ru.belnotra.atlas.android.game.thousand;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.thousand.PresetGamesFragment;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivityController;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.game.Card;

/** The Thousand table as the user sees it (dialogs, hand, table, bars, menus) and the user's taps on it. */
final class ThousandTable {
	final ActivityController<? extends Activity> controller;
	final Activity activity;
	final View root;
	final ThousandActivityController gsc;
	final ThousandPlayMechanics pm;

	/** Starts the app as a new process would: the app's singletons are built anew on this test's application. */
	ThousandTable() {
		AppRun.newProcess();
		controller = AppRun.start(1);
		activity = controller.get();
		root = activity.getWindow().getDecorView();
		gsc = (ThousandActivityController) App.i().getAppInitializer().getController().getGameScreenController(1);
		pm = (ThousandPlayMechanics) gsc.getGameManager();
	}

	ThousandStatus status() {
		return pm.getReferee().getStatus();
	}

	void until(String what, Callable<Boolean> condition) {
		AppRun.until(what, condition);
	}

	/** Waits until the user has something to do: a dialog with buttons, the tap hint, a card to play, the game's end. */
	void waitTurn() {
		until("the user's turn", () -> tapShown() || pm.hasOnUiMove() && !gsc.isLockScreen() && dialog() == null
				|| !buttons().isEmpty() || gameOverShown());
	}

	/** Deals the next deal as the code's debug presets do. Cards are type * 10 + suit: players 1-3, then the widow. */
	void preset(int[] south, int[] west, int[] east, int[] widow) {
		App.i().DEBUG = true;
		HashMap<Integer, List<Card>> cards = new HashMap<Integer, List<Card>>();
		int[][] hands = {south, west, east, {widow[0]}, {widow[1]}, {widow[2]}};
		for (int i = 0; i < hands.length; i++) {
			List<Card> list = new ArrayList<Card>();
			for (int code : hands[i])
				list.add(card(code));
			cards.put(i + 1, list);
		}
		PresetGamesFragment.resultCards = cards;
	}

	Card card(int code) {
		Card c = pm.getPackOfCards().getCard(code / 10, code % 10, 0, 0);
		assertNotNull("no card " + code, c);
		return c;
	}

	/** Starts a new game from the menu, confirms it and waits for its deal. */
	void newGame() {
		Referee old = pm.getReferee();
		menu(1);
		answer(alert("confirmNewgameDialog"), DialogInterface.BUTTON_POSITIVE);
		dealtAfter(old);
	}

	/** Waits for the deal of the game after the one of that referee; the old game's dialog is gone by then. */
	void dealtAfter(final Referee old) {
		until("the new deal", () -> pm.getReferee() != old && status().playerIdBeginRound != 0);
	}

	/** The game dialog on the table, or null. */
	ViewGroup dialog() {
		ViewGroup d = root.findViewById(R.id.gameDialogCont);
		return d.getVisibility() == View.VISIBLE && d.getChildCount() > 0 ? d : null;
	}

	List<String> buttons() {
		List<String> out = new ArrayList<String>();
		if (dialog() != null)
			for (View b : all(dialog()))
				if (b instanceof Button && b.isShown())
					out.add(((Button) b).getText().toString());
		return out;
	}

	/** Taps the dialog button with that text. */
	void press(String text) {
		for (View b : all(dialog()))
			if (b instanceof Button && b.isShown() && ((Button) b).getText().toString().equals(text)) {
				b.performClick();
				AppRun.idle();
				return;
			}
		throw new AssertionError("no button " + text + " in " + AppRun.texts(dialog()));
	}

	boolean tapShown() {
		return root.findViewById(R.id.tapDialogCont).getTag() != null;
	}

	/** Touches the table, as the tap hint asks. */
	void tap() {
		root.findViewById(R.id.view_game_screen).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	boolean gameOverShown() {
		return activity.getFragmentManager().findFragmentByTag("dialogExit") != null;
	}

	/** The cards shown face or back in that place. */
	List<CardView> shown(int placeId) {
		List<CardView> out = new ArrayList<CardView>();
		for (CardView c : AppRun.cards(root.findViewById(placeId)))
			if (c.isShown() && c.getTag() instanceof Card && ((Card) c.getTag()).getWhere() != 0)
				out.add(c);
		return out;
	}

	List<CardView> hand() {
		return shown(R.id.view_card_players_south);
	}

	String names(List<CardView> cards) {
		StringBuilder b = new StringBuilder();
		for (CardView c : cards)
			b.append(name(c)).append(' ');
		return b.toString().trim();
	}

	String name(CardView c) {
		return activity.getResources().getResourceEntryName(c.imgResId).replace("sw480px_", "").replace("_d0", "");
	}

	/** The texts on the bar of the player at that column: 0 the user, 1 west, 2 east. */
	List<String> bar(int column) {
		return AppRun.texts(root.findViewWithTag("tablePlayer_" + column));
	}

	boolean play(int code, int placeId) {
		return play((CardView) card(code).getTag(), placeId);
	}

	/** Taps a card of the hand, then the place on the table; true when the game took the card. */
	boolean play(CardView card, int placeId) {
		card.performClick();
		AppRun.idle();
		if (gsc.getLastSelectCard() == null)
			throw new AssertionError("the card " + name(card) + " was not taken up");
		((ViewGroup) root.findViewById(placeId)).getChildAt(0).performClick();
		AppRun.idle();
		final Card taken = (Card) card.getTag();
		if (gsc.getLastSelectCard() == null) {
			until("the card played", () -> taken.getWhere() != 1);
			return true;
		}
		card.performClick();
		AppRun.idle();
		return false;
	}

	/** Plays the first card of the hand that the game takes. */
	void playAny(int placeId) {
		for (CardView c : hand())
			if (play(c, placeId))
				return;
		throw new AssertionError("no card taken of " + names(hand()));
	}

	/** Plays on as the user until the round's result shows: passes the bids, keeps the contract, plays the first card taken. */
	List<String> playRound() {
		String made = activity.getString(R.string.thousand_game_dialog_round_finish_scored);
		String down = activity.getString(R.string.thousand_game_dialog_round_finish_receives);
		while (true) {
			waitTurn();
			List<String> texts = AppRun.texts(root.findViewById(R.id.gameDialogCont));
			List<String> buttons = buttons();
			if (texts.toString().contains(made) || texts.toString().contains(down))
				return texts;
			if (tapShown())
				tap();
			else if (buttons.contains("Pass"))
				press("Pass");
			else if (buttons.contains("No"))
				press("No");
			else if (!buttons.isEmpty())
				press(buttons.get(0));
			else
				playAny(pm.getRunningVisibleFazeId() == Fazes.DOWN_CARDS_FID
						? (shown(R.id.moveWestCont).isEmpty() ? R.id.moveWestCont : R.id.moveEastCont) : R.id.moveSouthCont);
		}
	}

	/** Every line of the game-log page, as its list shows them. */
	String log() {
		ListView list = gsc.getMainView(0).findViewById(R.id.listMessages);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			for (View v : all(list.getAdapter().getView(i, null, list)))
				if (v instanceof TextView)
					b.append(((TextView) v).getText()).append(' ');
		return b.toString();
	}

	/** Taps the item of the drawer or the action bar with that id. */
	void menu(int itemId) {
		for (View v : all(root))
			if (v.getTag() instanceof MenuViewsItem && ((MenuViewsItem) v.getTag()).menuItem != null
					&& ((MenuViewsItem) v.getTag()).menuItem.getItemId() == itemId) {
				v.performClick();
				AppRun.idle();
				return;
			}
		throw new AssertionError("no menu item " + itemId);
	}

	/** The dialog of the dialog fragment with that tag. */
	AlertDialog alert(String tag) {
		AppRun.idle();
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, f);
		return (AlertDialog) f.getDialog();
	}

	static void answer(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppRun.idle();
	}

	/** Opens the settings from the menu on the screen of that fragment, as its header does; the game pauses meanwhile. */
	@SuppressWarnings("unchecked")
	ActivityController<Activity> settings(Class<?> fragment) {
		menu(3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no settings screen", intent);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		controller.pause();
		try {
			Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<Activity> s = Robolectric.buildActivity(screen, intent).setup();
			AppRun.idle();
			return s;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Leaves a settings screen and comes back to the game. */
	void back(ActivityController<? extends Activity> s) {
		s.pause().stop().destroy();
		controller.resume();
		AppRun.idle();
	}

	/** Taps the preference with that key on the fragment's screen. */
	static void tap(PreferenceFragment f, int keyId) {
		PreferenceScreen screen = f.getPreferenceScreen();
		Preference p = f.findPreference(f.getString(keyId));
		assertNotNull(p);
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p) {
				screen.onItemClick(null, null, i, 0);
				AppRun.idle();
				return;
			}
		throw new AssertionError("not on the screen: " + p.getKey());
	}

	static List<View> all(View v) {
		List<View> out = new ArrayList<View>();
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
