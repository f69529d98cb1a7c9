package ru.belnotra.atlas.android.shared;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.CloudConfiguration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;

/** What the shared-screen tests do as a user: tap menu items, slide the drawer, press BACK, pick preferences. */
final class SharedRun {
	private SharedRun() {
	}

	/**
	 * Drops the app's controller and configuration. Robolectric makes a new App for each test, but
	 * those two are static singletons and would carry one test's context, preferences and game
	 * screens into the next test.
	 */
	static void dropSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {AndroidController.class, CloudConfiguration.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Builds the app's singletons anew for this test's App. */
	static void freshApp() throws Exception {
		AppRun.newProcess();
	}

	static Controller controller() {
		return App.i().getAppInitializer().getController();
	}

	static View menuView(View v, int id) {
		if (v.getTag() instanceof MenuViewsItem && ((MenuViewsItem) v.getTag()).menuItem.getItemId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = menuView(((ViewGroup) v).getChildAt(i), id);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Taps the visible menu item (drawer cell or action-bar button). */
	static void tap(Activity a, int id) {
		View v = menuView(a.getWindow().getDecorView(), id);
		assertNotNull("no menu item " + id, v);
		v.performClick();
		AppRun.idle();
	}

	/** Runs frames until the condition holds: the drawer slides only while the window is drawn. */
	static void frames(Activity a, String what, Callable<Boolean> condition) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(new Canvas(bitmap));
			Thread.sleep(1);
		}
	}

	static void drawer(Activity a, GameScreenController gsc, boolean open) throws Exception {
		frames(a, open ? "the drawer to open" : "the drawer to shut", () -> gsc.isOpenMenu() == open);
	}

	/** Waits until the game thread has nothing left to do and the table is unlocked. */
	static void settle(Activity a, GameScreenController gsc) throws Exception {
		frames(a, "the game to settle", () -> !gsc.isLockScreen() && gsc.getGameManager().stackFaze.isEmpty());
	}

	static void openDrawer(Activity a, GameScreenController gsc) throws Exception {
		if (!gsc.isOpenMenu()) {
			tap(a, 12);
			drawer(a, gsc, true);
		}
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppRun.idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup();
	}

	static void clickItem(ListView lv, int pos) {
		ListAdapter a = lv.getAdapter();
		lv.performItemClick(a.getView(pos, null, lv), pos, a.getItemId(pos));
		AppRun.idle();
	}

	/** The list of the settings screen shown last (headers or a fragment's preferences). */
	static ListView shownList(Activity pa) {
		if (pa instanceof PreferenceActivity && ((PreferenceActivity) pa).getListView().isShown()
				&& ((PreferenceActivity) pa).getListView().getAdapter() != null) {
			return ((PreferenceActivity) pa).getListView();
		}
		List<Fragment> fs = pa.getFragmentManager().getFragments();
		return (ListView) fs.get(fs.size() - 1).getView().findViewById(android.R.id.list);
	}

	/** Taps the preference with that key or title. */
	static void clickPref(Activity pa, String key) {
		ListView lv = shownList(pa);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof Preference && !(o instanceof PreferenceCategory) && (key.equals(((Preference) o).getKey()) || key.equals(String.valueOf(((Preference) o).getTitle())))) {
				clickItem(lv, i);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	static void chooseInList(String entry) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (entry.equals(lv.getAdapter().getItem(i).toString())) {
				clickItem(lv, i);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	static List<String> dialogTexts(Dialog d) {
		return AppRun.texts(d.getWindow().getDecorView());
	}

	static List<String> texts(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}
}
