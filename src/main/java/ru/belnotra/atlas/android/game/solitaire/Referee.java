/*
 * Keeps a game's Status (score, time, deck views) and applies scoring rules, which do nothing here
 * and are overridden by the Standard and Vegas referees. Only status and the pause flag are
 * serialized, so init must run after construction or restore before startTimer, because startTimer
 * reads config and each tick reaches gameManager. The timer runs on its own thread, adds one to
 * the time each second unless paused, and pushes the new time to the game listener.
 */
package ru.belnotra.atlas.android.game.solitaire;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;

public class Referee implements Serializable {

	private static final long serialVersionUID = 8912883069638320613L;

	public static final int NINE_WEIGHT = 1;
	public static final int TEN_WEIGHT = 2;
	public static final int JACK_WEIGHT = 4;
	public static final int QUEEN_WEIGHT = 8;
	public static final int KING_WEIGHT = 16;
	public static final int ACE_WEIGHT = 32;
	public static final int SIX_WEIGHT = 32;
	public static final int SEVEN_WEIGHT = 16;
	public static final int EIGHT_WEIGHT = 8;
	public static final int FIVE_WEIGHT = 64;
	public static final int FOUR_WEIGHT = 128;
	public static final int THREE_WEIGHT = 256;
	public static final int TWO_WEIGHT = 512;

	public static int[] weightCards = {512, 256, 128, 64, 32, 16, 8, 1, 2, 4, 8, 16, 32};

	protected transient SolitaireGameManager gameManager;
	protected transient SolitaireConfig config;

	protected Status status;
	private transient Timer timer;
	private boolean pauseTimer;

	public Referee init(SolitaireGameManager gameManager, SolitaireConfig config) {
		this.gameManager = gameManager;
		this.config = config;
		// Keeps a Status restored by deserialization instead of replacing it with a fresh one.
		if (status == null) {
			status = new Status();
		}

		return this;
	}

	void setConfig(SolitaireConfig config) {
		this.config = config;
	}

	public void release() {
		status.release();
	}

	public Status getStatus() {
		if (status == null) {
			status = new Status();
		}
		return status;
	}

	void setStatus(Status status) {
		this.status = status;
	}

	void copyFrom(Status statusSrc) {
		status.copyFrom(statusSrc);
	}

	public void onTick() {
		status.time ++;
	}

	public void setPauseTimer(boolean pause) {
		pauseTimer = pause;
	}

	public void viewDeck() {
	}

	public boolean isAvailableViewDeck() {
		return true;
	}

	public void move(Smart smartSrc, Smart smartDest) {
	}

	public void startTimer() {
		// Cancels any running timer first, so calling startTimer twice never leaves two timers
		// ticking.
		cancelTimer();

		if (config.isCountTime()) {
			timer = new Timer();
			// The first tick comes after 1000 ms and then one every 1000 ms, so status.time counts
			// whole seconds of unpaused play.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (pauseTimer) {
					} else {
						onTick();
						gameManager.getGameListener().setTime(status.time);
					}
				}
			}, 1000, 1000);
		}
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

}
