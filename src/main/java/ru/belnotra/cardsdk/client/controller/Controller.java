/*
 * Holds the shared configuration, customization and display manager, plus a registry of
 * GameScreenController objects keyed by game id. Sign-in results are routed to the controller of
 * the selected game. The constructor links itself into the data factory, then records the
 * installed version in the stored version history, which sets updateApp and prevVersion. release
 * keeps only one game's controller, configuration, statistics and customization. Screen show and
 * hide calls go through the DisplayManager, and failures are logged rather than thrown.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;

import com.google.example.games.basegameutils.GameHelper;

import java.util.List;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.util.Utilites;

public class Controller implements GameHelper.GameHelperListener {

	private final static String TAG_LOG = "Controller";

	protected Customization customization = null;
	protected Configuration configuration = null;
	
	private boolean updateApp = false;
	private int prevVersion;

	protected int mRequestedClients = 7;
	
	private GameHelper mGameHelper;
	
	protected boolean mDebugLog = true;
	
	public IApp app;
	
	/**
	 * Starts at 0 and is written by the background thread started in onSignInSucceeded. It is
	 * volatile so that write is visible to callers of isMinVersion.
	 */
	public volatile int minMPVersion;
	
	/**
	 * Keyed by game id; putting a second controller with the same id replaces the first.
	 */
	private final SparseArray<GameScreenController> gameScreenControllerList = new SparseArray<GameScreenController>();
	
	private ControllerDataFactory controllerDataFactory;
	private final DisplayManager displayManager;

	public Controller(ControllerDataFactory fact, Configuration configuration, Customization customization, IApp app) {
		
		this.configuration = configuration; 
		this.customization = customization;
		controllerDataFactory = fact;
		// The factory receives this controller before the display manager is fetched from it.
		controllerDataFactory.setController(this);
		displayManager = fact.getDisplayManager();
		
		this.app = app;
		
		updateHistoryVersions();
	}
	
	public ControllerDataFactory getControllerDataFactory() {
		return controllerDataFactory;
	}

	public void setControllerDataFactory(ControllerDataFactory controllerDataFactory) {
		this.controllerDataFactory = controllerDataFactory;
	}

	public GameScreenController getGameScreenController(int id) {
		return gameScreenControllerList.get(id);
	}

	public void putGameScreenController(GameScreenController gameScreenController) {

		if (gameScreenController != null)
			gameScreenControllerList.put(gameScreenController.getGameId(), gameScreenController);
	}
	
	void removeAllGameScreenControllerExcluding(int excludingId) {
		
		// The kept controller is read before clearing. If none is registered under that id,
		// putGameScreenController ignores the null and the registry ends empty.
		GameScreenController gsc = getGameScreenController(excludingId);
		
		gameScreenControllerList.clear();
		
		putGameScreenController(gsc);
		
	}
	
	public void release(int excludingId) {
		
		Log.v("Controller", "release excludingId = " + excludingId);
		
		removeAllGameScreenControllerExcluding(excludingId);
		
		configuration.removeAllGameConfigExcluding(excludingId);
        configuration.removeAllAccumulatedStatisticsExcluding(excludingId);
		customization.removeAllGameCustomExcluding(excludingId);
	
		System.gc();
	}
	
	public DisplayManager getDisplayManager() {
		return displayManager;
	}

	public void showScreen(IActivityController ac, int screenId) {
		
		try {

			getDisplayManager().showScreen(ac, screenId);

		} catch (Exception e) {
			Log.e(TAG_LOG, "Cannot show screen: " + screenId, e);
		}
		
	}
	
	public void hideScreen(GameScreenController gsc) {

		try {

			getDisplayManager().hideScreen(gsc);
			
		} catch (Exception e) {
			Log.e(TAG_LOG, "Cannot hide screen", e);
		}
		
	}
	
	public void toForeground() {
		displayManager.toForeground();
	}

	public void toBackground() {
		displayManager.toBackground();
	}
	
	public void reapplyUpdaterConfiguration() {
		
	}
	
	public Configuration getConfiguration() {
		
		return configuration;
		
	}

	public Customization getCustomization() {

		return customization;
		
	}
	
	// Keeps the last ten installed versions and flags an update when the version grew
	public void updateHistoryVersions() {
		
		// Example: with a history of 3 and 4 and a current version of 5, prevVersion becomes 4,
		// updateApp and recent changes are set, and 3, 4, 5 is stored. A history with no entries
		// leaves prevVersion at -1 and stores only the current version, without flagging an
		// update.
		List<Integer> historyVersions = Utilites.convertStringToList(getConfiguration().getHistoryVersions(), ";");
		
		prevVersion = -1;
		int version = getCustomization().getVersion();
		
		if (historyVersions.size() > 0) {
			
			prevVersion = (int) historyVersions.get(historyVersions.size() - 1);
			
			if (version > prevVersion) {
				
				updateApp = true;
				configuration.setRecentChanges(true);
			}
		}

		if (prevVersion != version) {
			historyVersions.add(version);

			// Once the list passes ten entries the oldest is dropped, so at most ten versions are
			// kept. A version equal to the last one adds nothing. A lower version is appended
			// without setting updateApp.
			if (historyVersions.size() > 10)
				historyVersions.remove(0);

			getConfiguration().setHistoryVersions(Utilites.convertListToString(historyVersions, ";"));
		}
	}
	
	public boolean isUpdateApp() {
		
		return updateApp;
	}
	
	public int getPrevVersion() {
		
		return prevVersion;
	}
	
	public ProfileManager getProfileManager() {
		
		return null;
	}
	
	public GameHelper getGameHelper() {
		
		return null;
		
	}
	
	public void onCreateActivity(Activity activity) {
		
	}
	
	public void onClickExitApp() {
		
		if (mGameHelper != null) {
			
			mGameHelper = null;
		}
	}
	
	@Override
	public void onSignInFailed() {
		
		GameScreenController gameScreenController = getGameScreenController(configuration.getSelectedGame());

		if (gameScreenController != null) {
			gameScreenController.onSignInFailed();
		}

	}
	
	@Override
	public void onSignInSucceeded() {
		
		// The minimum version is loaded off the calling thread. The configuration and the game
		// controller are notified at once, without waiting for that load.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				minMPVersion = Utilites.loadMinVersion();
			}
		}).start();

		configuration.onSignInSucceeded();

		GameScreenController gameScreenController = getGameScreenController(configuration.getSelectedGame());

		if (gameScreenController != null) {
			gameScreenController.onSignInSucceeded();
		}

	}
	
	public boolean isMinVersion() {
		
		return customization.getVersion() >= minMPVersion;
	}
	
}
