package ru.belnotra.atlas.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivity;
import ru.belnotra.cardsdk.android.g4.widget.CardView;

/** Starts the app as README says: prints what the screen holds and saves a screenshot under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void opensTheFirstGameWithItsTableDealt() throws Exception {
		Activity game = AppRun.start().get();
		assertEquals(SolitaireActivity.class, game.getClass());
		final View root = game.getWindow().getDecorView();
		// The deal ends with the last card of each of the seven columns turned face up.
		AppRun.until("the deal", () -> faceUp(game, root) == 7);
		// The deal's card flights end on the main looper's clock; a moving card stays hidden until its flight ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		List<CardView> cards = AppRun.cards(root);
		StringBuilder table = new StringBuilder();
		for (CardView c : cards) {
			if (c.imgResId != 0) {
				table.append(game.getResources().getResourceEntryName(c.imgResId)).append(' ');
			}
		}
		System.out.println("Game: " + game.getString(R.string.solit_game_name));
		System.out.println("Texts: " + AppRun.texts(root));
		System.out.println("Cards on the table (" + cards.size() + "): " + table);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		assertTrue(file.length() > 0);
	}

	static int faceUp(Activity game, View root) {
		int n = 0;
		for (CardView c : AppRun.cards(root)) {
			if (c.imgResId != 0 && game.getResources().getResourceEntryName(c.imgResId).matches(".*_c\\d+s\\d_d0")) {
				n++;
			}
		}
		return n;
	}
}
