package ru.belnotra.atlas.android.thousand;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.cardsdk.android.g4.widget.CardView;

@RunWith(RobolectricTestRunner.class)
public class ThousandProbeTest {
	@Test
	public void probe() throws Exception {
		Activity game = AppRun.start(1).get();
		System.out.println("Activity: " + game.getClass());
		final View root = game.getWindow().getDecorView();
		for (int i = 0; i < 100; i++) { AppRun.idle(); Thread.sleep(50); }
		System.out.println("Texts: " + AppRun.texts(root));
		StringBuilder sb = new StringBuilder();
		for (CardView c : AppRun.cards(root)) sb.append(c.imgResId == 0 ? "?" : game.getResources().getResourceEntryName(c.imgResId)).append(c.isShown() ? "" : "(h)").append(' ');
		System.out.println("Cards: " + sb);
	}
}
