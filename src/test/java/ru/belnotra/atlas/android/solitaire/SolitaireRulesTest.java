/*
 * Checks the scoring and move rules that the job tests depend on, by calling the game manager, the
 * two referees and the piles directly rather than through taps. Referees are built fresh,
 * initialised against the running game's manager and config, and reset with `release` before their
 * status is checked. Preferences changed during a test are read by the referee at its next call,
 * which lets one test cover both draw counts. Card lists are turned into "[type/suit, …]" strings
 * by `text` for comparison.
 */
package ru.belnotra.atlas.android.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.solitaire.Referee;
import ru.belnotra.atlas.android.game.solitaire.RefereeStandart;
import ru.belnotra.atlas.android.game.solitaire.RefereeVegas;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;

/** The rules the jobs rest on, through Solitaire's own manager, referees and piles. */
@RunWith(RobolectricTestRunner.class)
public class SolitaireRulesTest {
	/**
	 * Each test starts a real game so that piles, config and statistics exist for the referees and
	 * the manager to use.
	 */
	private final SolitaireRun s = new SolitaireRun();

	@Before
	public void newProcess() {
		SolitaireRun.newProcess();
	}

	private Referee referee(Referee r) {
		// Binds the given referee to the running manager and its config so that it reads the same
		// preferences as the game.
		return r.init(s.gm, (SolitaireConfig) s.gm.getGameConfig());
	}

	@Test
	public void standardScoringPaysEachKindOfMoveAndFinesTheTurnsOfTheStock() {
		s.start();
		Smart column = s.smart(1), other = s.smart(2), home = s.smart(8), deck = s.smart(12), waste = s.smart(13);
		Referee r = referee(new RefereeStandart());
		r.release();
		r.move(waste, column);
		// Starting from 0, the waste-to-column move and the two column moves add up to 10.
		r.move(column, column);
		r.move(column, other);
		assertEquals(10, r.getStatus().score);
		r.move(column, home);
		r.move(waste, home);
		r.move(home, column);
		// 10 + 10 (column to home) + 10 (waste to home) − 15 (home back to a column) = 15.
		assertEquals(15, r.getStatus().score);
		r.move(home, column);
		assertEquals("never below zero", 0, r.getStatus().score);
		r.getStatus().score = 150;
		// Turning the waste back while drawing one costs 100: 150 → 50.
		r.move(waste, deck);
		assertEquals("turning the waste back drawing one", 50, r.getStatus().score);
		SolitaireRun.pref(R.string.config_key_draw, 3);
		for (int i = 0; i < 4; i++)
			r.viewDeck();
		r.move(waste, deck);
		assertEquals("four turns drawing three are free", 50, r.getStatus().score);
		// A fifth pass drawing three is charged 20: 50 → 30.
		r.viewDeck();
		r.move(waste, deck);
		assertEquals(30, r.getStatus().score);
		for (int i = 0; i < 10; i++)
			r.onTick();
		assertEquals("two points every ten seconds", 28, r.getStatus().score);
		assertEquals(10, r.getStatus().time);
		r.release();
		// `release` starts the next deal from 0 in standard scoring.
		assertEquals(0, r.getStatus().score);
	}

	@Test
	public void vegasChargesEachDealKeepsTheBalanceWhenSetAndLimitsThePasses() {
		s.start();
		Smart column = s.smart(1), other = s.smart(2), home = s.smart(8);
		Referee r = referee(new RefereeVegas());
		r.release();
		// Vegas charges 52 at each `release`.
		assertEquals(-52, r.getStatus().score);
		r.move(column, home);
		r.move(column, other);
		r.move(home, column);
		r.move(home, column);
		// The four moves net −5 against the charge: −52 − 5 = −57, with no floor at zero.
		assertEquals("no floor at zero", -57, r.getStatus().score);
		r.getStatus().score = 40;
		r.release();
		assertEquals("without the balance kept each deal starts at -52", -52, r.getStatus().score);
		SolitaireRun.pref(R.string.config_key_savescore, true);
		r.release();
		assertEquals(-52, r.getStatus().score);
		r.getStatus().score = 40;
		r.release();
		// With the balance kept, the charge is taken from the last score: 40 − 52 = −12.
		assertEquals(-12, r.getStatus().score);
		assertTrue(r.isAvailableViewDeck());
		r.viewDeck();
		assertFalse("drawing one, one pass only", r.isAvailableViewDeck());
		SolitaireRun.pref(R.string.config_key_draw, 3);
		// Changing the draw count is read at once; the one pass already made counts, so two more
		// passes reach the limit of three.
		assertTrue(r.isAvailableViewDeck());
		r.viewDeck();
		r.viewDeck();
		assertFalse("drawing three, three passes", r.isAvailableViewDeck());
		// the stock refuses a second pass drawing one in Vegas
		SolitaireRun.pref(R.string.config_key_draw, 1);
		SolitaireRun.pref(R.string.config_key_savescore, false);
		SolitaireRun.pref(R.string.config_key_scoring, 2);
		s.tapMenu(2);
		// The loop runs 25 times, one more than the 24 cards in the stock, to empty the stock into
		// the waste.
		for (int i = 0; i <= 24; i++)
			s.gm.drawDeck();
		s.settle();
		assertEquals(24, s.cards(SolitaireRun.WASTE).size());
		// With no pass left, a tap on the empty stock must not turn the waste back; the stock's
		// blank view shows drawable level 1 instead.
		s.tapDeck();
		assertEquals(24, s.cards(SolitaireRun.WASTE).size());
		assertEquals(0, s.cards(SolitaireRun.DECK).size());
		assertEquals(1, s.gsc.cardLayouts.get(SolitaireRun.DECK).getBlankView().getDrawable().getLevel());
	}

	@Test
	public void columnsTakeTheOtherColourOneLowerEmptyOnesKingsAndHomesBuildUpBySuit() {
		s.start();
		// Lays out the seven columns from left to right; column 3 is left empty and 14/4 sits
		// alone in column 5.
		s.layOut(new int[][][] {{{9, 3}}, {{13, 1}, {8, 1}, {7, 4}}, {}, {{12, 3}, {2, 4}}, {{14, 4}}, {{8, 4}}, {{10, 2}}});
		Card nineDiamonds = s.card(9, 3);
		assertEquals("[8/1, 7/4]", text(s.gm.getCardsAvailableForMove(s.card(8, 1), nineDiamonds)));
		assertEquals("a run moves from its card that fits", "[8/1, 7/4]", text(s.gm.getCardsAvailableForMove(s.card(7, 4), nineDiamonds)));
		assertEquals("same colour", "", text(s.gm.getCardsAvailableForMove(s.card(8, 4), nineDiamonds)));
		assertEquals("one higher", "", text(s.gm.getCardsAvailableForMove(s.card(10, 2), nineDiamonds)));
		// An empty column's last card serves as the drop target; it only accepts a King, which
		// brings its whole run along.
		Card emptyColumn = s.smart(3).getLastCard();
		assertEquals("", text(s.gm.getCardsAvailableForMove(s.card(12, 3), emptyColumn)));
		assertEquals("[13/1, 8/1, 7/4]", text(s.gm.getCardsAvailableForMove(s.card(13, 1), emptyColumn)));
		// a card goes home by itself: the manager finds the home and writes its id into the target
		Card anyHome = new Card();
		// No Ace of that suit is home yet, so 2/4 has nowhere to go and the result is null.
		assertNull(s.gm.getCardsAvailableForMove(s.card(2, 4), anyHome));
		assertEquals("[14/4]", text(s.gm.getCardsAvailableForMove(s.card(14, 4), anyHome)));
		s.smart(anyHome.getWhose()).addCard(s.card(14, 4));
		// Column 5 is emptied so that 14/4 is only on its home pile; then 2/4 can build on it.
		s.smart(5).removeAllCards();
		assertEquals("[2/4]", text(s.gm.getCardsAvailableForMove(s.card(2, 4), new Card())));
		assertNull("only the top card goes home", s.gm.getCardsAvailableForMove(s.card(12, 3), new Card()));
		assertNull("nothing is put on the waste", s.smart(SolitaireRun.WASTE).getCardsAvailableForImp(s.card(2, 4), null));
	}

	@Test
	public void undoTakesBackAMoveWithTheCardItTurnedUpAndTheScore() {
		s.startKnownDeal();
		s.tapDeck();
		s.touch(s.card(14, 2));
		String[] column = s.pile(2).split(" ");
		assertEquals("the card under the Ace turns up", 'u', column[0].charAt(column[0].length() - 1));
		assertEquals("15", s.text(R.id.score_text));
		s.gm.onUndoRedo(false);
		s.settle();
		assertEquals("13/2d 14/2u", s.pile(2));
		assertEquals("0", s.text(R.id.score_text));
		s.gm.onUndoRedo(false);
		s.settle();
		assertEquals(24, s.cards(SolitaireRun.DECK).size());
		s.gm.onUndoRedo(true);
		s.gm.onUndoRedo(true);
		s.settle();
		assertEquals("14/2u", s.pile(8));
		assertEquals("15", s.text(R.id.score_text));
	}

	@Test
	public void aFinishedAndAnAbandonedGameAreCountedWithTheBestRecordFirstAndResetKeepsTheId() {
		s.start();
		s.nearTheEnd();
		s.touch(s.card(12, 4));
		s.referee().getStatus().score = 500;
		s.answer("6", DialogInterface.BUTTON_POSITIVE);
		s.answer("3", DialogInterface.BUTTON_POSITIVE);
		s.tapDeck();
		s.tapMenu(1);
		s.answer("dialogConfirmNewgame", DialogInterface.BUTTON_POSITIVE);
		Statistic timed = s.gm.getStatisticList().getStatisticAt(SolitaireGameManager.STAT_SCORE_ON_TIME);
		assertEquals(2, timed.getTotalGame());
		assertEquals(1, timed.getWinning());
		assertEquals("50", timed.getWinningPercentage());
		assertEquals(2, timed.getRecordSize());
		// The finished game's score was set to 500 before it ended; the abandoned deal adds a
		// record of 0.
		assertTrue(timed.getRecordAt(0).getScore() >= 570);
		assertEquals(0, timed.getRecordAt(1).getScore());
		// Adds twelve records, 0 to 110; the list keeps the best ten, so after the best record
		// come 110 down to 30, and 20, 10 and both 0s are dropped.
		for (int i = 0; i < 12; i++)
			timed.addRecord(i * 10);
		assertEquals(10, timed.getRecordSize());
		assertEquals(110, timed.getRecordAt(1).getScore());
		assertEquals(30, timed.getRecordAt(9).getScore());
		Bundle which = new Bundle();
		which.putInt("position", SolitaireGameManager.STAT_SCORE_ON_TIME);
		// Calls the dialog listener as the reset confirmation ("4") would, with the statistic's
		// position passed in the bundle.
		s.gsc.onClick(null, DialogInterface.BUTTON_POSITIVE, 4, which);
		s.settle();
		// The statistics are read back from the config, so the reset must also be saved, not just
		// held in memory.
		StatisticList saved = (StatisticList) ((SolitaireConfig) s.gm.getGameConfig()).loadStatistic();
		Statistic reset = saved.getStatisticAt(SolitaireGameManager.STAT_SCORE_ON_TIME);
		assertEquals(SolitaireGameManager.STAT_SCORE_ON_TIME, reset.getId());
		assertEquals(0, reset.getTotalGame());
		assertEquals(0, reset.getRecordSize());
		assertEquals("0", reset.getWinningPercentage());
	}

	private static String text(List<Card> cards) {
		StringBuilder b = new StringBuilder("[");
		if (cards != null)
			for (Card c : cards)
				b.append(b.length() > 1 ? ", " : "").append(c.getType()).append('/').append(c.getSuit());
		// Both null and empty lists give "", so a refused move compares equal either way.
		return cards == null || cards.isEmpty() ? "" : b.append(']').toString();
	}
}
