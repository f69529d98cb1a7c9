package ru.belnotra.atlas.android.pyramid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.cardsdk.android.g4.widget.CardView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PyramidExploreTest {
	@Test
	public void explore() throws Exception {
		Activity game = AppRun.start(6).get();
		System.out.println("Activity " + game.getClass());
		final View root = game.getWindow().getDecorView();
		AppRun.until("deal", () -> AppRun.cards(root).size() >= 52);
		StringBuilder sb = new StringBuilder();
		for (CardView c : AppRun.cards(root)) {
			sb.append(c.imgResId == 0 ? "?" : game.getResources().getResourceEntryName(c.imgResId)).append(c.isShown() ? "" : "(h)").append(' ');
		}
		System.out.println("Texts: " + AppRun.texts(root));
		System.out.println("Cards: " + sb);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("/tmp/b-pyramid/explore.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
