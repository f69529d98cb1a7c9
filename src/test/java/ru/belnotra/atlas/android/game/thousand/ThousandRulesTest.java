/*
 * Checks under Robolectric how the Thousand house rules, stored in shared preferences, change
 * play. Agreement seeds and compares rule values and can be replaced by a server's map.
 * AgreementManager reads the price of conceding, the barrel and score rounding from them. Deals
 * are scored through the game's own phases on a ThousandTable, which starts the app anew. Each
 * rule change is committed before the next read, and later deals in a test build on the cumulative
 * scoresheet rows left by earlier ones.
 */
package ru.belnotra.atlas.android.game.thousand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.belnotra.atlas.android.AppRun;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.client.configuration.ThousandConfig;

/** The rules of Thousand as the house rules switch them, through Agreement, AgreementManager, the scoring of a deal and the smarts. */
@RunWith(RobolectricTestRunner.class)
public class ThousandRulesTest {

	static Agreement agreement() {
		return new Agreement(RuntimeEnvironment.getApplication());
	}

	/**
	 * Preference keys are string resources; a rule's number is stored under its key plus "_int".
	 */
	static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void agreementSeedsEveryRuleAndCountsANumberOnlyWhileItsSwitchIsOn() {
		Agreement a = agreement();
		SharedPreferences p = a.getSharedPreferences();
		assertEquals(555, p.getInt(key(R.string.config_key_thousand_fines2) + "_int", 0));
		assertTrue(p.contains(key(R.string.config_key_thousand_retake1) + "_int"));
		assertEquals("1", p.getString(key(R.string.config_key_thousand_distribution2), null));
		assertTrue(a.isAllDefault());

		// fines1 is off by default, so a changed number under it leaves isAllDefault true; fines2
		// is on, so the same change counts.
		p.edit().putInt(key(R.string.config_key_thousand_fines1) + "_int", 700).commit();
		assertTrue("fines1 is off: its number is no change", a.isAllDefault());
		p.edit().putInt(key(R.string.config_key_thousand_fines2) + "_int", 100).commit();
		assertFalse(a.isDefault(key(R.string.config_key_thousand_fines2)));
		assertFalse(a.isAllDefault());
		// Turning the switch off still differs from the default, since the seeded switch is on.
		p.edit().putBoolean(key(R.string.config_key_thousand_fines2), false).commit();
		assertFalse(a.isDefault(key(R.string.config_key_thousand_fines2)));
		// Restoring the switch and number while changing distribution2 from its seeded "1" to "2"
		// keeps the rules off default.
		p.edit().putBoolean(key(R.string.config_key_thousand_fines2), true).putInt(key(R.string.config_key_thousand_fines2) + "_int", 555)
				.putString(key(R.string.config_key_thousand_distribution2), "2").commit();
		assertFalse(a.isAllDefault());

		HashMap<String, Object> server = new HashMap<String, Object>();
		server.put(key(R.string.config_key_thousand_fines2), false);
		// In remote mode the server map stands in for local values: fines2 comes from it, and the
		// number and distribution2 it omits fall back to defaults, not to the local "2".
		a.setMpRemote(true, server);
		assertFalse(a.getBool(R.string.config_key_thousand_fines2));
		assertEquals("a rule the server left out is the default", 555, a.getInt(key(R.string.config_key_thousand_fines2) + "_int"));
		assertEquals("1", a.getString(key(R.string.config_key_thousand_distribution2)));
		// Leaving remote mode brings back the local values, which getMpRemotePreferences also
		// reports.
		a.setMpRemote(false, null);
		assertEquals("2", a.getString(key(R.string.config_key_thousand_distribution2)));
		assertEquals("2", a.getMpRemotePreferences().get(key(R.string.config_key_thousand_distribution2)));
	}

	@Test
	public void agreementManagerTakesThePriceOfConcedingAndTheBarrelFromTheRules() {
		Agreement a = agreement();
		Scoresheet sheet = new Scoresheet();
		AgreementManager m = new AgreementManager(a, sheet);
		String price = key(R.string.config_key_thousand_distribution2);
		// The manager reads distribution2 on each call, so each commit in the loop shows at once.
		assertEquals(1, m.getDistribution2());
		for (String value : new String[] {"0", "2"}) {
			a.getSharedPreferences().edit().putString(price, value).commit();
			assertEquals(Integer.parseInt(value), m.getDistribution2());
			assertTrue("conceding is open at every price", m.isAssign(1));
		}

		// Cells are addressed by round, player 1-3 and column, and isBarrel takes a round index:
		// round 1 has a live barrel flag, round 2 only a removed one.
		sheet.setValue(0, 1, Scoresheet.SCORE, 120);
		sheet.setValue(1, 2, Scoresheet.SCORE, 880);
		sheet.setBool(1, 2, Scoresheet.BARREL, Scoresheet.MASK_ALIVE, true);
		sheet.setBool(2, 3, Scoresheet.BARREL, Scoresheet.MASK_REMOVE, true);
		assertFalse(m.isBarrel(-1));
		assertFalse(m.isBarrel(0));
		assertTrue(m.isBarrel(1));
		assertFalse("a barrel lost is no barrel", m.isBarrel(2));
		assertFalse(m.isBarrel(3));

		// Rounding to a multiple of 5 by example: 42 gives 40, 43 gives 45, 118 gives 120, -8
		// gives -5.
		assertEquals(40, m.roundScorePlayerPlay(42));
		assertEquals(45, m.roundScorePlayerPlay(43));
		assertEquals(120, m.roundScorePlayerPlay(118));
		assertEquals(-5, m.roundScorePlayerPlay(-8));
	}

	/** Scores one deal as the game's Calc does, from the points each player took in it (players 1-3); returns its row. */
	static int[] score(ThousandTable t, int declarer, int bid, boolean concede, int... taken) {
		// Waiting first lets the previous deal settle before its status is overwritten.
		t.waitTurn();
		ThousandStatus st = t.status();
		// The row is read back from the round that is current before the phases run.
		int round = st.numRound;
		// Declarer, mover and bid go straight into the referee's status, so bidding and play are
		// skipped.
		st.playerIdBeginRound = declarer;
		st.playerIdMove = declarer;
		st.valueTender = bid;
		// Index i is player i + 1; each smart's score is the points it took in this deal.
		for (int i = 0; i < 3; i++)
			((PlayerSmart) t.pm.getSmartsMap().get(i + 1)).setScore(taken[i]);
		// The assign phase is the concession; otherwise allMy marks the hand played out, and the
		// calc phase then shows a result dialog whose OK ends the deal.
		if (concede)
			t.pm.getFazeFromList(Fazes.ASSIGN_FID, null).run();
		else
			t.pm.allMy = true;
		t.pm.getFazeFromList(Fazes.CALC_FID, null).run();
		if (!concede) {
			t.waitTurn();
			t.press("OK");
		}
		int[] row = new int[3];
		for (int i = 0; i < 3; i++)
			row[i] = t.pm.getScoresheet().getValue(round, i + 1, Scoresheet.SCORE);
		return row;
	}

	static String row(int[] r) {
		return r[0] + " " + r[1] + " " + r[2];
	}

	@Test
	public void concedingCostsWhatTheHouseRulesSay() {
		ThousandTable t = new ThousandTable();
		SharedPreferences rules = t.pm.getAgreement().getSharedPreferences();
		String price = key(R.string.config_key_thousand_distribution2);
		// Rows are cumulative totals; at the default price the 120 bid is lost and each opponent
		// gets 60.
		assertEquals("the bid is written off; the others get half of it", "-120 60 60", row(score(t, 1, 120, true, 0, 0, 0)));
		rules.edit().putString(price, "0").commit();
		// At price 0 the declarer loses nothing more and stays at -120, while each opponent adds
		// 60 to reach 120.
		assertEquals("free", "-120 120 120", row(score(t, 1, 120, true, 0, 0, 0)));
		rules.edit().putString(price, "2").putBoolean(key(R.string.config_key_thousand_painting1), true).commit();
		// With price 2 and painting1 on, player 1 pays 150 plus 120 (-120 to -270), and each
		// opponent adds a fixed 60 (120 to 180).
		assertEquals("the third concession costs the bid; the shares are fixed", "-270 180 180", row(score(t, 1, 150, true, 0, 0, 0)));
		Scoresheet sheet = t.pm.getScoresheet();
		// Once the price is paid, the three concession marks are counted as removed, not alive.
		assertEquals(0, sheet.calculateColumnSum(1, Scoresheet.ROSP, Scoresheet.MASK_ALIVE));
		assertEquals(3, sheet.calculateColumnSum(1, Scoresheet.ROSP, Scoresheet.MASK_REMOVE));
		assertEquals("counted anew after the price was paid", "-270 240 240", row(score(t, 1, 150, true, 0, 0, 0)));
	}

	@Test
	public void scoresTheDealWithBoltsTheLuckyNumberAndTheBarrel() {
		ThousandTable t = new ThousandTable();
		Scoresheet sheet = t.pm.getScoresheet();
		// Player 2 took nothing, which marks a bolt in round 0; player 3's 43 rounds to 45.
		assertEquals("made; no points is a bolt", "120 0 45", row(score(t, 1, 120, false, 118, 0, 43)));
		assertTrue(sheet.getBool(0, 2, Scoresheet.BOLT, Scoresheet.MASK_ALIVE));
		// Player 1 went down, 120 - 100 = 20; player 3 reached 45 + 510 = 555, which resets to 0
		// and is flagged.
		assertEquals("went down; 555 is the lucky number", "20 0 0", row(score(t, 1, 100, false, 95, 0, 510)));
		assertTrue(sheet.getBool(1, 3, Scoresheet.IS555, Scoresheet.MASK_ALIVE));
		// Player 2's third bolt costs 120, leaving three removed bolt marks; player 3 bid 100 and
		// went down from 0 to -100, while player 1 adds 5 to reach 25.
		assertEquals("the third bolt in a row costs 120", "25 -120 -100", row(score(t, 3, 100, false, 5, 0, 13)));
		assertEquals(3, sheet.calculateColumnSum(2, Scoresheet.BOLT, Scoresheet.MASK_REMOVE));
		// 850 + 44 passes 880, but the row holds 880 with a live barrel flag; declarer player 2
		// goes down from -120 to -220.
		sheet.setValue(2, 1, Scoresheet.SCORE, 850);
		assertEquals("880 is the barrel", "880 -220 -90", row(score(t, 2, 100, false, 44, 10, 10)));
		assertTrue(sheet.getBool(3, 1, Scoresheet.BARREL, Scoresheet.MASK_ALIVE));
		assertTrue(t.pm.getAgreementManager().isBarrel(3));
	}

	@Test
	public void aComputerBidsAsFarAsItsDifficultyLetsIt() {
		ThousandTable t = new ThousandTable();
		// Cards are type * 10 + suit; east, player 3, gets the third array.
		t.preset(ThousandJobsTest.SOUTH, new int[] {91, 111, 101, 93, 112, 132, 113}, new int[] {121, 131, 141, 94, 142, 102, 122},
				ThousandJobsTest.WIDOW);
		t.newGame();
		t.waitTurn();
		PlayerSmart east = (PlayerSmart) t.pm.getSmartsMap().get(3);
		SharedPreferences options = ((ThousandConfig) t.gsc.getGameConfig()).getSharedPreferences();
		options.edit().putString(key(R.string.config_key_difficulty_level), "1").commit();
		// widow gives east's answer to a bid, where 0 is a pass, and the difficulty is reread from
		// the config on each call.
		assertEquals("a beginner passes on what it holds", 0, east.widow(100));
		for (String level : new String[] {"2", "3"}) {
			options.edit().putString(key(R.string.config_key_difficulty_level), level).commit();
			assertEquals("a stronger player hopes for the widow", 105, east.widow(100));
			assertEquals(125, east.widow(120));
			assertEquals("not above 120 and its spades marriage", 0, east.widow(160));
		}
	}

	@Test
	public void aMarriageCountsBeforeTheFirstTrickOnlyWhenTheRulesSaySo() {
		ThousandTable t = ThousandJobsTest.dealt();
		// With trumps1 off, a marriage counts only once its holder has taken a trick.
		t.pm.getAgreement().getSharedPreferences().edit().putBoolean(key(R.string.config_key_thousand_trumps1), false).commit();
		ThousandJobsTest.bidAndTakeTheWidow(t);
		ThousandJobsTest.give(t, 114, 92);
		t.press("OK");
		t.waitTurn();
		// After the two cards are given, the user is offered the remaining tricks, and Cancel
		// keeps the hand in play.
		assertEquals("[You, All the remaining tricks are mine., OK, Cancel]", AppRun.texts(t.dialog()).toString());
		t.press("Cancel");
		t.waitTurn();
		PlayerSmart south = (PlayerSmart) t.pm.getSmartsMap().get(1);
		assertTrue(t.play(123, R.id.moveSouthCont));
		t.waitTurn();
		// Leading 123 before any trick declares no trump, so south scores just the trick.
		assertEquals("no trump declared before a trick", 0, t.status().suitTrump);
		assertEquals("the trick alone", 5, south.getScore());
		assertTrue(t.play(124, R.id.moveSouthCont));
		t.waitTurn();
		assertEquals("hearts declared once a trick is taken", 4, t.status().suitTrump);
		assertTrue(south.getScore() >= 105);
	}
}
