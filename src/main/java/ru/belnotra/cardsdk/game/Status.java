package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;

public class Status implements Serializable
{
	/**
	 * Serial version UID
	 */
	private final static long serialVersionUID = -8403477601671542231L;

	private final static String TAG = "Status";
	
	/**
	 * General Status Effective Time
	 */
	public int time;

	/**
	 * General Status Score
	 */
	public int score;

	/**
	 * The common state of the number of deck calls
	 */
	public int viewsDeck;

	/**
	 * The common status of cards stroke
	 */
	public int moveHomeCount;

	/**
	 * The common state of the number of cards returned to the deck
	 */
	public int returnDeckCount;

	/**
	 * Create new instance status
	 */
	public Status()
	{

	}

	/**
	 * Instantiate new state based on an existing instance
	 * @param status Instance of status
	 */
	public Status(Status status)
	{
		// copyFrom() skips time, so it is copied here.
		this.time = status.time;
		copyFrom(status);
	}

	/**
	 * Copy data (except time)
	 * @param statusSrc Source status data
	 */
	public void copyFrom(Status statusSrc)
	{
		// A null source leaves every field unchanged.
		if (statusSrc == null)
		{
			Log.w(TAG, "Copy from statusSrc is null");
			return;
		}
		score = statusSrc.score;
		viewsDeck = statusSrc.viewsDeck;
		moveHomeCount = statusSrc.moveHomeCount;
		returnDeckCount = statusSrc.returnDeckCount;
	}

	/**
	 * Reset all counters
	 */
	public void release()
	{
		// Unlike copyFrom(), this also resets time.
		time = 0;
		score = 0;
		viewsDeck = 0;
		moveHomeCount = 0;
		returnDeckCount = 0;
	}

	/**
	 * All five counters must match, including time.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof Status)) return false;
		Status sCmp = (Status) obj;
		return
		this.time == sCmp.time &&
		this.score == sCmp.score &&
		this.viewsDeck == sCmp.viewsDeck &&
		this.returnDeckCount == sCmp.returnDeckCount &&
		this.moveHomeCount == sCmp.moveHomeCount;
	}
}
