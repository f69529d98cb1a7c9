/*
 * Checks the rules the jobs rest on, using Pyramid's own manager, smarts and referees on the
 * seed-1 deal. @Before starts screen 6 with untimed play, fixes the deal and keeps handles to the
 * bottom row and to home, stock and waste. Fresh referees are fed moves between these smarts, so
 * their score chain, turn-back fine, clock and pass limit are checked without the screen. The
 * manager's getCardsAvailableForMove and getTargetCards are called directly; taps only make real
 * moves before placeholders, undo and statistics are checked.
 */
package ru.belnotra.atlas.android.pyramid;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.belnotra.atlas.android.pyramid.PyramidPlay.gm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.game.pyramid.PyramidSmart;
import ru.belnotra.atlas.android.game.pyramid.Referee;
import ru.belnotra.atlas.android.game.pyramid.RefereeStandart;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;

/** The rules Pyramid's jobs rest on, through its own manager, smarts and referees, on a known deal. */
@RunWith(RobolectricTestRunner.class)
public class PyramidRulesTest {
	private PyramidPlay p;
	private Smart row;
	private Smart home;
	private Smart stock;
	private Smart waste;

	@Before
	public void knownDeal() throws Exception {
		PyramidPlay.newProcess();
		PyramidPlay.timed(false);
		p = new PyramidPlay(AppRun.start(6).get());
		p.fixedDeal(1);
		// Row 6 is the bottom row, whose 7 cards start uncovered.
		row = gm().getRowSmarts().get(6);
		home = p.smart(2);
		stock = p.smart(3);
		waste = p.smart(4);
	}

	private static PyramidConfig config() {
		return (PyramidConfig) gm().getGameConfig();
	}

	@Test
	public void standardScoringChainsHomeMovesFinesTurnBacksAndTimeAndAllowsThreePasses() {
		RefereeStandart r = new RefereeStandart();
		r.init(gm(), config());
		// Consecutive home moves score 10, 13, 16, each 3 more than the last: 39.
		r.move(row, home);
		r.move(waste, home);
		r.move(row, home);
		assertEquals(10 + 13 + 16, r.getStatus().score);
		// A draw restarts the chain, so the next home move adds 10 (49) and home to home adds
		// nothing.
		r.drawDeck();
		r.move(row, home);
		r.move(home, home);
		assertEquals(49, r.getStatus().score);
		// Waste to stock is a turn-back: 20 off and one more in returnDeckCount; two more take 29
		// - 40, which stops at 0.
		r.move(waste, stock);
		assertEquals(29, r.getStatus().score);
		assertEquals(1, r.getStatus().returnDeckCount);
		r.move(waste, stock);
		r.move(waste, stock);
		assertEquals(0, r.getStatus().score);

		r.getStatus().score = 5;
		// Nine ticks cost nothing and the tenth costs 2 (5 to 3); 20 more ticks cost 4, but the
		// score stays at 0 rather than -1, while time counts all 30 ticks.
		for (int i = 0; i < 9; i++) {
			r.onTick();
		}
		assertEquals(5, r.getStatus().score);
		r.onTick();
		assertEquals(3, r.getStatus().score);
		for (int i = 0; i < 20; i++) {
			r.onTick();
		}
		assertEquals(0, r.getStatus().score);
		assertEquals(30, r.getStatus().time);

		// The standard referee allows three passes through the stock, then refuses.
		for (int pass = 1; pass <= 3; pass++) {
			assertTrue(r.isAvailableViewDeck());
			r.viewDeck();
		}
		assertFalse(r.isAvailableViewDeck());
	}

	@Test
	public void noScoreRefereeCountsNothingAndNeverCrossesTheStock() {
		// The base Referee never changes the score and allows any number of passes.
		Referee r = new Referee().init(gm(), config());
		r.move(row, home);
		r.move(waste, stock);
		for (int i = 0; i < 10; i++) {
			r.viewDeck();
		}
		assertEquals(0, r.getStatus().score);
		assertTrue(r.isAvailableViewDeck());
	}

	@Test
	public void pairsOfThirteenFromRowsAndWasteAndKingsAloneGoHomeButNothingElse() {
		Card five = p.freeCard(5);
		Card eight = p.freeCard(8);
		// The result lists the target card first, then the moved card.
		assertEquals(Arrays.asList(eight, five), gm().getCardsAvailableForMove(five, eight));
		assertTrue(gm().getCardsAvailableForMove(p.freeCard(12), p.freeCard(4)).isEmpty());

		Card king = p.drawUntil(c -> c.getWeight() == 13);
		// A blank target with no owner stands for a drop on an empty place; a king there is
		// redirected to home, but a five alone isn't.
		Card target = new Card();
		target.setWhose(0);
		assertEquals(Arrays.asList(king), gm().getCardsAvailableForMove(king, target));
		assertEquals(home.getId(), target.getWhose());
		target.setWhose(0);
		assertTrue(gm().getCardsAvailableForMove(five, target).isEmpty());

		Card drawn = p.drawUntil(p::pairsWithFree);
		Card mate = p.freeCard(13 - drawn.getWeight());
		assertEquals(Arrays.asList(mate, drawn), gm().getCardsAvailableForMove(drawn, mate));
		assertEquals(Arrays.asList(drawn, mate), gm().getCardsAvailableForMove(mate, drawn));

		p.tap(five);
		p.tap(eight);
		Card fromHome = ((PyramidSmart) home).getLastCard();
		Card pyramidMate = p.freeCard(13 - fromHome.getWeight());
		// A card already home can't pair with a pyramid card.
		assertTrue(gm().getCardsAvailableForMove(fromHome, pyramidMate).isEmpty());
	}

	@Test
	public void onlyUncoveredCardsAreTargetsAndARemovedCardKeepsItsPlaceForUndo() {
		Card five = p.freeCard(5);
		Card eight = p.freeCard(8);
		List<Integer> deal = p.rowIds();
		// A free five can target any free card and the tops of home and waste, and no covered
		// card.
		HashSet<Card> targets = new HashSet<Card>(gm().getTargetCards(five));
		HashSet<Card> expected = new HashSet<Card>(p.free());
		expected.add(((PyramidSmart) home).getLastCard());
		expected.add(((PyramidSmart) waste).getLastCard());
		assertEquals(expected, targets);

		int slot = ((List<Card>) row.getCards()).indexOf(five);
		p.tap(five);
		p.tap(eight);
		// A removed card leaves a placeholder in its slot, with flag 512 and the same id, so the
		// row keeps 7 cards and rowIds is unchanged.
		assertEquals(7, row.getCardsSize());
		Card placeholder = ((PyramidSmart) row).getCardAt(slot);
		assertTrue(placeholder.isAttr(512));
		assertEquals(five.getId(), placeholder.getId());
		assertEquals(deal, p.rowIds());
		p.menu(10);
		p.waitIdle();
		// Undo puts the same Card object back in its slot and clears the flag.
		assertSame(five, ((PyramidSmart) row).getCardAt(slot));
		assertFalse(five.isAttr(512));
	}

	@Test
	public void anAbandonedGameCountsAsALossOnlyOnceAMoveWasMade() {
		// Statistic 1 is the untimed one that @Before selects; statistic 0 must stay untouched.
		Statistic untimed = gm().getStatisticList().getStatisticAt(1);
		// With no move made, New game asks nothing and counts no game.
		p.menu(1);
		p.waitIdle();
		assertNull(p.dialog("dialogConfirmNewgame"));
		assertEquals(0, untimed.getTotalGame());
		p.step();
		// After one move, a confirmed New game counts the abandoned game as one loss.
		p.menu(1);
		p.press("dialogConfirmNewgame", BUTTON_POSITIVE);
		p.waitIdle();
		assertEquals(1, untimed.getTotalGame());
		assertEquals(0, untimed.getWinning());
		assertEquals(1, untimed.getLoss());
		assertEquals(0, gm().getStatisticList().getStatisticAt(0).getTotalGame());
	}
}
