/*
 * Checks Spider's move rules by calling the game manager and the column piles directly, on a
 * two-suit game whose table arrange rebuilds for each case. offer turns the list from
 * getCardsAvailableForMove into card names, keeping a null answer apart from an empty text.
 */
package ru.belnotra.atlas.android.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.belnotra.atlas.android.spider.Spider.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.spider.SpiderSmart;
import ru.belnotra.cardsdk.game.Card;

/** Spider's move rules, asked of SpiderGameManager and SpiderSmart on a table laid out for each case. */
@RunWith(RobolectricTestRunner.class)
public class SpiderRulesTest {
	@Before
	public void twoSuitsGame() throws Exception {
		newProcess();
		setLevel(1);
		AppRun.start(4);
		settle("the deal");
	}

	/**
	 * Index 0 is the bottom card of the column.
	 */
	private static Card at(int column, int index) {
		return ((List<Card>) pile(column).getCards()).get(index);
	}

	private static String offer(Card src, Card target) {
		List<Card> cards = gm().getCardsAvailableForMove(src, target);
		if (cards == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (Card c : cards)
			sb.append(sb.length() > 0 ? " " : "").append(name(c));
		return sb.toString();
	}

	@Test
	public void aColumnTakesACardOneRankLowerOfAnySuitAndOnlyOneSuitRuns() {
		arrange(false, "T1", "K1 94", "K1 91 84", "94 84 74", "81- 74 64 54", "K4 71");
		assertEquals("94", offer(top(2), top(1)));
		assertEquals("", offer(at(3, 1), top(1)));
		assertEquals("84", offer(top(3), top(2)));
		assertEquals("94 84 74", offer(at(4, 0), top(1)));
		// From the 7-6-5 run of suit 4 onto a 7, only 6 and 5 are offered, the part of the run
		// that fits the target.
		assertEquals("64 54", offer(at(5, 1), top(6)));
		// A face-down card is refused even when its rank fits.
		assertEquals("", offer(at(5, 0), top(2)));
		assertEquals("", offer(top(4), top(1)));
		// A home (11) and the stock answer null, not an empty list.
		assertNull(offer(top(1), pile(11).getBlankCard()));
		assertNull(offer(top(1), pile(DECK).getBlankCard()));
	}

	@Test
	public void anEmptyColumnTakesAnyOneSuitRun() {
		arrange(false, "K4 Q4 J4", "T1 94", "", "51", "");
		Card empty = pile(5).getBlankCard();
		assertEquals("K4 Q4 J4", offer(at(1, 0), empty));
		assertEquals("51", offer(top(4), empty));
		// A Ten with a 9 of another suit is not one suit, so the empty column refuses it.
		assertEquals("", offer(at(2, 0), empty));
	}

	@Test
	public void onlyACompleteFaceUpRunOfOneSuitGoesHome() {
		arrange(false, "Q4- K1 Q1 J1 T1 91 81 71 61 51 41 31 21", "A1", "K4 Q4 J4 T4 94 84 74 64 54 44 34 24 A1",
				"K4 Q4- J4 T4 94 84 74 64 54 44 34 24 A4", "Q4 J4 T4 94 84 74 64 54 44 34 24 A4");
		// None of these goes home: column 3 ends in an Ace of another suit, column 4 hides its
		// Queen, and column 5 has no King.
		assertNull(((SpiderSmart) pile(3)).getCardsForMoveHome());
		assertNull(((SpiderSmart) pile(4)).getCardsForMoveHome());
		assertNull(((SpiderSmart) pile(5)).getCardsForMoveHome());

		List<Card> ace = new ArrayList<Card>(pile(2).getCards());
		// Moving the Ace completes King to Ace of suit 1; the run lands in home 18, Ace first,
		// home 17 stays empty and the Queen below turns up.
		gm().move(2, 1, ace, false);
		settle("the move");
		assertEquals("Q4", names(pile(1)));
		assertEquals("A1 21 31 41 51 61 71 81 91 T1 J1 Q1 K1", names(pile(18)));
		assertEquals(0, pile(17).getCardsSize());
	}

	@Test
	public void theStockDealsOneCardToEachColumnButNotWhileOneIsEmpty() {
		arrange(false, "K1", "K1", "K4", "K4", "Q1", "Q1", "Q4", "Q4", "J1", "");
		gm().deckDraw();
		settle("the refused deal");
		// With column 10 empty, all 95 cards stay in the stock and the wrong-move toast shows.
		assertEquals(95, pile(DECK).getCardsSize());
		assertEquals(0, pile(10).getCardsSize());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.spider_game_dialog_wrong_move_1),
				ShadowToast.getTextOfLatestToast());

		arrange(false, "K1", "K1", "K4", "K4", "Q1", "Q1", "Q4", "Q4", "J1", "J1");
		gm().deckDraw();
		settle("the deal");
		// Ten one-card columns leave 94 in the stock; one card to each gives 84, every column
		// shows two face-up cards, and each dealt card's owner is its column.
		assertEquals(84, pile(DECK).getCardsSize());
		for (int id = 1; id <= 10; id++)
			assertTrue(names(pile(id)), names(pile(id)).matches(".. ..") && top(id).getWhose() == id);
	}
}
