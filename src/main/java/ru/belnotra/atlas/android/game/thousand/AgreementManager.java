package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.atlas.android.R;

/**
 * The agreement rules that depend on the scoresheet: the assign (rospis), the barrel and the
 * declarer's score.
 */
public class AgreementManager {

	private final Agreement mAgreement;
	private final Scoresheet mScoresheet;

	public AgreementManager(Agreement agreement, Scoresheet scoresheet) {
		mAgreement = agreement;
		mScoresheet = scoresheet;
	}

	/**
	 * The distribution2 value, the price of conceding: 0 free, 1 the bid is written off, 2 free twice.
	 */
	public int getDistribution2() {
		return Integer.parseInt(mAgreement.getString(
				mAgreement.getKeyStr(R.string.config_key_thousand_distribution2)));
	}

	/**
	 * May the declarer concede: always; the price is distribution2's, the gold-round and barrel
	 * rules are the callers'.
	 */
	public boolean isAssign(int playerId) {
		return true;
	}

	/**
	 * True when a player sat on the barrel after the round numRound; false for a missing round.
	 */
	public boolean isBarrel(int numRound) {
		for (int playerId = 1; playerId <= ThousandPlayMechanics.PLAYERS_SIZE; playerId++) {
			if (mScoresheet.getBool(numRound, playerId, Scoresheet.BARREL, Scoresheet.MASK_ALIVE))
				return true;
		}
		return false;
	}

	/**
	 * The declarer's points as compared with the bid: rounded to 5 like everyone's.
	 */
	public int roundScorePlayerPlay(int score) {
		return Util.roundScore(score);
	}
}
