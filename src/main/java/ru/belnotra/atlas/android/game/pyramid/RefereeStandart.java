/*
 * Standard scoring: two points are lost every ten seconds of counted time. Each card sent home
 * earns a bonus that grows with consecutive home moves. Returning the face-up pile to the stock
 * costs twenty points, and the deck may be viewed at most three times. Scores never drop below
 * zero.
 */
package ru.belnotra.atlas.android.game.pyramid;

import ru.belnotra.cardsdk.game.Smart;

public class RefereeStandart extends Referee {

	private static final long serialVersionUID = 8003082655561831510L;

	public static final int MAX_VIEW_DECK = 2;

	/**
	 * Ticks left until the next time penalty; reset to 10 after each penalty and on release.
	 */
	private int fine10sec;

	public RefereeStandart() {
		fine10sec = 10;
	}

	@Override
	public void release() {
		fine10sec = 10;
		status.release();
	}

	@Override
	public void onTick() {
		super.onTick();

		fine10sec--;
		// Example: from score 1, the tenth tick subtracts 2, the floor leaves 0, and 0 is sent to
		// the listener.
		if (fine10sec == 0) {
			fine10sec = 10;
			synchronized (this) {
				int score = status.score;
				score -= 2;
				status.score = score < 0 ? 0 : score;
			}
			gameManager.getGameListener().setScore(status.score);
		}
	}

	@Override
	public boolean isAvailableViewDeck() {
		// viewsDeck values of 0, 1 and 2 all pass, so three views are allowed while the countdown
		// reads 2, 1, 0.
		return status.viewsDeck <= MAX_VIEW_DECK;
	}

	public int getViewDeckCountDown() {
		return MAX_VIEW_DECK - status.viewsDeck;
	}

	@Override
	public void viewDeck() {
		status.viewsDeck++;
	}

	@Override
	public void drawDeck() {
		// Ends the streak of home moves, so the next home move earns 10 again.
		status.moveHomeCount = 0;
	}

	// smart names: 2 home, 3 deck, 4 hand
	@Override
	public void move(Smart srcSmart, Smart targetSmart) {
		int score = 0;

		if (srcSmart.getName() != Smart.SMART_NAME_HOME && targetSmart.getName() == Smart.SMART_NAME_HOME) {
			// Streak bonus: successive home moves score 10, 13, 16 and so on until drawDeck resets
			// the count.
			score = 10 + 3*status.moveHomeCount;
			status.moveHomeCount++;
		} else if (srcSmart.getName() == Smart.SMART_NAME_DECKFACE && targetSmart.getName() == Smart.SMART_NAME_DECK) {
			status.returnDeckCount++;
			score = -20;
		}

		// Locked against onTick's penalty update, which runs on the timer thread.
		synchronized (this) {
			int tmp = status.score + score;
			status.score = tmp < 0 ? 0 : tmp;
		}
	}
}
