/*
 * Holds the round's game status and the card rank weights, and hands out the status according to
 * the multiplayer role. A client reads the status pushed through the game manager, while the host
 * keeps its own copy. The manager and customization are transient, so init must run after
 * construction or deserialization before getStatus is called.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.io.Serializable;

import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.game.MultiPlayerGameManager;

public class Referee implements Serializable
{
	private static final long serialVersionUID = 5268630158073930234L;

	// порядок старшинства карт
	public static final int TEN_WEIGHT = 10;
	public static final int ACE_WEIGHT = 11;
	public static final int KING_WEIGHT = 4;
	public static final int QUEEN_WEIGHT = 3;
	public static final int JACK_WEIGHT = 2;
	public static final int NINE_WEIGHT = 0;
	public static final int EIGHT_WEIGHT = 8;
	public static final int SEVEN_WEIGHT = 16;
	public static final int SIX_WEIGHT = 32;
	public static final int FIVE_WEIGHT = 32;
	public static final int FOUR_WEIGHT = 32;
	public static final int THREE_WEIGHT = 32;
	public static final int TWO_WEIGHT = 32;

	/**
	 * Ordered by rank from two to ace, so a rank's position in this array selects its weight.
	 */
	public static int[] weightCards =
	{ TWO_WEIGHT, THREE_WEIGHT, FOUR_WEIGHT, FIVE_WEIGHT, SIX_WEIGHT, SEVEN_WEIGHT, EIGHT_WEIGHT, NINE_WEIGHT, TEN_WEIGHT, JACK_WEIGHT, QUEEN_WEIGHT, KING_WEIGHT, ACE_WEIGHT };

	private transient MultiPlayerGameManager gameManager;
	private transient ThousandCustom thousandCustom;

	protected ThousandStatus status = new ThousandStatus();

	public Referee()
	{
	}

	public Referee(MultiPlayerGameManager gameManager, ThousandCustom thousandCustom)
	{
		init(gameManager, thousandCustom);
	}

	public void init(MultiPlayerGameManager gameManager, ThousandCustom thousandCustom)
	{
		this.gameManager = gameManager;
		this.thousandCustom = thousandCustom;
		if (status == null) status = new ThousandStatus();
	}

	public void release()
	{
		status.release();
	}

	public ThousandStatus getStatus()
	{
		ThousandStatus value;
		// On a client a missing remote status yields a fresh empty one, so callers never get null.
		if (gameManager.isMpClient())
		{
			value = (ThousandStatus) gameManager.getRemoteStatus();
			if (value == null) value = new ThousandStatus();
		}
		else
		{
			if (status == null) status = new ThousandStatus();
			value = status;
		}
		return value;
	}

	void setStatus(ThousandStatus status)
	{
		this.status = status;
	}

	public void move(int numberOfMyMove, int numberOfServerTurn)
	{

	}

	/**
	 * Adds the score from the local status field, not from getStatus, to the player's running
	 * total.
	 */
	public void getScore(PlayerSmart playerSmart)
	{
		playerSmart.setScore(playerSmart.getScore() + status.score);
	}
}
