/*
 * Checks Durak's move rules through the running app under Robolectric. Each test lays out hands
 * and table with the DurakTable helpers. It then asks either the referee (through accepts on the
 * attack or defence home) or a PlayerSmart directly what it allows or plays. Some tests go on with
 * real taps and the action button, and wait on the game thread until the computer has answered.
 * start must open each test, since every helper reads the manager of the game it opened; rig then
 * gathers every card into the deck, so each layout starts from there. The last test checks
 * MTRandom on its own.
 */
package ru.belnotra.atlas.android.game.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.belnotra.atlas.android.game.durak.DurakTable.*;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;

/** Durak's legal attack and defence as the referee (the homes) and the computer players (PlayerSmart) apply them. */
@RunWith(RobolectricTestRunner.class)
public class DurakRulesTest {
	/**
	 * Suit numbers as Card.getSuit reports them and DurakTable.card matches them; start makes
	 * HEARTS the trump in every test.
	 */
	private static final int SPADES = 1, CLUBS = 2, DIAMONDS = 3, HEARTS = 4;

	/**
	 * Opens the game in a fresh process and waits until the user may move, so the game thread is
	 * idle before a test moves cards. The 3 is the same game index DurakTable.gsc reads the
	 * controller with.
	 */
	private View start() {
		AppRun.newProcess();
		View root = AppRun.start(3).get().getWindow().getDecorView();
		until("my turn", DurakTable::myTurn);
		// Set after the deal, so every layout is judged with hearts as trump, whatever suit was
		// dealt.
		status().suitTrump = HEARTS;
		return root;
	}

	/**
	 * Id of the home holding the attacking cards; the defence home holds the cards beating them,
	 * the i-th beating the i-th.
	 */
	private int attack() {
		return manager().getAttackHomeSmartId();
	}

	private int defense() {
		return manager().getDefenseHomeSmartId();
	}

	@Test
	public void attackerLeadsAnyCardThenAddsOnlyRanksOnTheTable() {
		start();
		rig(ME, 2);
		put(ME, card(7, CLUBS), card(9, DIAMONDS), card(12, CLUBS));
		put(2, card(8, SPADES), card(10, SPADES));
		// On an empty table any of the attacker's cards may lead; the 8 of spades is refused
		// because it lies in the defender's hand.
		assertTrue(accepts(attack(), card(12, CLUBS)));
		assertFalse("the defender's card", accepts(attack(), card(8, SPADES)));

		// With the 7 of spades attacked and the 9 of spades beating it, only ranks 7 and 9 may be
		// added: the 7 of clubs and the 9 of diamonds pass, the 12 of clubs does not.
		put(attack(), card(7, SPADES));
		put(defense(), card(9, SPADES));
		assertTrue("a rank attacked", accepts(attack(), card(7, CLUBS)));
		assertTrue("a rank beaten with", accepts(attack(), card(9, DIAMONDS)));
		assertFalse("a rank not on the table", accepts(attack(), card(12, CLUBS)));
		assertFalse("an attacker beats nothing", accepts(defense(), card(9, DIAMONDS)));
	}

	@Test
	public void defenderBeatsWithAHigherCardOfTheSuitOrATrump() {
		start();
		rig(2, ME);
		// Against the 10 of spades with hearts as trump, only the 11 of spades (same suit, higher)
		// and the 6 of hearts (a trump) of my cards beat it; the 13 of clubs lies in the
		// computer's hand.
		put(ME, card(11, SPADES), card(9, SPADES), card(14, DIAMONDS), card(6, HEARTS), card(12, HEARTS));
		put(2, card(13, CLUBS));
		put(attack(), card(10, SPADES));
		assertTrue(accepts(defense(), card(11, SPADES)));
		assertFalse("lower of the suit", accepts(defense(), card(9, SPADES)));
		assertFalse("higher of another suit", accepts(defense(), card(14, DIAMONDS)));
		assertTrue("any trump", accepts(defense(), card(6, HEARTS)));
		assertFalse("only the defender beats", accepts(defense(), card(13, CLUBS)));

		// The next unbeaten card is a trump: only a higher trump beats it.
		put(defense(), card(11, SPADES));
		assertFalse("nothing is left to beat", accepts(defense(), card(12, HEARTS)));
		// Against the 10 of hearts, the 6 of hearts is too low and the 14 of diamonds is off suit,
		// so the 12 of hearts is the card that beats it.
		put(attack(), card(10, HEARTS));
		assertFalse(accepts(defense(), card(6, HEARTS)));
		assertFalse(accepts(defense(), card(14, DIAMONDS)));
		assertTrue(accepts(defense(), card(12, HEARTS)));
	}

	@Test
	public void attackIsPassedOnWithTheSameRankOnlyWhereAllowed() {
		View root = start();
		rig(2, ME);
		put(ME, card(8, CLUBS), card(13, SPADES));
		put(2, card(6, SPADES), card(7, SPADES));
		put(attack(), card(8, SPADES));
		// Passing the attack on with the same rank is refused until canTranslated is set; after
		// that the 8 of clubs goes, but the 13 of spades never does.
		assertFalse(accepts(attack(), card(8, CLUBS)));
		status().canTranslated = true;
		assertTrue(accepts(attack(), card(8, CLUBS)));
		assertFalse("another rank", accepts(attack(), card(13, SPADES)));

		// With the option on the computer passes my attack back, and I pass it on again.
		prefs().edit().putBoolean("config_key_durak_translated", true).commit();
		// The computer has no spade above 8, no diamond and no trump besides the 8 of diamonds, so
		// it passes my 8 of spades back. After my 8 of clubs it could beat only that card with a
		// club, so it takes, leaving three eights on the attack home.
		rig(ME, 2);
		put(ME, card(8, SPADES), card(8, CLUBS), card(13, SPADES));
		put(2, card(8, DIAMONDS), card(6, SPADES), card(7, SPADES), card(9, CLUBS), card(10, CLUBS));
		refresh();
		tap(card(8, SPADES), attack());
		until("my turn to add", DurakTable::myTurn);
		press(root, MENU_ACTION);
		until("the attack passed on to me", () -> myTurn() && iDefend());
		assertEquals(Arrays.asList(card(8, SPADES), card(8, DIAMONDS)), attackCards());
		assertTrue(status().canTranslated);

		tap(card(8, CLUBS), attack());
		// settled() together with the shown game dialog marks the point where the computer's
		// answer has ended the round.
		until("the computer takes", () -> settled() && root.findViewById(R.id.gameDialogCont).isShown());
		assertEquals(2, status().playerIdDefense);
		assertEquals(PlayerSmart.RESPONSE_TAKE_OR_PASS, player(2).getResponseCode());
		assertEquals(3, attackCards().size());
	}

	@Test
	public void computerAttacksLowAndAddsOnlyLowCardsOfRanksOnTheTable() {
		start();
		rig(2, ME);
		PlayerSmart computer = player(2);
		put(2, card(12, SPADES), card(7, HEARTS), card(11, DIAMONDS), card(9, HEARTS), card(6, DIAMONDS), card(8, CLUBS));
		// Hearts are trump, so the 7 and 9 of hearts are held back; the lowest other card is the 6
		// of diamonds.
		assertEquals(card(6, DIAMONDS), computer.leadAttack());
		assertEquals(PlayerSmart.RESPONSE_ATTACK_DONE, computer.getResponseCode());

		// Ranks 9 and 11 are now on the table. The computer's 9 of hearts is a trump and its 11 of
		// diamonds is above a ten, so while the deck holds cards it adds nothing and its answer
		// stays RESPONSE_NONE.
		put(attack(), card(9, SPADES));
		put(defense(), card(11, SPADES));
		computer.clearResponce();
		assertNull("no trump and nothing above a ten while the deck lasts", computer.leadAttack());
		assertEquals(PlayerSmart.RESPONSE_NONE, computer.getResponseCode());

		put(attack(), card(12, CLUBS));
		// Moving the whole deck to the trash empties it. With the 12 of clubs on the table too,
		// the 11 of diamonds is chosen over the 12 of spades and the trump 9 of hearts.
		put(manager().getTrashSmart().getId(), manager().getDeckSmart().getCards().toArray(new Card[0]));
		assertEquals("the lowest fit once the deck is out", card(11, DIAMONDS), computer.leadAttack());
	}

	@Test
	public void computerBeatsEachCardCheapestOrTakes() {
		start();
		rig(ME, 2);
		PlayerSmart computer = player(2);
		put(2, card(14, SPADES), card(10, SPADES), card(8, HEARTS), card(12, HEARTS), card(10, DIAMONDS));
		// Cheapest answers: the 10 of spades is the lowest spade over the 9. Against the 13 of
		// clubs, with no club in hand, the lowest trump is the 8 of hearts.
		put(attack(), card(9, SPADES), card(13, CLUBS));
		assertEquals(card(10, SPADES), computer.leadDefense());
		put(defense(), card(10, SPADES));
		assertEquals("a trump against another suit", card(8, HEARTS), computer.leadDefense());

		// The 7 and 6 of hearts then lie unbeaten while the computer holds the 14 of spades, 12 of
		// hearts and 10 of diamonds: one trump for two trump attackers. It is expected to beat
		// neither and to take, not to pass the attack on.
		put(attack(), card(7, HEARTS), card(6, HEARTS));
		put(defense(), card(8, HEARTS));
		assertNull("a card it cannot beat: it takes", computer.leadDefense());
		assertNotEquals(PlayerSmart.RESPONSE_TRANSLATED, computer.getResponseCode());
	}

	@Test
	public void attackStopsAtOneCardInSingleMoveAndAtFiveInTheFirstRound() {
		View root = start();
		prefs().edit().putBoolean("config_key_durak_single_move", true).commit();
		rig(ME, 2);
		put(ME, card(6, SPADES), card(6, CLUBS), card(12, CLUBS));
		put(2, card(10, SPADES), card(13, CLUBS), card(13, DIAMONDS));
		refresh();
		tap(card(6, SPADES), attack());
		until("my turn after the defender's answer", DurakTable::myTurn);
		assertEquals("the defender answered the single card", Arrays.asList(card(10, SPADES)), defenseCards());

		prefs().edit().putBoolean("config_key_durak_single_move", false).commit();
		rig(ME, 2);
		// numRound 0 is the first round. Four cards already attack and the 9 of hearts makes five,
		// so my 8 of diamonds and 7 of hearts are not added even though their ranks lie on the
		// table. The computer beats the 8 of spades with an ace but cannot beat the trump 9 with
		// its 6 of hearts, so it takes.
		status().numRound = 0;
		put(ME, card(9, HEARTS), card(8, DIAMONDS), card(7, HEARTS));
		put(2, card(6, HEARTS), card(14, SPADES), card(14, CLUBS));
		put(attack(), card(7, SPADES), card(7, DIAMONDS), card(7, CLUBS), card(8, SPADES));
		put(defense(), card(9, SPADES), card(9, DIAMONDS), card(9, CLUBS));
		refresh();
		tap(card(9, HEARTS), attack());
		until("the round's end", () -> settled() && root.findViewById(R.id.gameDialogCont).isShown());
		assertEquals("the defender takes five cards, no more", 5, attackCards().size());
		assertEquals(PlayerSmart.RESPONSE_TAKE_OR_PASS, player(2).getResponseCode());
	}

	@Test
	public void mtRandomInstancesDifferAndSpreadOverTheRange() {
		// Twenty generators made one after another must give at least 19 different first values,
		// allowing one repeat at most.
		Set<Integer> firsts = new HashSet<Integer>();
		for (int i = 0; i < 20; i++)
			firsts.add(new MTRandom().nextInt());
		assertTrue("instances made one after another differ", firsts.size() > 18);

		MTRandom random = new MTRandom();
		// rnd(random, 1, 4) is counted at index value minus 1. Forty thousand draws put about
		// 10000 in each bucket, and each count must fall between 9400 and 10600, six percent
		// either side.
		int[] counts = new int[4];
		for (int i = 0; i < 40000; i++)
			counts[Utilites.rnd(random, 1, 4) - 1]++;
		for (int count : counts)
			assertTrue(Arrays.toString(counts), count > 9400 && count < 10600);
	}
}
