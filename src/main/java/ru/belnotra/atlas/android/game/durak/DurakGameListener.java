/*
 * Callbacks the game logic uses to drive the durak screen. It extends MPGameListener with one
 * method per UI action, such as move prompts, action bar items, trump display, deck count and game
 * over.
 */
package ru.belnotra.atlas.android.game.durak;

import java.util.Collection;

import ru.belnotra.cardsdk.game.MPGameListener;

public interface DurakGameListener extends MPGameListener {

	/**
	 * Message ids run from 1000 upward, with 1003 and 1008 skipped, so a new id needs a value not
	 * already used here.
	 */
	public static final int SHOW_TYPEYOURMOVE_MID     		= 1000;
	public static final int SET_SCREENMENUBUTTON_MID		= 1001;
	public static final int SHOW_GAMEDIALOG_MID	    		= 1002;
	public static final int SHOW_DIRECTIONMOVE_MID			= 1004;
	public static final int SET_PLAYERBAR_MID			 	= 1005;
	public static final int SET_DECLARINGTRUMP_MID			= 1006;
	public static final int GAMEOVER_MID 				 	= 1007;
	public static final int SET_DECKCOUNT_MID				= 1009;
	public static final int SCREENMENU_SELECTED_MID 		= 1010;
	
	@Override
	public abstract void playSound(int soundId);

	public abstract void showTypeYourMove(int playerId, int responseCode, boolean transmit, boolean takebutton);

	public abstract void setActionBarItem(int itemId, int responseCode, boolean transmit);

	public abstract void showDirectionMove(Collection<Integer> listIds,	DurakStatus referee);

	public abstract void initViews(boolean withoutPlayerBar);

	public abstract void relayoutCardContainer(int placeHolder);

	public abstract void setDeclaringTrump(DurakStatus status);

	/**
	 * Takes the id of the losing player.
	 */
	public abstract void gameOver(int loserID);

	public abstract void setDeckCount(int count);

}
