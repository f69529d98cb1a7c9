package ru.belnotra.atlas.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.belnotra.atlas.android.activities.GameLoaderActivity;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.Customization;

/** Starts the app as Android does (App, then the launcher, then the game it opens) and waits on it. */
public final class AppRun {
	private AppRun() {
	}

	/**
	 * As a new process: statics outlive a test in the sandbox, so the app's singletons are dropped (the running
	 * game's thread stopped) and built anew on this test's application.
	 */
	public static void newProcess() {
		try {
			Field controller = AndroidController.class.getDeclaredField("instance");
			controller.setAccessible(true);
			AndroidController old = (AndroidController) controller.get(null);
			GameScreenController gsc = old == null ? null
					: old.getGameScreenController(old.getConfiguration().getSelectedGame());
			if (gsc != null) {
				gsc.getGameManager().cancelGameThread();
			}
			for (Class<?> c : new Class<?>[] {AndroidController.class, CloudConfiguration.class, Customization.class}) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		App.i().setupEnvironment(RuntimeEnvironment.getApplication());
	}

	/** Chooses the game as the drawer leaves it chosen, then starts the app. */
	public static ActivityController<? extends Activity> start(int gameId) {
		App.i().getAppInitializer().getController().getConfiguration().setSelectedGame(gameId);
		return start();
	}

	/** Runs the launcher and returns the controller of the game activity that it started. */
	public static ActivityController<? extends Activity> start() {
		Activity loader = Robolectric.buildActivity(GameLoaderActivity.class).setup().get();
		idle();
		Intent intent = shadowOf(loader).getNextStartedActivity();
		assertNotNull("the launcher started no game", intent);
		ActivityController<? extends Activity> game = Robolectric.buildActivity(activityClass(intent), intent).setup();
		idle();
		return game;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the game thread works (20 s at most). */
	public static void until(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** The card views shown under the view. */
	public static List<CardView> cards(View root) {
		List<CardView> out = new ArrayList<CardView>();
		collect(root, CardView.class, out);
		return out;
	}

	/** The texts of the visible text views under the view. */
	public static List<String> texts(View root) {
		List<TextView> views = new ArrayList<TextView>();
		collect(root, TextView.class, views);
		List<String> out = new ArrayList<String>();
		for (TextView v : views) {
			if (v.isShown() && v.getText().length() > 0) {
				out.add(v.getText().toString());
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static <T> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add((T) v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, out);
			}
		}
	}
}
