/*
 * Extends the stored preferences with abstract accessors for app-wide settings such as theme,
 * language, account and credits. It also keeps two in-memory maps keyed by game id, one for
 * GameConfig and one for AccumulatedStatistics, that subclasses or callers fill. The sign-in and
 * state hooks do nothing here.
 */
package ru.belnotra.cardsdk.client.configuration;

import android.os.Bundle;
import android.util.SparseArray;

public abstract class Configuration extends GamePreferences {

	/**
	 * Filled only through putGameConfig. Reads for an id never put return null.
	 */
	private SparseArray<GameConfig> gameConfigs = new SparseArray<GameConfig>();
    public SparseArray<AccumulatedStatistics> accumulatedStatistics = new SparseArray<>();
	
	public Configuration(String name, int mode) {
		super(name, mode);
	}
	
	public abstract String getHistoryVersions();
	
	public abstract void setHistoryVersions(String value);
	
	public abstract int getSelectedGame();
	
	public abstract void setSelectedGame(int selectedGame);
	
	public abstract String saveStringSetting(String key, String defaultValue);
	
	public abstract boolean saveBooleanSetting(String key, boolean value);
	
	public abstract String getTheme();
	
	public abstract void setTheme(String value);
	
	public abstract int getThemeId();
	
	public abstract int getThemeDialogId();

	public abstract boolean getAcquiredContent(String key);

	public abstract void setAcquiredContent(String key, boolean acquired);
	
	public abstract Bundle getAcquiredContents();

	public abstract String getLanguage();
	
	public abstract void setLanguage(String value);

	public abstract String getLogLevel();
	
	public abstract void setLogLevel(String value);

	public abstract boolean isRecentChanges();
	
	public abstract void setRecentChanges(boolean value);

	public abstract void onPreferencesUpdated(String key);

	public abstract void setMoveByClickOnlyAllGame(boolean value);
	
	public abstract void setKeepScreenOnAllGame(boolean value);
	
	public abstract void addCredits(int credits);
	
	public abstract int getCredits();
	
	public abstract String getAccountName();
	
	public abstract void setAccountName(String accountName);

	public abstract void setUserId(String userId);
	
	public abstract String getUserId();
	
	/**
	 * Empty hooks. Subclasses may override them to react to sign-in or to load and refresh state.
	 */
	public void onSignInSucceeded() {
	}
	
	public void loadStates() {
		
	}

	public GameConfig getGameConfig(int gameId) {
		return gameConfigs.get(gameId);
	}

	public void putGameConfig(int gameId, GameConfig gameConfig) {
		gameConfigs.put(gameId, gameConfig);
	}
	
	/**
	 * Clears every entry but the given id. If that id had no config, null is put back under it, so
	 * afterwards get still returns null for it and the map holds one entry.
	 */
	public void removeAllGameConfigExcluding(int gameId) {
		GameConfig gameConfig = getGameConfig(gameId);
		gameConfigs.clear();
		putGameConfig(gameId, gameConfig);
	}

    public AccumulatedStatistics getAccumulatedStatistics(int gameId) {
        return accumulatedStatistics.get(gameId);
    }

    /**
     * Works like removeAllGameConfigExcluding on the public statistics map, keeping one entry
     * under gameId even when its value is null.
     */
    public void removeAllAccumulatedStatisticsExcluding(int gameId) {
        AccumulatedStatistics accumulatedStatistics = getAccumulatedStatistics(gameId);
        this.accumulatedStatistics.clear();
        this.accumulatedStatistics.put(gameId, accumulatedStatistics);
    }

	public void updateStates() {
		
	}

}
