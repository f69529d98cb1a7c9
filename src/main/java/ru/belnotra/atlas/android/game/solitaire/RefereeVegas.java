/*
 * Vegas scoring: each new deal costs 52, and the score may go negative. A card earns 5 for
 * entering a foundation and loses 5 for leaving one. Deck passes are limited by the take-card
 * setting.
 */
package ru.belnotra.atlas.android.game.solitaire;

import ru.belnotra.cardsdk.game.Smart;

public class RefereeVegas extends Referee {

	private static final long serialVersionUID = 5135390895899964431L;
	
	private boolean scoreSaved;

	@Override
	public void release() {
		int score = status.score;
		status.release();

		// Carry the score over only while the saved-score setting stays on
		if (!config.isScoreSaved() || scoreSaved != config.isScoreSaved()) {
			// Worked case: with the setting on and unchanged, a score of 10 becomes 10 - 52 = -42.
			// If the setting is off, or was switched since the last deal, the score restarts at
			// -52 and the new setting is remembered.
			score = -52;
			scoreSaved = config.isScoreSaved();
		} else {
			score -= 52;
		}

		status.score = score;
	}

	@Override
	public void viewDeck() {
		status.viewsDeck++;
	}

	@Override
	public boolean isAvailableViewDeck() {
		int viewsDeck = status.viewsDeck;

		int takeCard = gameManager.getTakeCard();
		// Dealing one card allows only the first pass, at viewsDeck 0. Otherwise views 0 to 2
		// pass, which gives three passes.
		return !(takeCard == 1 && viewsDeck > 0) && viewsDeck <= 2;
	}

	@Override
	public void move(Smart smartSrc, Smart smartDest) {
		int award = 0;

		if (smartSrc.getName() != Smart.SMART_NAME_HOME && smartDest.getName() == Smart.SMART_NAME_HOME) {
			award = 5;
		} else if (smartDest.getName() != Smart.SMART_NAME_HOME && smartSrc.getName() == Smart.SMART_NAME_HOME) {
			award = -5;
		}

		status.score += award;
	}

}
