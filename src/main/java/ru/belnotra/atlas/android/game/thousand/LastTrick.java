package ru.belnotra.atlas.android.game.thousand;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Содержит информацию о последней взятке
 * 
 */

public class LastTrick implements Serializable
{
	private static final long serialVersionUID = -2650569150577171606L;

	public ArrayList<Integer> listCardsId = new ArrayList<Integer>(3);
	
	//ИД игрока который взял взятку
	public int smartIdWinTrick;
	
	//Масть козыря
	public int suitTrump;
	
	/**
	 * Recreates the list if it is null, so reset works on any instance. The winner and trump go
	 * back to 0.
	 */
	public void reset()
	{
		if(listCardsId == null) listCardsId = new ArrayList<Integer>(3);
		listCardsId.clear();
		smartIdWinTrick = 0;
		suitTrump = 0;
	}
}
