package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.ArrayList;

import ru.belnotra.cardsdk.util.Utilites;

/**
 * Statistic of one scoring mode: game counters, the last game's result and the records, best first.
 */
public class Statistic implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Number of records kept
	 */
	private static final int MAX_RECORDS = 10;

	/**
	 * A record: score and the time it was made (epoch millis)
	 */
	public static class Record implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final int score;
		private final long data;

		public Record(int score, long data)
		{
			this.score = score;
			this.data = data;
		}

		public int getScore()
		{
			return score;
		}

		public long getData()
		{
			return data;
		}
	}

	private final int id;
	private int totalGame;
	private int winning;
	private int profit;
	private int loss;
	private boolean lastResult;
	private int currentScore;
	private int totalScore;
	private int currentTime;
	private int bonus;
	private final ArrayList<Record> records = new ArrayList<Record>();

	public Statistic(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public int getTotalGame()
	{
		return totalGame;
	}

	public void setTotalGame(int totalGame)
	{
		this.totalGame = totalGame;
	}

	public int getWinning()
	{
		return winning;
	}

	public void setWinning(int winning)
	{
		this.winning = winning;
	}

	/**
	 * Percentage of won games to one decimal ("66.7", "50"); "0" when no game was played
	 */
	public String getWinningPercentage()
	{
		if (totalGame == 0)
			return "0";
		return Utilites.getString(Utilites.round(winning * 100f / totalGame, 10));
	}

	public int getProfit()
	{
		return profit;
	}

	public void setProfit(int profit)
	{
		this.profit = profit;
	}

	public int getLoss()
	{
		return loss;
	}

	public void setLoss(int loss)
	{
		this.loss = loss;
	}

	public boolean isLastResult()
	{
		return lastResult;
	}

	public void setLastResult(boolean lastResult)
	{
		this.lastResult = lastResult;
	}

	public int getCuurentScore()
	{
		return currentScore;
	}

	public void setCurrentScore(int currentScore)
	{
		this.currentScore = currentScore;
	}

	public int getTotalScore()
	{
		return totalScore;
	}

	public void setTotalScore(int totalScore)
	{
		this.totalScore = totalScore;
	}

	public int getCurrentTime()
	{
		return currentTime;
	}

	public void setCurrentTime(int currentTime)
	{
		this.currentTime = currentTime;
	}

	public int getBonus()
	{
		return bonus;
	}

	public void setBonus(int bonus)
	{
		this.bonus = bonus;
	}

	/**
	 * Inserts the score, dated now, after the records with a score not lower; the lowest beyond
	 * MAX_RECORDS is dropped
	 */
	public void addRecord(int score)
	{
		int index = 0;
		while (index < records.size() && records.get(index).getScore() >= score)
			index++;
		records.add(index, new Record(score, System.currentTimeMillis()));
		if (records.size() > MAX_RECORDS)
			records.remove(records.size() - 1);
	}

	public int getRecordSize()
	{
		return records.size();
	}

	public Record getRecordAt(int index)
	{
		return records.get(index);
	}

	/**
	 * Clears counters, the last game and the records; the id stays
	 */
	public void reset()
	{
		totalGame = 0;
		winning = 0;
		profit = 0;
		loss = 0;
		lastResult = false;
		currentScore = 0;
		totalScore = 0;
		currentTime = 0;
		bonus = 0;
		records.clear();
	}
}
