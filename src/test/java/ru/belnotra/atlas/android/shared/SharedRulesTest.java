/*
 * Checks one rule per test under Robolectric by calling the shared activities, menu builder, shop,
 * profile store, interstitial container and network receiver directly instead of tapping through
 * screens. Each test begins with SharedRun.freshApp building the app's singletons for this test's
 * App. Each ends with SharedRun.dropSingletons nulling the controller and configuration, so a
 * selected game, credits or preferences set in one test never reach the next. Game ids 0 to 6 name
 * the games, and controller() is the route to the configuration and per-game screen controllers.
 */
package ru.belnotra.atlas.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.shared.SharedRun.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.HelpActivity;
import ru.belnotra.atlas.android.activities.HelpFragment;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireGameOptionsFargment;
import ru.belnotra.atlas.android.activities.solitaire.SolitairePreferenceWithHeaders;
import ru.belnotra.atlas.android.preference.ProfilesSettingsFragment;
import ru.belnotra.atlas.android.preference.SettingsNotFullScreenActivity;
import ru.belnotra.atlas.android.preference.Shop;
import ru.belnotra.atlas.android.receivers.NetworkChangeReceiver;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

/** The rules the shared screens rest on: game items, settings hosts, shop prices, help pages, profiles, ads, BACK. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

	/**
	 * Runs before every test so that controller() and the configuration below belong to the App
	 * Robolectric created for this test.
	 */
	@Before
	public void freshApp() throws Exception {
		SharedRun.freshApp();
	}

	/**
	 * Nulls the static instances after every test; otherwise the next test would start with this
	 * test's context, selected game and game screens.
	 */
	@After
	public void dropSingletons() throws Exception {
		SharedRun.dropSingletons();
	}

	@Test
	public void gameItemsFollowGamesNameWithTheCurrentGameDisabledAndPickingItChangesNothing() throws Exception {
		// Both lists are filled in place in one shared order, so index i in ids and index i in
		// items describe the same game.
		List<ListMenuItem> items = new ArrayList<ListMenuItem>();
		List<Integer> ids = new ArrayList<Integer>();
		// The last argument is the current game, 3.
		AndroidActivityController.getMenuGameItems(RuntimeEnvironment.getApplication(), items, ids, 3);
		// With game 3 current, its id comes last, at index 6.
		assertEquals(Arrays.asList(2, 4, 5, 6, 0, 1, 3), ids);
		for (int i = 0; i < 7; i++) {
			// Item ids are fixed per game, not per position: game 6, fourth in the list, carries
			// 1007, while games 0, 1 and 3 after it carry 1004 to 1006. The drawer test taps these
			// same ids.
			assertEquals(new int[] {1001, 1002, 1003, 1007, 1004, 1005, 1006}[i], items.get(i).getItemId());
			// Only the last entry, the current game, is disabled.
			assertEquals(i != 6, items.get(i).isEnable());
		}

		// Starts game 3's activity so its screen controller exists and a switch can be checked
		// against a live activity.
		Activity game = AppRun.start(3).get();
		AndroidActivityController durak = (AndroidActivityController) controller().getGameScreenController(3);
		// Pads the seven items to the next multiple of four, 8; the added item is not visible.
		durak.setMenuItemsMultipleOfFour(items);
		assertEquals(8, items.size());
		assertFalse(items.get(7).isVisible());
		// Switching to the game already shown must neither finish the activity nor start another
		// one.
		durak.switchAnotherGame(controller(), 3);
		assertFalse(game.isFinishing());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void settingsHostsOpenOnlyTheAppsOwnFragmentsAndCloseWithoutAGameOrPlayer() throws Exception {
		// A fragment class that is not one of the app's own; the settings host has to refuse it.
		Intent foreign = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.example.Foreign");
		// -1 means no game is selected, and in that case the host finishes during setup instead of
		// showing settings.
		controller().getConfiguration().setSelectedGame(-1);
		assertTrue("no game yet", Robolectric.buildActivity(SolitairePreferenceWithHeaders.class).setup().get().isFinishing());

		AppRun.start(2);
		try {
			// With game 2 selected, the foreign class makes setup throw IllegalArgumentException,
			// and the message names the class.
			Robolectric.buildActivity(SolitairePreferenceWithHeaders.class, foreign).setup();
			fail("a foreign fragment opened");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("com.example.Foreign"));
		}
		// The app's own options fragment is accepted and becomes the first fragment in the host.
		Intent own = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SolitaireGameOptionsFargment.class.getName());
		PreferenceActivity options = Robolectric.buildActivity(SolitairePreferenceWithHeaders.class, own).setup().get();
		assertTrue(options.getFragmentManager().getFragments().get(0) instanceof SolitaireGameOptionsFargment);

		// The non-fullscreen host reads its fragment from the "class" extra; with the options
		// fragment it still finishes, and only that is asserted.
		Intent other = new Intent().putExtra("class", SolitaireGameOptionsFargment.class.getName());
		assertTrue(Robolectric.buildActivity(SettingsNotFullScreenActivity.class, other).setup().get().isFinishing());
		// An empty args bundle carries no player, so the profile fragment's host closes as well.
		Bundle noPlayer = new Bundle();
		Intent profile = new Intent().putExtra("class", ProfilesSettingsFragment.class.getName()).putExtra("args", noPlayer);
		assertTrue(Robolectric.buildActivity(SettingsNotFullScreenActivity.class, profile).setup().get().isFinishing());
	}

	@Test
	public void onlyPricedAvatarsAreLockedUntilBoughtAndTheCreditsGuardNeedsPlayedTime() throws Exception {
		// Starts game 5 so its screen controller exists for Shop and for the stopwatch callback.
		AppRun.start(5);
		AndroidActivityController freecell = (AndroidActivityController) controller().getGameScreenController(5);
		Shop shop = new Shop(RuntimeEnvironment.getApplication(), freecell);
		// Avatar 21 has a price of 150 in the shop's price map.
		assertEquals(Integer.valueOf(150), shop.getPrice().get("ic_contact_picture_21"));
		// Avatar 3 counts as acquired with nothing recorded, while avatar 18 stays locked until
		// the configuration marks it.
		assertTrue(shop.acquired("ic_contact_picture_3"));
		assertFalse(shop.acquired("ic_contact_picture_18"));
		Configuration config = controller().getConfiguration();
		// acquired() consults this configuration flag, so setting it unlocks 18 without any
		// credits changing hands.
		config.setAcquiredContent("ic_contact_picture_18", true);
		assertTrue(shop.acquired("ic_contact_picture_18"));

		// With zero in the second and third arguments, no credits are given.
		freecell.onGameStopwatch(30, 0, 0);
		assertEquals("no effective time, no credits", 0, config.getCredits());
		// The third argument, 10, is exactly half of the second, 20, and that boundary already
		// earns 2 credits.
		freecell.onGameStopwatch(30, 20, 10);
		assertEquals("exactly half online", 2, config.getCredits());
	}

	@Test
	public void helpFallsBackToEnglishAndClosesWithoutAGame() throws Exception {
		// No selected game, so HelpActivity finishes during setup.
		controller().getConfiguration().setSelectedGame(-1);
		assertTrue(Robolectric.buildActivity(HelpActivity.class).setup().get().isFinishing());
		// Game 6 with the language set to Russian; a help page must load anyway.
		AppRun.start(6);
		controller().getConfiguration().setLanguage("ru");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		HelpFragment page = (HelpFragment) help.getFragmentManager().findFragmentByTag("HelpFragment");
		// The page comes from the atlas_en asset folder, so the Russian setting falls back to the
		// English help for game 6.
		assertEquals("file:///android_asset/atlas_en/help_pyramid.html", shadowOf(page.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void profilesOfEachGameAreKeptApartAndSavedOnce() {
		// Profiles are kept per game id, here for games 0, 1 and 3.
		ProfileManager profiles = new ProfileManager(RuntimeEnvironment.getApplication(), new int[] {0, 1, 3});
		// The same id "1" is saved twice under game 0 and once under game 1; the second save for
		// game 0 replaces Anna instead of adding a profile.
		profiles.save(profile("1", "Anna"), 0);
		profiles.save(profile("1", "Boris"), 1);
		profiles.save(profile("1", "Vera"), 0);
		assertEquals("Vera", profiles.load("1", 0).fields.get("first_name"));
		assertEquals("Boris", profiles.load("1", 1).fields.get("first_name"));
		// Game 0 still holds a single profile after two saves.
		assertEquals(1, profiles.load(0).size());
		// Removal is given only the id; the name is null here.
		profiles.remove(profile("1", null), 1);
		assertNull(profiles.load("1", 1));
		// A new manager on the same context returns null for an id never saved under game 3.
		assertNull(new ProfileManager(RuntimeEnvironment.getApplication(), new int[] {0, 1, 3}).load("2", 3));
	}

	/**
	 * Builds a profile holding only the id and first_name fields these checks read.
	 */
	static ProfileManager.Profile profile(String id, String name) {
		ProfileManager.Profile p = new ProfileManager.Profile();
		p.fields.put("id", id);
		p.fields.put("first_name", name);
		return p;
	}

	@Test
	public void theGameGoesOnWhenNoInterstitialLoads() {
		// Creates the container with ad unit "unit" and 2 as its last argument; no interstitial
		// loads in this environment.
		InterstitialAdContainer ad = new InterstitialAdContainer(RuntimeEnvironment.getApplication(), "unit", 2);
		ad.create(0);
		// A one-element array so the lambda can increment the count.
		final int[] runs = new int[1];
		for (int i = 0; i < 3; i++) {
			// Every show still runs its continuation once, so three shows give three runs.
			ad.show(() -> runs[0]++);
			// Runs posted work so each continuation happens before the next show.
			AppRun.idle();
		}
		assertEquals(3, runs[0]);
	}

	@Test
	public void aNetworkChangeWithoutTheSelectedGamesScreenEndsTheProcess() {
		// Game 4 is selected, but its screen was never started in this test, so the receiver ends
		// the process.
		controller().getConfiguration().setSelectedGame(4);
		new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void withBackAsUndoBackStaysInTheGameAndALongBackLeaves() throws Exception {
		Activity game = AppRun.start(5).get();
		// Turns on the back-as-undo option in game 5's own preferences file, whose name comes from
		// its GamePreferences.
		game.getSharedPreferences(((GamePreferences) controller().getConfiguration().getGameConfig(5)).getPreferencesName(), 0).edit()
				.putBoolean(game.getString(R.string.config_key_back_button_undo), true).commit();
		// A short BACK press, down then up, is taken as undo and the game keeps running.
		SharedRun.back(game);
		assertFalse(game.isFinishing());
		// A long press on BACK leaves the game even with undo on.
		game.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}
}
