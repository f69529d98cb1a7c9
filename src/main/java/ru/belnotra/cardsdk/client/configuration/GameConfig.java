/*
 * Per-game settings contract covering chat, deck and background design, screen and input
 * behaviour, animation, sound, orientation, rating and difficulty. It also persists statistics,
 * the saved game and the move log as Serializable objects.
 */
package ru.belnotra.cardsdk.client.configuration;

import java.io.Serializable;

public interface GameConfig {

	public static final String TAG = "GameConfig";
	
	/**
	 * Difficulty constants run from 1 to 3, but nothing in the interface checks that
	 * getDifficultyLevel returns one of them.
	 */
	public static final int DIFFICULTY_LEVEL_MIN = 1;
	
	public static final int DIFFICULTY_LEVEL_MID = 2;
	
	public static final int DIFFICULTY_LEVEL_MAX = 3;
	
	public int getChatLevel();
	
	public void setChatLevel(int value);
	
	public boolean isChatNotification();
	
	public boolean isChatNotificationVibrate();
	
	public boolean isChatNotificationSound();
	
	public int getPlayersSize();
	
	public int getDesignDeck();
	
	/**
	 * The deck is set as a number together with a reference string, and getNameRefDeck returns a
	 * reference alongside getDesignDeck.
	 */
	public void setDesignDeck(int value, String reference);
	
	public String getNameRefDeck();
	
	public int getBgGame();
	
	/**
	 * The background takes a number, an id and a reference at once, read back through getBgGame,
	 * getBgGameId and getNameRefBackground.
	 */
	public void setBgGame(int value, String id, String reference);
	
	public String getBgGameId();
	
	public String getNameRefBackground();
	
	public boolean isAutoMove();
	
	public boolean isFullScreen();
	
	public boolean isHiddenScreenMenu();
	
	public boolean isPagingGameScreen();
	
	public boolean isMoveByTapping();
	
	public boolean isMoveByClickOnly();
	
	public void setMoveByClickOnly(boolean isMoveByClickOnly);
	
	public boolean isKeepScreenOn();
	
	public void setKeepScreenOn(boolean value);
	
	public boolean isSound();
	
	public boolean isBackButtonUndo();
	
	public int getOrientation();
	
	public int getAnimationDealing();
	
	public void setAnimationDealing(int value);
	
	public int getAnimationMove();
	
	public int getOrderSortedCards();
	
	public float getFactorSizeCards();
	
	public int getConnectionTechnology();
	
	public void setConnectionTechnology(int value);
	
	public float getGameRating();
	
	public void setGameRating(float value);
	
	public boolean showDialogueRoundCompleted();
	
	/**
	 * Each load returns a plain Object that the caller must cast to the type it saved, and each
	 * save accepts any Serializable.
	 */
	public Object loadStatistic();
	
	public void saveStatistic(Serializable value);
	
	public Object loadGame();
	
	public void saveGame(Serializable value);
	
	public Object loadMoveLog();
	
	public void saveMoveLog(Serializable value);
	
	public int getDifficultyLevel();
	
}
