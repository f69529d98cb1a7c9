package ru.belnotra.atlas.android.durak;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.cardsdk.android.g4.widget.CardView;

@RunWith(RobolectricTestRunner.class)
public class DurakJobsTest {

	@Test
	public void explore() throws Exception {
		Activity game = AppRun.start(3).get();
		System.out.println("Activity: " + game.getClass());
		final View root = game.getWindow().getDecorView();
		AppRun.until("the deal", () -> AppRun.cards(root).size() >= 36);
		List<CardView> cards = AppRun.cards(root);
		StringBuilder table = new StringBuilder();
		for (CardView c : cards) {
			table.append(c.imgResId == 0 ? "?" : game.getResources().getResourceEntryName(c.imgResId)).append(' ');
		}
		System.out.println("Texts: " + AppRun.texts(root));
		System.out.println("Cards (" + cards.size() + "): " + table);
	}
}
