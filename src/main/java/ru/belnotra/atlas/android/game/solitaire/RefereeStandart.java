/*
 * Standard scoring: moves earn or lose fixed points, the stock costs points when it is recycled
 * too often, and every ten seconds of play costs 2 points. The score never drops below zero.
 */
package ru.belnotra.atlas.android.game.solitaire;

import ru.belnotra.cardsdk.game.Smart;

public class RefereeStandart extends Referee {

	private static final long serialVersionUID = 8003082655561831510L;

	/**
	 * Seconds left until the next time fine; release resets it to 10 along with the status.
	 */
	private int fine10sec = 10;

	@Override
	public void release() {
		fine10sec = 10;
		status.release();
	}

	@Override
	public void onTick() {
		super.onTick();

		// Every 10 seconds take 2 points, never going below zero
		if (--fine10sec == 0) {
			fine10sec = 10;
			int newScore;
			// Guarded together with move's update, since ticks arrive on the timer thread while
			// moves come from the game.
			synchronized (this) {
				int fine = status.score;
				fine -= 2;
				status.score = (fine < 0) ? 0 : fine;
				newScore = status.score;
			}
			gameManager.getGameListener().setScore(newScore);
		}
	}

	@Override
	public void viewDeck() {
		status.viewsDeck++;
	}

	@Override
	public void move(Smart smartSrc, Smart smartDest) {
		int award = 0;

		// Waste to column earns 5. A column-to-column move earns 5 only when source and target are
		// the same pile. Any move into a foundation earns 10, and a foundation back to a column
		// costs 15. Other pairs give 0.
		if (smartSrc.getName() == Smart.SMART_NAME_DECKFACE && smartDest.getName() == Smart.SMART_NAME_COLUMN) {
			award = 5;
		} else if (smartSrc.getName() == Smart.SMART_NAME_COLUMN && smartDest.getName() == Smart.SMART_NAME_COLUMN) {
			if (smartSrc.equals(smartDest)) {
				award = 5;
			}
		} else if (smartSrc.getName() != Smart.SMART_NAME_HOME && smartDest.getName() == Smart.SMART_NAME_HOME) {
			award = 10;
		} else if (smartSrc.getName() == Smart.SMART_NAME_HOME && smartDest.getName() == Smart.SMART_NAME_COLUMN) {
			award = -15;
		} else if (smartSrc.getName() == Smart.SMART_NAME_DECKFACE && smartDest.getName() == Smart.SMART_NAME_DECK) {
			int takeCard = gameManager.getTakeCard();

			if (takeCard == 1) {
				award = -100;
			} else if (status.viewsDeck > 4) {
				award = -20;
			} else {
				return;
			}
		}

		synchronized (this) {
			// Worked case: score 12 with a foundation-to-column move gives 12 - 15 = -3, which is
			// stored as 0.
			int fine = status.score + award;
			status.score = (fine < 0) ? 0 : fine;
		}
	}

}
