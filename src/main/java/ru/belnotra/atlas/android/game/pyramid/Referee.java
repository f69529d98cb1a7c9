/*
 * Keeps the game's Status and a once-per-second clock. It offers rule hooks for viewing and
 * drawing the deck and for moves; these do nothing here and are overridden by RefereeStandart.
 * init links the manager and config, which are transient and must be set again after
 * deserialization before startTimer or any tick. The timer runs on java.util.Timer's background
 * thread, incrementing status.time and pushing it to the game listener.
 */
package ru.belnotra.atlas.android.game.pyramid;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;

public class Referee implements Serializable {

    private static final long serialVersionUID = 8912883069638320613L;

    public static final int TWO_WEIGHT = 2;
    public static final int THREE_WEIGHT = 3;
    public static final int FOUR_WEIGHT = 4;
    public static final int FIVE_WEIGHT = 5;
    public static final int SIX_WEIGHT = 6;
    public static final int SEVEN_WEIGHT = 7;
    public static final int EIGHT_WEIGHT = 8;
    public static final int NINE_WEIGHT = 9;
    public static final int TEN_WEIGHT = 10;
    public static final int JACK_WEIGHT = 11;
    public static final int QUEEN_WEIGHT = 12;
    public static final int KING_WEIGHT = 13;
    public static final int ACE_WEIGHT = 1;

    /**
     * Weights in deck order from two up to king, with ace last although its weight is 1.
     */
    public static int[] weightCards = {TWO_WEIGHT, THREE_WEIGHT, FOUR_WEIGHT, FIVE_WEIGHT, SIX_WEIGHT, SEVEN_WEIGHT, EIGHT_WEIGHT, NINE_WEIGHT, TEN_WEIGHT, JACK_WEIGHT, QUEEN_WEIGHT, KING_WEIGHT, ACE_WEIGHT};

    private transient Timer timer;
    protected transient PyramidGameManager gameManager;
    protected transient PyramidConfig config;

    protected Status status;
    private boolean pauseTimer;

    public Referee() {
    }

    public Referee init(PyramidGameManager gameManager, PyramidConfig config) {
        this.gameManager = gameManager;
        this.config = config;
        // A status restored with the referee is kept; only a missing one is created.
        if (status == null) {
            status = new Status();
        }
        return this;
    }

    void setConfig(PyramidConfig config) {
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
        status.time++;
    }

    public void setPauseTimer(boolean value) {
        this.pauseTimer = value;
    }

    public void viewDeck() {
    }

    public void drawDeck() {
    }

    public boolean isAvailableViewDeck() {
        return true;
    }

    public void move(Smart srcSmart, Smart targetSmart) {
    }

    public void startTimer() {
        // Cancelling first keeps at most one timer from this referee running, so a restart does
        // not double the tick rate.
        cancelTimer();

        // config must already be set by init, or this line throws.
        if (config.isCountTime()) {
            timer = new Timer();
            // First tick after one second, then every second. While pauseTimer is set, ticks are
            // skipped rather than queued, so paused time is not counted.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!pauseTimer) {
                        onTick();
                        gameManager.getGameListener().setTime(status.time);
                    }
                }

            }, 1000L, 1000L);
        }
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
