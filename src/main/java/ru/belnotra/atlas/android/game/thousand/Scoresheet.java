/*
 * Records per-round scores and flags for each player as a list of rows, each row mapping a player
 * id to a cell of integer entries keyed by constants such as SCORE and GOLD. Flags live as bits
 * inside those same entries, so getBool, setBool, fillBoll and removeAliveBool share one value
 * with plain reads. Missing rows, cells or keys read as 0 or false. Writes create rows and cells
 * on demand.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Scoresheet implements Serializable
{
	private static final long serialVersionUID = -1865850397994574715L;

	/**
	 * Bit masks combined inside one entry; removeAliveBool moves a set ALIVE bit to REMOVE.
	 */
	public static final int MASK_ALIVE = (1 << 0); //1
	public static final int MASK_REMOVE = (1 << 1); //2
	public static final int MASK_FLAG1 = (1 << 2); //4


	public static final int GOLD = 6; //Носит золото
	public static final int ROSP = 4; //Штраф за росписку
	public static final int IS555 = 5; //Заявил 5 на пасс с неимй на руках
	public static final int TENDER = 7; //Закинутый! Продал хер. Тендер вышел рано утром

	public static final int BARREL = 0; //Бочка. Когда выиграл все девять взяток! Скоро мне на бочку сыграют...
	public static final int BOLT2 = 3; //Поручик три бочки скрутил. Скручивание 3-х бочек!
	public static final int BOLT = 2; //Болт! Уже решает гордую судьбу...

	public static final int SCORE = 1;

	private ArrayList<HashMap<Integer, HashMap<Integer, Integer>>> scoresRows = new ArrayList<HashMap<Integer, HashMap<Integer, Integer>>>(); // строки по раундам: <ИД Игрока, <Ключ, Значение>>

	public Scoresheet()
	{
	}

	public void init()
	{
		if (scoresRows == null) throw new NullPointerException("Scoresheet scoresRows is null");
	}

	public int size()
	{
		return scoresRows.size();
	}

	public int getColumnSize(int numRound)
	{
		if (size() == 0) return 0;
		HashMap<Integer, HashMap<Integer, Integer>> currentRow = getRow(numRound);
		if (currentRow == null) return 0;
		return currentRow.size();
	}

	/**
	 * Returns 0 for an out-of-range round, an absent player cell or an absent key, so a stored 0
	 * looks the same as no entry.
	 */
	public int getValue(int numRound, int playerId, int id)
	{
		HashMap<Integer, Integer> map = getCell(numRound, playerId);
		if (map == null) return 0;
		if (!map.containsKey(id)) return 0;
		return map.get(id).intValue();
	}

	public boolean getBool(int numRound, int playerId, int id, int mask)
	{
		HashMap<Integer, Integer> map = getCell(numRound, playerId);
		boolean value = false;
		if (map != null)
		{
			int v = 0;
			if (map.containsKey(id)) v = map.get(id).intValue();
			value = (v & mask) > 0;
		}
		return value;
	}

	@SuppressLint("UseSparseArrays")
	public void setBool(int numRound, int playerId, int id, int mask, boolean value)
	{
		// A missing row is appended at the end of the list whatever numRound is, so rounds should
		// be written in order, with numRound equal to size() for a new round.
		HashMap<Integer, HashMap<Integer, Integer>> currentRow = getRow(numRound);
		if (currentRow == null)
		{
			currentRow = new HashMap<Integer, HashMap<Integer, Integer>>();
			scoresRows.add(currentRow);
		}

		HashMap<Integer, Integer> map = getCell(numRound, playerId);
		if (map == null)
		{
			map = createCell();
			currentRow.put(playerId, map);
		}

		// Reads the current entry before masking, which relies on id being one of the keys
		// createCell seeds. For example, entry 5 cleared with mask 4 gives 1, and set with mask 2
		// gives 7.
		int v = value ? map.get(id).intValue() | mask : map.get(id).intValue() & ~mask;

		map.put(id, v);
	}

	public void removeAliveBool(int playerId, int id)
	{
		removeAliveBool(playerId, id, Integer.MAX_VALUE);
	}

	public int removeAliveBool(int playerId, int id, int max)
	{
		// Walks rounds from the oldest, moving up to max ALIVE flags to REMOVE. For example, ALIVE
		// in rounds 0, 2 and 3 with max 2 changes rounds 0 and 2 and returns 2.
		if (max < 1) return 0;
		int i = 0;
		for (int numRound = 0; numRound < scoresRows.size(); numRound++)
		{
			if (getBool(numRound, playerId, id, MASK_ALIVE))
			{
				setBool(numRound, playerId, id, MASK_ALIVE, false);
				setBool(numRound, playerId, id, MASK_REMOVE, true);
				i++;
			}
			if (max == i) return i;
		}
		return i;
	}

	public void fillBoll(int playerId, int id, int mask, boolean value)
	{
		for (int numRound = 0; numRound < scoresRows.size(); numRound++)
		{
			setBool(numRound, playerId, id, mask, value);
		}
	}

	@SuppressLint("UseSparseArrays")
	public void setValue(int numRound, int playerId, int id, int value)
	{
		HashMap<Integer, HashMap<Integer, Integer>> currentRow = getRow(numRound);
		if (currentRow == null)
		{
			currentRow = new HashMap<Integer, HashMap<Integer, Integer>>();
			scoresRows.add(currentRow);
		}

		HashMap<Integer, Integer> map = getCell(numRound, playerId);
		if (map == null)
		{
			map = createCell();
			currentRow.put(playerId, map);
		}

		map.put(id, value);

	}

	public int calculateColumnSum(int playerId, int id, int mask)
	{
		// Counts rounds whose entry has any bit of mask set; it does not add the entry values, so
		// flags 1, 0 and 5 with mask 1 give 2.
		int sum = 0;
		for (HashMap<Integer, HashMap<Integer, Integer>> i : scoresRows)
		{
			HashMap<Integer, Integer> map = i.get(playerId);
			if (map == null) continue;
			boolean b = false;
			if (map.containsKey(id)) b = (map.get(id).intValue() & mask) > 0;
			sum = sum + (b ? 1 : 0);
		}
		return sum;
	}

	private HashMap<Integer, Integer> getCell(int numRound, int playerId)
	{
		HashMap<Integer, HashMap<Integer, Integer>> row = getRow(numRound);
		if (row == null) return null;
		return row.get(playerId);
	}

	private HashMap<Integer, HashMap<Integer, Integer>> getRow(int numRound)
	{
		if (numRound < 0 || numRound >= scoresRows.size()) return null;
		return scoresRows.get(numRound);
	}

	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Integer> createCell()
	{
		// Every key is seeded with 0 so setBool can read a value before masking; SCORE holds the
		// round points.
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>(4);
		map.put(BARREL, 0);
		map.put(SCORE, 0);// очки записываем на 1 позировано
		map.put(BOLT, 0);
		map.put(BOLT2, 0);
		map.put(ROSP, 0);
		map.put(GOLD, 0);
		map.put(IS555, 0);
		return map;
	}
}
