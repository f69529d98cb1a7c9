package ru.belnotra.atlas.android.nine;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.cardsdk.android.g4.widget.CardView;

@RunWith(RobolectricTestRunner.class)
public class NineExploreTest {
	@Test
	public void explore() throws Exception {
		Activity game = AppRun.start(0).get();
		System.out.println("Activity: " + game.getClass());
		final View root = game.getWindow().getDecorView();
		AppRun.until("the deal", () -> AppRun.cards(root).size() >= 12);
		Thread.sleep(2000);
		AppRun.idle();
		StringBuilder table = new StringBuilder();
		for (CardView c : AppRun.cards(root)) {
			table.append(c.imgResId == 0 ? "?" : game.getResources().getResourceEntryName(c.imgResId)).append(' ');
		}
		System.out.println("Texts: " + AppRun.texts(root));
		System.out.println("Cards: " + table);
	}
}
