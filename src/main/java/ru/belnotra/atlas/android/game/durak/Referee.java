/*
 * Holds the durak game status alongside a game manager and config. The manager and config are
 * transient, so after deserialization init must be called again to re-attach them. The serialized
 * status is kept across that call. getStatus answers from the manager's remote status on a
 * multiplayer client, otherwise from the local one. release and nextRound use the local status
 * directly, so they need init or setStatus to have run first.
 */
package ru.belnotra.atlas.android.game.durak;

import java.io.Serializable;

import ru.belnotra.cardsdk.client.configuration.GameConfig;

public class Referee implements Serializable {

	/**
	 * Transient fields are not serialized and come back null; init sets them again.
	 */
	protected transient DurakGameManager gameManager;
	protected transient GameConfig config;
	
	protected DurakStatus status;
	
	/**
	 * Rank weights from two up to ace (14), matching the constants below.
	 */
	public static int[] weightCards = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	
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
	public static final int ACE_WEIGHT = 14;
	
	private static final long serialVersionUID = 8425153303915357737L;
	
	public Referee() {
	}
	
	public Referee(DurakGameManager gameManager, GameConfig config) {
		init(gameManager, config);
	}
	
	public void init(DurakGameManager gameManager, GameConfig config) {
		
		this.gameManager = gameManager;
		this.config = config;
		
		// A fresh status is created only when none exists, so a restored game keeps its state.
		if ( status == null ) {
			status = new DurakStatus();
		}
		
	}
	
	public void move(int srcSmart, int targetSmart) {
		
	}

	public void release() {
		status.release();
	}
	
	public DurakStatus getStatus() {
		
		if ( gameManager.isMpClient() ) {
			DurakStatus s = ((DurakStatus) gameManager.getRemoteStatus()); 
			// A missing remote status yields a new empty status, which is not stored.
			return s == null? new DurakStatus() : s;
		} else {
			if ( status == null ) {
				status = new DurakStatus();
			}
			return status;
		}
		
	}
	
	void setStatus(DurakStatus value) {
		status = value;
	}
	
	public void nextRound() {
		// Throws if status is still null.
		status.numRound ++;
	}

}
