/*
 * Extends the multiplayer listener with callbacks the card game uses to drive its screen: bidding
 * values, the trump choice, prompts for the next move, the scoresheet, game over and per-player
 * views. The constants from 1000 up are message ids and need to stay distinct from one another.
 */
package ru.belnotra.atlas.android.game.thousand;

import java.util.Collection;

import ru.belnotra.cardsdk.game.MPGameListener;

public interface ThousandGameListener extends MPGameListener
{
	public static final int SHOW_TYPEYOURMOVE_MID = 1000;
	public static final int SHOW_PLAYERTENDERVALUE_MID = 1001;
	public static final int SHOW_GAMEDIALOG_MID = 1002;
	public static final int SET_PLAYERBAR_MID = 1003;
	public static final int SHOW_DECLARINGTRUMP_MID = 1004;
	public static final int GAMEOVER_MID = 1005;
	public static final int FILL_SCORESHEET_MID = 1006;
	public static final int SET_VISIBLEBLANKVIEW_MID = 1008;
	public static final int CLICK_GAMEDIALOG_MID = 1009;
	public static final int SET_SCREENMENUBUTTON_MID = 1010;
	public static final int ACTION_BAR_SELECTED_MID = 1011;
	public static final int SET_AGREEMENT_MID = 1012;
	
	public void setActionBarItem(int smartId, int itemId, boolean visible);

	public void showPlayerTenderValue(int value, int smartId, boolean playgroundWait);

	/**
	 * Receives the shared ThousandStatus along with the values to offer for the trump choice.
	 */
	public void showDeclaringTrump(Collection<Integer> values, ThousandStatus status);

	public void showTypeYourMove(int playerId, int showTypeYourMove);

	public void initViews(boolean isMpClient);

	public void fillScoresheet(Collection<Integer> players, Scoresheet scoresheet);

	public void gameOver(int playerId, Collection<Integer> players);
        
	public void setVisibleBlankView(int playerId, int fazeId, boolean visible);

	public void showTapDialog();
        
	public void prepareRemoteAgreement();
}
