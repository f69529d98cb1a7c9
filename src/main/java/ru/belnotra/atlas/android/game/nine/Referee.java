/*
 * Runs the Nine rules that do not touch the display: turn order, round counting and a stake pool
 * kept in the status's score field. setDealing() starts a round from the owner of the nine of suit
 * 3 and charges each player the default rate into the pool. nextMove() then cycles the player to
 * move, and addScore() and getScore() move points between a player and the pool. init() must be
 * called before setDealing() or addScore(), because the manager and customization are transient
 * and both methods need one of them.
 */
package ru.belnotra.atlas.android.game.nine;

import java.io.Serializable;
import java.util.Collection;

import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Smart;

/**
 * Класс содержит все методы, для выполнения основных действий, которые не связаны с отображением.
 */
public class Referee implements Serializable {
	
	private static final long serialVersionUID = 224170882559659639L;
	
	/**
	 * Powers of two used as card weights; some ranks share a value, for example KING_WEIGHT and
	 * SEVEN_WEIGHT are both 16.
	 */
	public static final int NINE_WEIGHT  = 1 << 0;
	public static final int TEN_WEIGHT   = 1 << 1;
	public static final int JACK_WEIGHT  = 1 << 2;
	public static final int QUEEN_WEIGHT = 1 << 3;
	public static final int KING_WEIGHT  = 1 << 4;
	public static final int SEVEN_WEIGHT = 1 << 4;
	public static final int ACE_WEIGHT   = 1 << 5;
	public static final int SIX_WEIGHT   = 1 << 5;
	public static final int EIGHT_WEIGHT = 1 << 3;

	public static final int THREE_WEIGHT = 1 << 8;
	public static final int TWO_WEIGHT   = 1 << 9;
	public static final int FIVE_WEIGHT  = 1 << 6;
	public static final int FOUR_WEIGHT  = 1 << 7;
	
	public static int weightCards[] = {
		TWO_WEIGHT,
		THREE_WEIGHT,
		FOUR_WEIGHT,
		FIVE_WEIGHT,
		ACE_WEIGHT,
		KING_WEIGHT,
		QUEEN_WEIGHT,
		
		NINE_WEIGHT,
		TEN_WEIGHT,
		JACK_WEIGHT,
		EIGHT_WEIGHT,
		SEVEN_WEIGHT,
		SIX_WEIGHT,
	};
	
	private transient NineGameManager gameManager;

	/**
	 * Текущее состояние игры.
	 */
	private NineStatus status;

	/** Настройки конкретной игры. */
	private transient NineCustom mGameCustom;
	
	{
		// The instance initializer gives every Referee a status before any constructor or init()
		// runs; init() and getStatus() still rebuild it if it is null.
		status = new NineStatus();
	}

	public Referee() {
		
	}

	public Referee init(final NineGameManager gameManager, NineCustom gameCustom) {
		this.gameManager = gameManager;
		mGameCustom = gameCustom;
		if (status == null) {
			status = new NineStatus();
		}
		return this;
	}
	
	public void release() {
		status.release();
	}

	/**
	 * Возвращает текущее состояние игры.
	 * @return текущее состояние игры
	 */
	public NineStatus getStatus() {
		if (status == null) {
			status = new NineStatus();
		}
		return status;
	}
	
	/**
	 * Устанавливает текущее состояние игры.
	 * @param status
	 */
	void setStatus(final NineStatus status) {
		this.status = status;
	}



	/**
	 * Only a player with a positive score pays, and the amount is the full default rate: with
	 * score 5 and rate 10 the player drops to -5 and the pool rises by 10. Returns false when
	 * nothing was paid, which includes a rate of 0.
	 */
	public boolean addScore(final NineSmart smart) {

		int students = 0;

		if (smart.getScore() > 0) {
			students = mGameCustom.getRateDefault();
		}

		if (students > 0) {

			smart.setScore(smart.getScore() - students);
			status.score += students;
			return true;

		} else {

			return false;

		}
	}

	public void getScore(final NineSmart smart) {
		// Adds the whole pool to the player and leaves status.score unchanged.
		smart.setScore(smart.getScore() + status.score);
	}

	public void move(int smartSource, int smartTarget) {

	}

	public void nextRound() {

		status.setNumRound(status.getNumRound() + 1);

	}
	
	public void nextMove(final Collection<NineSmart> smarts) {

		status.setNumMove(status.getNumMove() + 1);
		// Advances to the next player index and wraps at the number of players: with 3 players,
		// index 2 becomes 0.
		int column = status.getPlayerMove() + 1;
		if (column >= smarts.size()) {
			column = 0;
		}
		status.setPlayerMove(column);

	}
	
	public void setDealing(final Collection<NineSmart> smartsList) {
		
		Cards cards = gameManager.getPackOfCards();
		// Первым ходит владелец девятки масти 3
		Card card = cards.getCard(9, 3, 0, 0);
		// getCard(9, 3, 0, 0) must find the card and its owner must be in the smarts map, or the
		// following calls throw a NullPointerException.
		int id = card.getWhose();
		Smart smart = (Smart) gameManager.getSmartsMap().get(id);
		int column = smart.getColumn();

		status.setPlayerBeginRound(column);

		status.setNumMove(0);
		status.setPlayerMove(column);

		int rate = mGameCustom.getRateDefault();
		// The pool equals players times rate, and each player pays the rate: 4 players at rate 10
		// give a pool of 40 and leave each player 10 lower.
		status.score = smartsList.size() * rate;

		for (final NineSmart item : smartsList) {
			item.setScore(item.getScore() - rate);
		}
	}

}
