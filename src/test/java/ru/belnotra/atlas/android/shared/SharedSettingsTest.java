/*
 * Works through the settings every game opens from its drawer. Each test starts a game, opens
 * settings with cell 3 while the game is paused behind them, and drives headers, preferences, list
 * dialogs and the avatar gallery through SharedRun. Changes are checked on the game only after the
 * settings activity is paused, stopped and destroyed and the game is resumed, because that is when
 * the game shows new card sizes, names and avatars or recreates itself for a new theme or
 * language. A system property set before each test and cleared after it makes Robolectric's
 * gallery report selections the way a device does.
 */
package ru.belnotra.atlas.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belnotra.atlas.android.shared.SharedRun.chooseInList;
import static ru.belnotra.atlas.android.shared.SharedRun.clickItem;
import static ru.belnotra.atlas.android.shared.SharedRun.clickPref;
import static ru.belnotra.atlas.android.shared.SharedRun.controller;
import static ru.belnotra.atlas.android.shared.SharedRun.dialogTexts;
import static ru.belnotra.atlas.android.shared.SharedRun.frames;
import static ru.belnotra.atlas.android.shared.SharedRun.next;
import static ru.belnotra.atlas.android.shared.SharedRun.openDrawer;
import static ru.belnotra.atlas.android.shared.SharedRun.settle;
import static ru.belnotra.atlas.android.shared.SharedRun.shownList;
import static ru.belnotra.atlas.android.shared.SharedRun.tap;
import static ru.belnotra.atlas.android.shared.SharedRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

/** Settings every game shares, opened from the drawer: headers and their fragments, appearance, profile, About. */
@RunWith(RobolectricTestRunner.class)
public class SharedSettingsTest {

	@Before
	public void freshAppWithRealGallerySelection() throws Exception {
		SharedRun.freshApp();
		// Robolectric's spinner shadow calls the selection listener at once; the device does so only on a change.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void dropSingletons() throws Exception {
		// Cleared before the singletons are dropped, so tests in other classes get Robolectric's
		// default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		SharedRun.dropSingletons();
	}

	/** Opens the game's settings from its drawer, the game paused behind them. */
	static ActivityController<? extends Activity> settings(ActivityController<? extends Activity> gc, int gameId) throws Exception {
		// Cell 3 in the drawer starts the settings activity; the game is paused before next() sets
		// settings up, as on a device.
		openDrawer(gc.get(), controller().getGameScreenController(gameId));
		tap(gc.get(), 3);
		gc.pause();
		return next(gc.get());
	}

	/**
	 * Titles are read through the resources, so the match is on the title in the current language,
	 * for example the Russian one after a language switch.
	 */
	static void header(Activity pa, String title) {
		ListView headers = ((PreferenceActivity) pa).getListView();
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			PreferenceActivity.Header h = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
			if (title.equals(h.getTitle(pa.getResources()).toString())) {
				clickItem(headers, i);
				return;
			}
		}
		throw new AssertionError("no header " + title);
	}

	@Test
	public void eachGamesSettingsListItsHeadersAndEachOpensItsFragment() throws Exception {
		// Every game id, each with a fresh game activity and settings screen.
		for (int g = 0; g < 7; g++) {
			ActivityController<? extends Activity> gc = AppRun.start(g);
			ActivityController<? extends Activity> pc = settings(gc, g);
			PreferenceActivity pa = (PreferenceActivity) pc.get();
			ListView headers = pa.getListView();
			int n = headers.getAdapter().getCount();
			// Game 1 has four headers, game 5 two and each other game three.
			assertEquals("headers of game " + g, g == 1 ? 4 : g == 5 ? 2 : 3, n);
			for (int i = 0; i < n; i++) {
				PreferenceActivity.Header h = (PreferenceActivity.Header) headers.getAdapter().getItem(i);
				// Every header must open its own fragment class, hide the header list and show a
				// non-empty preference list.
				clickItem(headers, i);
				List<Fragment> shown = pa.getFragmentManager().getFragments();
				Fragment f = shown.get(shown.size() - 1);
				assertEquals(h.fragment, f.getClass().getName());
				assertFalse(h.fragment, headers.isShown());
				assertTrue(h.fragment, shownList(pa).getAdapter().getCount() > 0);
				// BACK from the fragment brings the header list back before the next header is
				// tried.
				pa.onBackPressed();
				AppRun.idle();
				assertTrue(headers.isShown());
			}
			// Settings are torn down and the game resumed, so no settings activity is left open
			// when the next game starts.
			pc.pause().stop().destroy();
			gc.resume();
		}
	}

	@Test
	public void appearanceCardSizeThemeAndLanguageTakeEffectWhileDeckAndBackgroundNeedTheCompanionApp() throws Exception {
		ActivityController<? extends Activity> gc = AppRun.start(5);
		GameScreenController gsc = controller().getGameScreenController(5);
		// Waits until the deal is done so the width measured next is the settled one.
		settle(gc.get(), gsc);
		// The width to beat later; cardWidth gives 0 if no card shows a picture yet.
		int width = cardWidth(gc.get());
		ActivityController<? extends Activity> pc = settings(gc, 5);
		header(pc.get(), "Appearance");
		assertEquals("Appearance", pc.get().getTitle().toString());

		// The deck and background entries only offer to get another app, and cancelling leaves
		// both design values at 0.
		clickPref(pc.get(), "config_key_atlas_market_decks");
		AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Get the card market", dialogTexts(install).get(0));
		install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		clickPref(pc.get(), "config_key_backgrounds_game");
		install = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts(install).contains("Install"));
		install.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameConfig config = gsc.getGameConfig();
		assertEquals(0, config.getDesignDeck());
		assertEquals(0, config.getBgGame());

		// Larger takes effect only when the game resumes; frames keeps redrawing until a card is
		// wider than before.
		clickPref(pc.get(), "config_key_size_deck");
		chooseInList("Larger");
		pc.pause().stop().destroy();
		gc.resume();
		frames(gc.get(), "bigger cards", () -> cardWidth(gc.get()) > width);
		assertFalse(gc.get().isFinishing());

		pc = settings(gc, 5);
		header(pc.get(), "Appearance");
		clickPref(pc.get(), "config_key_themes");
		// Theme and language are changed together, and resuming the game then makes it finish and
		// start itself again.
		chooseInList("Holo black");
		clickPref(pc.get(), "config_key_locale");
		chooseInList("Русский");
		pc.pause().stop().destroy();
		gc.resume();
		// isFinishing shows that the game is recreating itself, not that it was closed.
		assertTrue("recreated", gc.get().isFinishing());
		gc.pause();
		ActivityController<? extends Activity> again = next(gc.get());
		gc.stop().destroy();
		// The theme id is read from the screen controller, which outlives the recreated activity.
		assertEquals(R.style.Theme_Android_Black, gsc.getCurrentThemeId());
		openDrawer(again.get(), gsc);
		// The new activity's drawer now shows Russian texts.
		assertTrue(texts(again.get()).toString(), texts(again.get()).containsAll(Arrays.asList("Новая игра", "Осталось карт")));

		pc = settings(again, 5);
		// The Appearance header now carries its Russian title.
		header(pc.get(), "Оформление");
		clickPref(pc.get(), "config_key_locale");
		chooseInList("English");
		pc.pause().stop().destroy();
		// Resume then pause, so the recreation the resume starts can be followed with next().
		again.resume().pause();
		ActivityController<? extends Activity> english = next(again.get());
		// Back in English, the table shows Cards left.
		assertTrue(texts(english.get()).toString(), texts(english.get()).contains("Cards left"));
	}

	/**
	 * Returns the intrinsic width of the first card view that has a drawable; it grows with the
	 * deck size setting, and 0 means no card has a picture yet.
	 */
	static int cardWidth(Activity game) {
		for (CardView c : AppRun.cards(game.getWindow().getDecorView())) {
			if (c.getDrawable() != null) {
				return c.getDrawable().getIntrinsicWidth();
			}
		}
		return 0;
	}

	@Test
	public void aProfileKeepsNameAndAvatarAndALockedAvatarWaitsForCredits() throws Exception {
		ActivityController<? extends Activity> gc = AppRun.start(0);
		// Player 0's table cell. The first tap only shows the tap-again toast; the second opens
		// the profile.
		View you = gc.get().getWindow().getDecorView().findViewWithTag("tablePlayer_0");
		you.performClick();
		AppRun.idle();
		assertNull("one tap only hints", shadowOf(gc.get()).getNextStartedActivity());
		assertEquals(gc.get().getString(R.string.dialog_click_again), ShadowToast.getTextOfLatestToast());
		you.performClick();
		gc.pause();
		ActivityController<? extends Activity> pc = next(gc.get());
		Activity pa = pc.get();
		// The whole screen's text in order, which pins down the preference rows clicked by index
		// below.
		assertEquals("[Player profile, Name, You, Avatar, Show avatar, Show the picture next to the name]", texts(pa).toString());

		// Row 0 is the name; its dialog's edit field takes the new name, and the positive button
		// saves it.
		clickItem(shownList(pa), 0);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(android.R.id.edit)).setText("Alice");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// Avatar 3 is picked, then row 2 is clicked.
		pick(pa, 3);
		clickItem(shownList(pa), 2);

		// Avatar 17 costs 50 credits; the balance is 0, so the shop only tells so.
		pick(pa, 17);
		// With the balance too low, the dialog states the balance and shows no positive button.
		AlertDialog paid = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts(paid).get(0), dialogTexts(paid).get(0).contains("0 credits"));
		assertFalse(paid.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		paid.dismiss();
		// The free avatar 3 is picked again before leaving.
		pick(pa, 3);
		pc.pause().stop().destroy();
		gc.resume();
		// The new name reaches the table only after the game resumes, so the test polls for it.
		AppRun.until("the new name", () -> texts(gc.get()).contains("Alice"));
		ImageView photo = (ImageView) gc.get().getWindow().getDecorView().findViewWithTag("tablePlayer_0").findViewById(R.id.photoPlayer);
		assertEquals(View.VISIBLE, photo.getVisibility());
		assertEquals("ic_contact_picture_3", photo.getTag());
		// The avatar id is also kept in the profile's fields, read here through getProfile(1).
		assertEquals("ic_contact_picture_3", controller().getGameScreenController(0).getProfile(1).fields.get("picture_normal_id"));

		// With 60 credits the shop opens it for 50.
		controller().getConfiguration().addCredits(60);
		// Two taps, as before, open the profile again.
		you.performClick();
		you.performClick();
		gc.pause();
		pc = next(gc.get());
		pa = pc.get();
		pick(pa, 17);
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		// Buying takes 50 of the 60 credits, leaving 10.
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals(10, controller().getConfiguration().getCredits());
		pc.pause().stop().destroy();
		gc.resume();
		// The same ImageView found earlier is polled until its tag names avatar 17.
		AppRun.until("the bought avatar", () -> "ic_contact_picture_17".equals(photo.getTag()));
	}

	/** Selects the avatar and taps it, as the gallery does for a user. */
	static void pick(Activity pa, int position) {
		// Selection alone is not a pick; the item click that follows is what the profile screen
		// acts on.
		Gallery g = (Gallery) pa.findViewById(R.id.gallery);
		g.setSelection(position);
		// The gallery reports the selection when it is laid out, on the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The position is passed as both the position and the item id.
		g.performItemClick(g.getSelectedView(), position, position);
		AppRun.idle();
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() throws Exception {
		// In game 4's settings, About is found by its title under the Other header.
		ActivityController<? extends Activity> gc = AppRun.start(4);
		ActivityController<? extends Activity> pc = settings(gc, 4);
		header(pc.get(), "Other");
		clickPref(pc.get(), "About");
		Dialog about = ShadowDialog.getLatestDialog();
		// Compares the whole About text after trimming the surrounding whitespace.
		assertEquals("Card Games\nVersion 1.0\n\nSolitaire, Spider, FreeCell, Pyramid, Nine, Thousand and Durak in one app.\n"
				+ "Play against the computer and earn credits for new avatars.", ((TextView) about.findViewById(R.id.text)).getText().toString().trim());
	}
}
