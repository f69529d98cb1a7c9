package ru.belnotra.atlas.android.freecell;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.cardsdk.android.g4.widget.CardView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeCellExploreTest {
	@Test
	public void explore() throws Exception {
		Activity game = AppRun.start(5).get();
		System.out.println("Activity: " + game.getClass());
		final View root = game.getWindow().getDecorView();
		AppRun.until("the deal", () -> AppRun.cards(root).size() >= 52);
		List<CardView> cards = AppRun.cards(root);
		StringBuilder table = new StringBuilder();
		for (CardView c : cards) {
			table.append(c.imgResId == 0 ? "?" : game.getResources().getResourceEntryName(c.imgResId)).append(' ');
		}
		System.out.println("Texts: " + AppRun.texts(root));
		System.out.println("Cards (" + cards.size() + "): " + table);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("/tmp/b-freecell/explore.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
