package ru.belnotra.cardsdk.game;

import java.util.ArrayList;

/**
 * The statistics of a game, one per scoring mode at the index equal to its id, and the current one.
 */
public class StatisticList extends ArrayList<Statistic>
{
	private static final long serialVersionUID = 1L;

	private int currentStatsId;

	public Statistic getStatisticAt(int index)
	{
		return get(index);
	}

	public int getCurrentStatsId()
	{
		return currentStatsId;
	}

	public void setCurrentStatsId(int currentStatsId)
	{
		this.currentStatsId = currentStatsId;
	}
}
