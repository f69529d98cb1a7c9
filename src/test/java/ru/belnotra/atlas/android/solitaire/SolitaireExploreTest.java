package ru.belnotra.atlas.android.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivityController;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolitaireExploreTest {
	@Test
	public void explore() throws Exception {
		Activity game = AppRun.start(2).get();
		final View root = game.getWindow().getDecorView();
		final SolitaireActivityController gsc = (SolitaireActivityController) App.i().getAppInitializer().getController().getGameScreenController(2);
		final SolitaireGameManager gm = (SolitaireGameManager) gsc.getGameManager();
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 200 && (gsc.isLockScreen() || !gm.stackFaze.isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		System.out.println("locked=" + gsc.isLockScreen() + " stack=" + gm.stackFaze + " ms=" + (System.currentTimeMillis() - t0));
		for (Smart s : gm.getSmartsMap().values()) {
			StringBuilder b = new StringBuilder();
			for (Card c : s.getCards()) b.append(c.getType()).append('/').append(c.getSuit()).append(c.isAttr(2) ? "u " : "d ");
			System.out.println(s.getId() + " name=" + s.getName() + ": " + b);
		}
		System.out.println("Texts: " + AppRun.texts(root));
		shot(root, "explore1");
	}

	static void shot(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("/tmp/b-solitaire/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
