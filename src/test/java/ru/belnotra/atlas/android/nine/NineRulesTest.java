/*
 * Checks the Nine rules one by one against the game's own Referee, rows, computer players and
 * manager, without touching the screen. Each test starts the app fresh, waits for the player's
 * turn, and then sets its own position with layOut and give, using card ids of type × 10 + suit.
 * Phases are run straight from the manager's list, and the tests check the resulting scores,
 * dialogs and stored totals.
 */
package ru.belnotra.atlas.android.nine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.belnotra.atlas.android.nine.NineTable.*;

import android.app.DialogFragment;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.nine.NineGameDialog;
import ru.belnotra.atlas.android.game.nine.NineGameManager;
import ru.belnotra.atlas.android.game.nine.NineSmart;
import ru.belnotra.atlas.android.game.nine.Referee;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.RateManager;

/** The rules the Nine jobs rest on, through the game's own referee, rows, computer players and manager. */
@RunWith(RobolectricTestRunner.class)
public class NineRulesTest {
	/**
	 * Decor view of the game window, read by the round-dialog checks.
	 */
	private View mRoot;

	@Before
	public void startTheGame() {
		newProcess();
		mRoot = AppRun.start(0).get().getWindow().getDecorView();
		waitTurn(mRoot);
	}

	private static Card card(int id) {
		return manager().getPackOfCards().getCard(id);
	}

	/** The cards the rows take from a tap (no target) or from a drop onto the target card. */
	private static List<Card> fits(int id, Integer targetId) {
		// A tap is modelled as a blank card owned by seat 0, and a drop as the target card itself.
		Card target = targetId == null ? new Card() : card(targetId);
		if (targetId == null) {
			target.setWhose(0);
		}
		List<Card> cards = manager().getCardsAvailableForMove(card(id), target);
		// Both a null and an empty list mean the card does not fit.
		return cards == null || cards.isEmpty() ? null : cards;
	}

	private static int lead(String difficulty) {
		option(R.string.config_key_difficulty_level, difficulty);
		NineSmart east = smart(3);
		// The PASS bit in lead's result means the east seat passed; otherwise the chosen card's id
		// is returned.
		return (east.lead(manager()) & NineSmart.PASS) != 0 ? -1 : east.getCardResponse();
	}

	@Test
	public void theDealFillsTheBankFromEverySeatAndTheNineOfDiamondsStarts() {
		Referee referee = new Referee().init(manager(), (NineCustom) gsc().getGameCustom());
		List<NineSmart> seats = Arrays.asList(smart(1), smart(2), smart(3));
		for (NineSmart s : seats) {
			s.setScore(20);
		}
		layOut();
		// The second seat holds the nine of diamonds, so it must start.
		give(2, 93);
		referee.setDealing(seats);
		// Each of the 3 seats pays 1 into the bank: 20 becomes 19 and the bank holds 3.
		assertEquals(3, referee.getStatus().score);
		for (NineSmart s : seats) {
			assertEquals(19, s.getScore());
		}
		// Seat indices start at 0, so the holder, smart 2, is seat 1.
		assertEquals(1, referee.getStatus().getPlayerMove());
		assertEquals(1, referee.getStatus().getPlayerBeginRound());
		referee.nextMove(seats);
		assertEquals(2, referee.getStatus().getPlayerMove());
		referee.nextMove(seats);
		// Moves go from seat 1 to 2 and then wrap around to 0.
		assertEquals(0, referee.getStatus().getPlayerMove());
		assertEquals(2, referee.getStatus().getNumMove());
	}

	@Test
	public void aPassPaysOnlyFromMoneyLeftAndTheRoundWinnerTakesTheBank() {
		Referee referee = new Referee().init(manager(), (NineCustom) gsc().getGameCustom());
		referee.getStatus().score = 3;
		smart(2).setScore(5);
		// A seat with money pays 1: 5 becomes 4 and the bank goes from 3 to 4. The call returns
		// true.
		assertTrue(referee.addScore(smart(2)));
		assertEquals(4, smart(2).getScore());
		assertEquals(4, referee.getStatus().score);
		smart(3).setScore(0);
		// A seat with no money pays nothing, and the call returns false.
		assertFalse(referee.addScore(smart(3)));
		assertEquals(0, smart(3).getScore());
		assertEquals(4, referee.getStatus().score);
		smart(1).setScore(10);
		referee.getScore(smart(1));
		// The winner takes the whole bank: 10 + 4 = 14.
		assertEquals(14, smart(1).getScore());
	}

	@Test
	public void rowsTakeTheNineOfDiamondsFirstThenNinesAndNeighboursOfTheirEnds() {
		referee().getStatus().setNumMove(0);
		layOut();
		Card tap = new Card();
		tap.setWhose(0);
		assertEquals(Arrays.asList(card(93)), manager().getCardsAvailableForMove(card(93), tap));
		// The tap card comes back carrying the diamond row's id as its owner.
		assertEquals(rowOf(Card.SUIT_DIAMONDS).getId(), tap.getWhose());
		assertNull(fits(91, null));
		assertNull(fits(103, null));

		referee().getStatus().setNumMove(1);
		layOut(93);
		// With the nine of diamonds down, other nines open their rows, and 8 or 10 of diamonds
		// extend it.
		assertEquals(Arrays.asList(card(91)), fits(91, null));
		assertEquals(Arrays.asList(card(83)), fits(83, null));
		assertEquals(Arrays.asList(card(103)), fits(103, null));
		assertNull(fits(113, null));
		assertNull(fits(73, null));

		layOut(83, 93, 103);
		// A drop must land on the end the card extends. For example, 7 goes on the 8 and not on
		// the 10.
		assertEquals(Arrays.asList(card(73)), fits(73, 83));
		assertEquals(Arrays.asList(card(113)), fits(113, 103));
		assertNull(fits(73, 103));
		assertNull(fits(112, 103));
		// A card two steps from a row's end never fits.
		assertNull(fits(63, null));
	}

	@Test
	public void computersOpenWithTheNineOfDiamondsAndPassWithoutAFittingCard() {
		referee().getStatus().setNumMove(0);
		layOut();
		give(3, 61, 93, 141);
		// On the first move, the only playable card is the nine of diamonds.
		assertEquals(93, lead("2"));

		referee().getStatus().setNumMove(5);
		layOut(91, 101, 92, 93, 94);
		give(3, 121, 141, 62);
		// Nothing in 121, 141 or 62 extends rows 9–10 of suit 1 or the lone nine of suit 2, so the
		// seat passes with response 0.
		assertEquals(-1, lead("2"));
		assertEquals(0, smart(3).getCardResponse());
	}

	@Test
	public void advancedComputersKeepTheRowTheyCanCarryOnAndOthersPlayTheHeavierRow() {
		referee().getStatus().setNumMove(5);
		layOut(91, 92);
		give(3, 101, 121, 131, 82, 72);
		// Both 101 and 82 fit; level "2" lays 101.
		assertEquals(101, lead("2"));
		// Resets the position and hand before asking the other level.
		layOut(91, 92);
		give(3, 101, 121, 131, 82, 72);
		// Level "3" lays 82, after which its 72 fits too.
		assertEquals(82, lead("3"));
	}

	@Test
	public void aRoundEndsTheGameWhenItLeavesAPlayerWithoutMoney() {
		int round = manager().getNumRound();
		referee().getStatus().setPlayerMove(1);
		referee().getStatus().score = 7;
		layOut();
		smart(1).setScore(5);
		smart(2).setScore(3);
		smart(3).setScore(1);
		manager().getFazeFromList(NineGameManager.CALCULATION_FID, null).run();
		NineGameDialog.DialogRoundWon won = (NineGameDialog.DialogRoundWon) manager().gameDialog;
		// Seat 1 is to move, and the win goes to smart 2: 3 + 7 = 10.
		assertEquals(2, won.smartId);
		// Every seat still has money, so the game goes on.
		assertFalse(won.isGameOver);
		assertEquals(10, smart(2).getScore());
		assertEquals(round + 1, manager().getNumRound());
		assertEquals(Arrays.asList("Anna", mRoot.getContext().getString(R.string.nine_game_bank_is_my), "OK"),
				AppRun.texts(mRoot.findViewById(R.id.gameDialogCont)));

		// A seat at 0 after the round makes it the last round of the game.
		smart(3).setScore(0);
		manager().getFazeFromList(NineGameManager.CALCULATION_FID, null).run();
		assertTrue(((NineGameDialog.DialogRoundWon) manager().gameDialog).isGameOver);
		assertEquals(mRoot.getContext().getString(R.string.nine_game_bank_is_my_game_over),
				AppRun.texts(mRoot.findViewById(R.id.gameDialogCont)).get(1));
	}

	@Test
	public void totalsCountAgainstTheStartingCreditAndAddUpOverGames() {
		int[][] games = {{30, 0, 15}, {25, 5, 20}};
		int[] totals = {0, 0, 0};
		for (int[] end : games) {
			for (int id = 1; id <= 3; id++) {
				smart(id).setScore(end[id - 1]);
				// Each game's result is counted against the starting 20. For example, 30, 0 and 15
				// give 10, −20 and −5.
				totals[id - 1] += end[id - 1] - 20;
			}
			manager().getFazeFromList(NineGameManager.CALCULATE_TOTAL_SCORE_FID, null).run();
			AppRun.idle();
			for (int id = 1; id <= 3; id++) {
				RateManager.Rate rate = manager().getRateManager().getRate(id, null);
				assertEquals(end[id - 1] - 20, rate.score);
				assertEquals(totals[id - 1], rate.totalScore);
			}
		}
		assertFalse(manager().isGameInProgress());
		DialogFragment over = (DialogFragment) gsc().getActivity().getFragmentManager().findFragmentByTag("dialogExit");
		List<String> rows = AppRun.texts(over.getDialog().getWindow().getDecorView());
		// Your block: the second game's +5, then the running total 10 + 5 = 15.
		assertEquals(Arrays.asList("You", "Won", "5", "Total:", "15"), rows.subList(0, 5));
		RateManager stored = new RateManager(RuntimeEnvironment.getApplication(), 0);
		stored.init(1, 3);
		// A new RateManager that loads from storage must see the same totals.
		stored.load();
		for (int id = 1; id <= 3; id++) {
			assertEquals(totals[id - 1], stored.getRate(id, null).totalScore);
		}
	}
}
