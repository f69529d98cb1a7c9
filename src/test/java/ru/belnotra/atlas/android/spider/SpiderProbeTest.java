package ru.belnotra.atlas.android.spider;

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
public class SpiderProbeTest {
	@Test
	public void probe() throws Exception {
		Activity game = AppRun.start(4).get();
		System.out.println("Activity: " + game.getClass());
		final View root = game.getWindow().getDecorView();
		AppRun.until("the deal", () -> AppRun.cards(root).size() >= 54);
		StringBuilder sb = new StringBuilder();
		for (CardView c : AppRun.cards(root))
			sb.append(c.imgResId == 0 ? "?" : game.getResources().getResourceEntryName(c.imgResId)).append(' ');
		System.out.println("Texts: " + AppRun.texts(root));
		System.out.println("Cards (" + AppRun.cards(root).size() + "): " + sb);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("shot", "/tmp/b-spider/probe.png"));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
