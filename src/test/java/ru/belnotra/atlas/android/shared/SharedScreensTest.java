/*
 * Drives the screens every game shares as a user would. Each test starts a game activity through
 * AppRun.start, taps drawer and menu cells by their item ids through SharedRun, follows started
 * intents with next(), and checks toasts, dialogs, finishing state and the selected game. The app
 * singletons are rebuilt before each test and dropped after it, so credits and the selected game
 * always start fresh. Where playing a whole game would be too slow, finishGame sets the game
 * manager's stopwatch fields by reflection and then calls its finish step directly.
 */
package ru.belnotra.atlas.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.shared.SharedRun.back;
import static ru.belnotra.atlas.android.shared.SharedRun.controller;
import static ru.belnotra.atlas.android.shared.SharedRun.dialogTexts;
import static ru.belnotra.atlas.android.shared.SharedRun.drawer;
import static ru.belnotra.atlas.android.shared.SharedRun.next;
import static ru.belnotra.atlas.android.shared.SharedRun.openDrawer;
import static ru.belnotra.atlas.android.shared.SharedRun.tap;
import static ru.belnotra.atlas.android.shared.SharedRun.texts;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.HelpActivity;
import ru.belnotra.atlas.android.activities.HelpFragment;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivity;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Stopwatch;

/** The screens every game shares, run from the app's start as a user does: drawer, help, credits, BACK, banners. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {

	/**
	 * Simple class names of the game activities, indexed by game id 0 to 6.
	 */
	static final String[] GAME_ACTIVITIES = {"NineActivity", "ThousandActivity", "SolitaireActivity", "DurakActivity",
			"SpiderActivity", "FreeCellActivity", "PyramidActivity"};

	/**
	 * The toast text the app shows for features that are turned off; several cells are checked
	 * against it.
	 */
	static final String DISABLED = "Отключено по техническим причинам";

	@Before
	public void freshApp() throws Exception {
		SharedRun.freshApp();
	}

	@After
	public void dropSingletons() throws Exception {
		SharedRun.dropSingletons();
	}

	@Test
	public void drawerSwitchesToEachGameAndTheNextStartOpensTheLastOne() throws Exception {
		// Starts at game 6, whose drawer must list all seven games by name.
		ActivityController<? extends Activity> gc = AppRun.start(6);
		openDrawer(gc.get(), controller().getGameScreenController(6));
		List<String> shown = texts(gc.get());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Solitaire", "Spider", "FreeCell", "Pyramid", "Nine", "Thousand", "Durak")));
		// 1007 is game 6's own item, disabled while game 6 is current, so tapping it starts
		// nothing.
		tap(gc.get(), 1007);
		assertNull("the current game's own item is disabled", shadowOf(gc.get()).getNextStartedActivity());
		// Cells 15 and 16 only answer with the disabled toast.
		tap(gc.get(), 15);
		assertEquals(DISABLED, ShadowToast.getTextOfLatestToast());
		tap(gc.get(), 16);
		assertEquals(DISABLED, ShadowToast.getTextOfLatestToast());
		// Community is in no game's menu: this is where a cell tagged 17 would lead.
		ShadowToast.reset();
		controller().getGameScreenController(6).appMenuSelected(17, null);
		AppRun.idle();
		assertEquals(DISABLED, ShadowToast.getTextOfLatestToast());

		// Each pair is the item id to tap and the game id it must select. The chain goes to 2, 4,
		// 5, 0, 1, 3 and finally back to 6, so every game item is tapped once and the start below
		// finds game 6 last selected.
		int[][] chain = {{1001, 2}, {1002, 4}, {1003, 5}, {1004, 0}, {1005, 1}, {1006, 3}, {1007, 6}};
		for (int[] step : chain) {
			Activity game = gc.get();
			// The drawer to open belongs to whichever game is selected now, not to game 6.
			openDrawer(game, controller().getGameScreenController(controller().getConfiguration().getSelectedGame()));
			// Before the switch to game 3, cell 7 in the current drawer (game 1's at that point)
			// must only show the disabled toast.
			if (step[1] == 3) {
				tap(game, 7);
				assertEquals("Multiplayer", DISABLED, ShadowToast.getTextOfLatestToast());
			}
			tap(game, step[0]);
			// The tap finishes the old activity and stores the new selection before the next
			// activity starts.
			assertTrue(game.isFinishing());
			assertEquals(step[1], controller().getConfiguration().getSelectedGame());
			// The old game is paused before the new one is set up and stopped and destroyed after
			// it, the order Android uses when one activity replaces another.
			gc.pause();
			ActivityController<? extends Activity> nc = next(game);
			gc.stop().destroy();
			gc = nc;
			assertEquals(GAME_ACTIVITIES[step[1]], gc.get().getClass().getSimpleName());
		}
		gc.pause().stop().destroy();
		// A start with no game id opens the last selected game, 6.
		assertEquals(PyramidActivity.class, AppRun.start().get().getClass());
	}

	@Test
	public void helpShowsTheGamesPageAndUpGoesBack() throws Exception {
		ActivityController<? extends Activity> gc = AppRun.start(5);
		GameScreenController gsc = controller().getGameScreenController(5);
		openDrawer(gc.get(), gsc);
		// Cell 5 in FreeCell's drawer opens help; the game is paused before next() sets help up.
		tap(gc.get(), 5);
		gc.pause();
		ActivityController<HelpActivity> hc = next(gc.get());
		HelpFragment page = (HelpFragment) hc.get().getFragmentManager().findFragmentByTag("HelpFragment");
		// Game 5's page from the English assets, shown under the title Help.
		assertEquals("file:///android_asset/atlas_en/help_freecell.html", shadowOf(page.getWebView()).getLastLoadedUrl());
		assertEquals("Help", hc.get().getTitle().toString());
		// The home (up) button finishes help.
		shadowOf(hc.get()).clickMenuItem(android.R.id.home);
		assertTrue(hc.get().isFinishing());
	}

	@Test
	public void creditsShowTheBalanceAndAFinishedGameAddsTheGamesCredits() throws Exception {
		ActivityController<? extends Activity> gc = AppRun.start(5);
		GameScreenController gsc = controller().getGameScreenController(5);
		openDrawer(gc.get(), gsc);
		// Cell 14 opens the credits dialog, which is found by its fragment tag.
		tap(gc.get(), 14);
		DialogFragment credits = (DialogFragment) gc.get().getFragmentManager().findFragmentByTag("dialogCredits");
		assertTrue(dialogTexts(credits.getDialog()).get(0).startsWith("Your balance: 0 credits."));
		credits.dismiss();

		// A game of 100 s, 60 of them with the network on: 60 % reaches the 50 % the app asks for.
		finishGame(gsc, 60);
		assertEquals(2, controller().getConfiguration().getCredits());
		// Only 40 % of the next game had the network on: no credits.
		gsc.getGameManager().onPrepareGame();
		finishGame(gsc, 40);
		assertEquals(2, controller().getConfiguration().getCredits());

		openDrawer(gc.get(), gsc);
		tap(gc.get(), 14);
		credits = (DialogFragment) gc.get().getFragmentManager().findFragmentByTag("dialogCredits");
		// Reopened, the dialog shows the balance as it is now, 2.
		assertTrue(dialogTexts(credits.getDialog()).get(0).startsWith("Your balance: 2 credits."));
	}

	/** Ends the game as its manager does, its stopwatch set to 100 s played, so many of them online. */
	static void finishGame(GameScreenController gsc, int onlineSeconds) throws Exception {
		// The stopwatch is a private GameManager field, so it is reached by reflection; renaming
		// that field or the timer fields breaks this helper.
		Field f = GameManager.class.getDeclaredField("mStopwatch");
		f.setAccessible(true);
		Stopwatch sw = (Stopwatch) f.get(gsc.getGameManager());
		// Both start stamps are set 100 000 ms in the past, so 100 s have passed when the game
		// finishes.
		long start = System.currentTimeMillis() - 100000;
		for (String[] v : new String[][] {{"timeStamp1", "" + start}, {"timeStamp2", "" + start},
				{"timeCount3", "" + onlineSeconds * 1000L}, {"timeStamp3", "0"}}) {
			Field t = Stopwatch.class.getDeclaredField(v[0]);
			t.setAccessible(true);
			t.setLong(sw, Long.parseLong(v[1]));
		}
		// The credit award then runs from the manager's own finish step.
		gsc.getGameManager().onFinishGame();
	}

	@Test
	public void aTapOnTheTableOrBackClosesTheDrawerAndThenBackLeavesTheGame() throws Exception {
		ActivityController<? extends Activity> gc = AppRun.start(2);
		GameScreenController gsc = controller().getGameScreenController(2);
		openDrawer(gc.get(), gsc);
		// A click on the game table closes the open drawer; drawer() draws frames until the slide
		// ends.
		gc.get().findViewById(R.id.view_game_screen).performClick();
		drawer(gc.get(), gsc, false);
		openDrawer(gc.get(), gsc);
		// The first BACK only shuts the drawer; the second one leaves the game.
		back(gc.get());
		drawer(gc.get(), gsc, false);
		assertFalse(gc.get().isFinishing());
		back(gc.get());
		assertTrue(gc.get().isFinishing());
	}

	@Test
	public void bannersFollowTheNetworkAndTheStandInLoadsNothing() throws Exception {
		ActivityController<? extends Activity> gc = AppRun.start(2);
		ViewGroup banner = (ViewGroup) gc.get().findViewById(R.id.portraitAdCont);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The portrait container is shown, but its inner view holds no child views.
		assertEquals(0, ((ViewGroup) banner.getChildAt(0)).getChildCount());
		ConnectivityManager cm = (ConnectivityManager) gc.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network change is simulated by setting the active network and broadcasting the
		// connectivity action the screen listens for.
		network(gc.get(), cm, NetworkInfo.State.DISCONNECTED);
		assertEquals(View.GONE, banner.getVisibility());
		network(gc.get(), cm, NetworkInfo.State.CONNECTED);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// In portrait the landscape container stays gone whatever the network state.
		assertEquals(View.GONE, gc.get().findViewById(R.id.landscapeAdCont).getVisibility());
		// Pausing unregisters exactly one connectivity receiver, the game screen's.
		int listening = receivers();
		gc.pause();
		assertEquals("the screen listens only while it is shown", listening - 1, receivers());
	}

	static int receivers() {
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Counts receivers registered on the application for the connectivity action.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size();
	}

	static void network(Activity a, ConnectivityManager cm, NetworkInfo.State state) {
		// The detailed state is derived from the coarse one so that both fields of the network
		// info agree.
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast before the caller checks the banner.
		AppRun.idle();
	}
}
