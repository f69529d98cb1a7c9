/*
 * Serializable Nine game state that extends Status with a round number, a move number, the player
 * index that opened the round, the player index to move, and a scoreSrc value. The copy
 * constructor copies the base state and then all five own fields through the setters. release()
 * resets only the round and move numbers and leaves both player indexes and scoreSrc as they were.
 */
package ru.belnotra.atlas.android.game.nine;

import ru.belnotra.cardsdk.game.Status;

/**
 * Класс, содержащий статус игры Девятка. При вызове метода release() обнуляются номер раунда и номер хода.
 */

public class NineStatus extends Status {

	private static final long serialVersionUID = 3738790310927635463L;
	
	private int scoreSrc;

	/**
	 * Номер раунда
	 */
	private int numRound;
	

	/**
	 * Игрок, совершающий первый ход
	 */
	private int playerBeginRound;
	
	/**
	 * Игрок, совершающий ход
	 */
	private int playerMove;

	/**
	 * Номер хода в раунде
	 */
	private int numMove;
	
	public NineStatus() {
		numRound = 0;
		numMove = 0;
	}
	
	public NineStatus(final NineStatus status) {
		super(status);
		setNumMove(status.getNumMove());
		setNumRound(status.getNumRound());
		setPlayerBeginRound(status.getPlayerBeginRound());
		setPlayerMove(status.getPlayerMove());
		setScoreSrc(status.getScoreSrc());
	}

	public int getScoreSrc() {
		return scoreSrc;
	}

	public void setScoreSrc(int scoreSrc) {
		this.scoreSrc = scoreSrc;
	}

	public int getNumRound() {
		return numRound;
	}

	public void setNumRound(int numRound) {
		this.numRound = numRound;
	}

	public int getPlayerBeginRound() {
		return playerBeginRound;
	}

	public void setPlayerBeginRound(int playerBeginRound) {
		this.playerBeginRound = playerBeginRound;
	}
	
	public int getPlayerMove() {
		return playerMove;
	}

	public void setPlayerMove(int playerMove) {
		this.playerMove = playerMove;
	}
	
	public int getNumMove() {
		return numMove;
	}

	public void setNumMove(int numMove) {
		this.numMove = numMove;
	}
	
	@Override
	public void release() {
		super.release();
		numRound = 0;
		numMove = 0;
	}

}
