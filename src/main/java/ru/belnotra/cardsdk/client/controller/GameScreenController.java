/*
 * Base controller for a card game screen. It binds an Android activity to a GameManager and passes
 * lifecycle, network, focus and configuration events on to that manager, to the ad controller and
 * to each registered fragment controller. It holds UI state that the game and fragment controllers
 * share: root views by fragment id, card layouts by smart id, the selected card and the lock
 * flags. Game-side work reaches the views through runOnUiThread, and in multiplayer the server
 * mirrors card fills, moves and profiles to clients with remote calls keyed by small integer
 * method ids, which methodInvocation dispatches on the receiving side. setGameManager must be
 * called before initGameManager, onCreate, onResume or onPause, because those methods use the
 * manager without a null check.
 */
package ru.belnotra.cardsdk.client.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.cardsdk.android.g4.widget.BlankView;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.animation.RotateCardsUiTask;
import ru.belnotra.cardsdk.android.g4.widget.animation.TransitionCardsUiTask;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager.Profile;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager.Session;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Form;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.Utilites;

public abstract class GameScreenController implements GameListener,
		GameHelper.GameHelperListener, IActivityController {

	private static final String TAG = "GameScreenController";

	private final Controller mController;
	private final Configuration mConfiguration;
	private final Customization mCustomization;

	/**
	 * Set by the constructor and replaced in onCreate, so it always refers to the activity most
	 * recently passed in.
	 */
	private Activity mActivity;

	private GameManager mGameManager;

	/**
	 * Card whose view was last marked selected, so setSelectCard can clear it when another card is
	 * picked. onPause resets it to null, so no deselect is attempted on a card from before the
	 * pause.
	 */
	private Card mLastSelectCard;

	/**
	 * Set only through onLockGameArena. While true it blocks undo/redo from the menu and blocks
	 * moves, except on the multiplayer server.
	 */
	private boolean mLockScreen;
	private boolean mLockGameDialog;

	private boolean mMultiPlayer;

	private CardDoubleClickListener mCardDoubleClickListener;

	/**
	 * Root view of each fragment, keyed by the fragment id given to setMainView.
	 */
	private SparseArray<ViewGroup> mMainViews = new SparseArray<ViewGroup>();

	private int mGameFragmentId;
	private int mChatFragmentId;
	private ViewGroup mGameArenaView;
	private int mThemeId;
	private int mCurrentItemPage;

	/**
	 * Main activity class taken from GameCustom while the window has focus. It is null when focus
	 * is lost or when there is no GameCustom.
	 */
	private Class<?> mMainActivityClassFocused;

	private String mLanguage;

	/**
	 * Fragment controllers that receive the broadcast events. Every broadcasting method walks them
	 * in index order with valueAt.
	 */
	public SparseArray<IFragmentController> fragmenControllers = new SparseArray<IFragmentController>();
	/**
	 * Card layout for each smart id. refreshCardContainer skips any smart that has no entry here.
	 */
	public SparseArray<CardLayout> cardLayouts = new SparseArray<CardLayout>();

	public static final int MENU_BLANK_ID = 1000;

	public static final int MENU_NEW_GAME_ID = 1;
	public static final int MENU_RESTART_ID = 2;
	public static final int MENU_SETTINGS_ID = 3;
	public static final int MENU_STATS_ID = 4;
	public static final int MENU_HELP_ID = 5;
	public static final int MENU_MULTIPLAYER_ID = 7;
	public static final int MENU_APPEARENCE_ID = 8;
	public static final int MENU_NEXT_ID = 9;
	public static final int MENU_UNDO_ID = 10;
	public static final int MENU_REDO_ID = 11;
	public static final int MENU_MENU_ID = 12;
	public static final int MENU_GAME_SETTINGS_ID = 13;

	public static final int MENU_CREDITS_ID = 14;
	public static final int MENU_ACHIEVEMENTS_ID = 15;
	public static final int MENU_LEADERBOARDS_ID = 16;
	public static final int MENU_COMMUNITY_ID = 17;

	public static final int MENU_PRESETGAME_ID = 100;

	/**
	 * Receives the same create, resume, pause, destroy, network and configuration calls as the
	 * game manager.
	 */
	protected AdController adController = new AdController();

	public abstract ListMenuItem getActionBarItem(int menuId);

	public abstract boolean isOpenActionBar();

	public abstract void updateActionBarOnUiThread(int... menuItemID);

	public abstract void setFullScreen(boolean isFullScreen);

	public abstract int getGameId();

	public abstract void setActivationDragMode(boolean dragMod);

	/**
	 * The game manager is not set here. Theme and language start from the stored configuration and
	 * can later be changed through their setters.
	 */
	public GameScreenController(Controller controller,
			Activity mainGameActivity) {
		mController = controller;
		mActivity = mainGameActivity;
		mConfiguration = controller.getConfiguration();
		mCustomization = controller.getCustomization();

		mThemeId = mConfiguration.getThemeId();
		mLanguage = mConfiguration.getLanguage();
	}

	/**
	 * Reset to false in onCreate and set to true in onDestroy, so the same controller can be
	 * reused for a new activity.
	 */
	private boolean destroyed;

	/**
	 * Registers this controller as the manager's listener. It needs setGameManager to have been
	 * called first.
	 */
	public void initGameManager() {
		mGameManager.init(this, false);
	}

	public Controller getController() {
		return mController;
	}

	public AccumulatedStatistics getAccumulatedStatistics() {
		return mConfiguration.getAccumulatedStatistics(getGameId());
	}

	public GameConfig getGameConfig() {
		return mConfiguration.getGameConfig(getGameId());
	}

	public GameCustom getGameCustom() {
		return mCustomization.getGameCustom(getGameId());
	}

	public MultiPlayerManager getMultiPlayerManager() {
		return null;
	}

	public boolean isMultiPlayer() {
		return mMultiPlayer;
	}

	public void setMultiPlayer(boolean multiPlayer) {
		this.mMultiPlayer = multiPlayer;
	}

	/**
	 * Created lazily on first request, and the same listener instance is returned afterwards.
	 */
	public CardDoubleClickListener getCardDoubleClickListener() {
		if (mCardDoubleClickListener == null) {
			mCardDoubleClickListener = new CardDoubleClickListener(this);
		}
		return mCardDoubleClickListener;
	}

	/**
	 * Pushes the activity's current resource configuration to the ads and fragments before the
	 * game manager starts.
	 */
	public void onStartGameManager() {
		this.updateConfiguration(getActivity().getResources()
				.getConfiguration());
		mGameManager.onStart();
	}

	public Activity getActivity() {
		return mActivity;
	}

	public int getChatFragmentId() {
		return mChatFragmentId;
	}

	public void setChatFragmentId(int chatFragmentId) {
		this.mChatFragmentId = chatFragmentId;
	}

	public int getGameFragmentId() {
		return mGameFragmentId;
	}

	public void setGameFragmentId(int gameFragmentId) {
		this.mGameFragmentId = gameFragmentId;
	}

	/**
	 * The onGameMainView hook runs only when the id matches mGameFragmentId, so setGameFragmentId
	 * must be called before the game view is registered.
	 */
	public void setMainView(int fragmentId, ViewGroup mainView) {
		mMainViews.put(fragmentId, mainView);

		if (fragmentId == mGameFragmentId) {
			onGameMainView(mainView);
		}
	}

	public ViewGroup getGameMainView() {
		return mMainViews.get(mGameFragmentId);
	}
	
	public ViewGroup getMainView(int fragmentId) {
		ViewGroup ret = mMainViews.get(fragmentId);
		return ret;
	}

	public ViewGroup getGameArenaView() {
		return mGameArenaView;
	}

	public void setGameArenaView(ViewGroup gameArenaView) {
		this.mGameArenaView = gameArenaView;
	}

	public void onGameMainView(ViewGroup mainView) {

	}

	/**
	 * Order matters: the controller learns of the new activity, the full-screen setting from the
	 * game config is applied, and only then are the game manager and ads created.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		destroyed = false;
		this.mActivity = activity;
		mController.onCreateActivity(activity);

		setFullScreen(getGameConfig().isFullScreen());

		mGameManager.onCreate();
		adController.onCreate();
	}

	/**
	 * Set only by onClickExitApp and cleared by onStart. As a result onStop stops the GameHelper
	 * only after the user chose to exit, not on every ordinary stop.
	 */
	private boolean mDoStopGameHelper = false;

	@Override
	public void onStart() {
		Log.v(TAG, "onStart");
		Activity activity = getActivity();
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			mDoStopGameHelper = false;
			gameHelper.onStart(activity);
		}
	}

	@Override
	public void onStop() {
		Log.v(TAG, "onStop");
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null && mDoStopGameHelper) {
			mDoStopGameHelper = false;
			gameHelper.onStop();
		}
	}

	/**
	 * Re-registers this controller with the Controller on each resume and applies the orientation
	 * from the game config before the manager resumes.
	 */
	public void onResume() {
		getController().putGameScreenController(this);

		mActivity.setRequestedOrientation(getGameConfig().getOrientation());

		mGameManager.onResume();
		adController.onResume();
	}

	public void onPause() {
		mGameManager.onPause();

		mLastSelectCard = null;
		mConfiguration.updateStates();
		adController.onPause();
	}

	/**
	 * Saving here amounts to saveGame, which only cancels the game thread.
	 */
	public void onSaveInstanceState(Bundle outState) {
		saveGame();
	}

	public void onNetConnected() {
		adController.onNetConnected();
		if (mGameManager != null) {
			mGameManager.onNetConnected();
		}
		for (int i = 0; i < fragmenControllers.size(); i++) {
			fragmenControllers.valueAt(i).onNetConnected();
		}
	}

	public void onNetNotAvailable() {
		adController.onNetNotAvailable();
		if (mGameManager != null) {
			mGameManager.onNetNotAvailable();
		}
		for (int i = 0; i < fragmenControllers.size(); i++) {
			fragmenControllers.valueAt(i).onNetNotAvailable();
		}
	}

	/**
	 * The multiplayer manager is told only when multiplayer mode is on.
	 */
	public void onDestroy() {
		destroyed = true;
		adController.onDestroy();
		if (mGameManager != null) {
			mGameManager.onDestroy();
		}
		if (isMultiPlayer()) {
			getMultiPlayerManager().onDestroyActivity();
		}
	}

	public void onFinishActivity() {
		saveGame();
	}

	/**
	 * Fragment controllers are told about the focus change only when a GameCustom exists. The game
	 * manager is told in either case.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (mGameManager != null) {
			mGameManager.onWindowFocusChanged(hasFocus);
		}
		
		GameCustom gameCustom = getGameCustom();
		if(gameCustom == null) {
			mMainActivityClassFocused = null;
		} else {
			mMainActivityClassFocused = hasFocus ? gameCustom.getMainActivityClass() : null;

			for (int i = 0; i < fragmenControllers.size(); i++) {
				fragmenControllers.valueAt(i).onWindowFocusChanged(hasFocus);
			}
		}
	}

	public void onGameStopwatch(int loss, int score, int netScore) {

	}

	public void onClickExitApp() {
		mController.onClickExitApp();
		mDoStopGameHelper = true;
	}

	/**
	 * The same post-action is passed to this controller's ad controller and to the ad controller
	 * of each fragment.
	 */
	public void onShowAd(final Runnable postActoin) {
		adController.show(postActoin);
		for (int i = 0; i < fragmenControllers.size(); i++) {
			fragmenControllers.valueAt(i).getAdController().show(postActoin);
		}
	}

	public GameManager getGameManager() {
		return mGameManager;
	}

	public void setGameManager(GameManager gameManager) {
		this.mGameManager = gameManager;
	}

	public void onConfigurationChanged(android.content.res.Configuration newConfiguration) {
		this.updateConfiguration(newConfiguration);
	}

	public void updateConfiguration(android.content.res.Configuration newConfiguration) {
		Log.d(TAG, "updateConfiguration");
		adController.updateConfiguration(newConfiguration);
		for (int i = 0; i < fragmenControllers.size(); i++) {
			fragmenControllers.valueAt(i).updateConfiguration(newConfiguration);
		}
	}

	/**
	 * Undo or redo runs only if the matching action bar item exists and is enabled. A missing or
	 * disabled item makes the call a logged no-op.
	 */
	public void clickUndoRedo(boolean redo) {
		ListMenuItem menuItem = null;
		if (redo) {
			menuItem = getActionBarItem(MENU_REDO_ID);
		} else {

			menuItem = getActionBarItem(MENU_UNDO_ID);
		}

		if (menuItem == null || !menuItem.isEnable()) {
			Log.i(TAG, "clickUndoRedo menuItem=null or menuItem is disable");
			return;
		}

		mGameManager.onUndoRedo(redo);
	}

	public void saveGame() {
		Log.v(TAG, "saveGame");
		mGameManager.cancelGameThread();
	}

	// //////// ListMenuItem ///////////////////////////////
	public List<ListMenuItem> getAppMenuItems() {
		return null;
	}

	public void openMenu(boolean open) {

	}

	public List<ListMenuItem> getActionBarItems() {
		return null;
	}

	public void openActionBar(boolean open) {

	}

	/**
	 * Returns true for every id listed in the switch, even when undo or redo is skipped because
	 * the screen is locked. Unknown ids return false. The achievements, leaderboards, community
	 * and multiplayer ids all show the same fixed toast instead of calling their onShow*Requested
	 * hooks.
	 */
	public boolean appMenuSelected(int menuItemID, View menuItemView) {
		boolean ret = true;
		switch (menuItemID) {
		case MENU_NEW_GAME_ID:
			newGameSelected();
			break;
		case MENU_RESTART_ID:
			restartGameSelected();
			break;
		case MENU_HELP_ID:
			showHelp();
			break;
		case MENU_SETTINGS_ID:
			showSettingScreen();
			break;
		case MENU_STATS_ID:
			showStatisticScreen(-1);
			break;
		case MENU_UNDO_ID:
			if (!mLockScreen) {
				clickUndoRedo(false);
			}
			break;
		case MENU_MENU_ID:
			openMenu(!isOpenMenu());
			break;

		case MENU_REDO_ID:
			if (!mLockScreen) {
				clickUndoRedo(true);
			}
			break;
		case MENU_CREDITS_ID:
			showCreditsScreen();
			break;
		case MENU_ACHIEVEMENTS_ID:
			showToast("Отключено по техническим причинам");
			break;
		case MENU_LEADERBOARDS_ID:
			showToast("Отключено по техническим причинам");
			break;
		case MENU_COMMUNITY_ID:
			showToast("Отключено по техническим причинам");
			break;
		case MENU_MULTIPLAYER_ID:
			showToast("Отключено по техническим причинам");
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	public void newGameSelected() {
	};

	public void restartGameSelected() {
	};

	public void showCreditsScreen() {
	};

	public void showMultiPlayerDialog() {
	};

	public void startGame(int index) {
		mGameManager.startGame(index);
	}

	public void startGaming(int indexFastGame) {
	};

	public void showSettingScreen() {
	};

	public void showHelp() {
	};

	public void showStatisticScreen(int selectGameId) {
	};

	public void onShowAchievementsRequested() {

	}

	public void onShowLeaderboardsRequested(View menuItemView) {

	}

	public void onShowCommunityRequested() {

	}

	public void showGameToast(GameDialog gameDialog) {
	}

	public abstract boolean isOpenMenu();

	public void showNeedUpdateDialog() {

	}

	public void showWrongMove() {

	}

	/**
	 * Posts the UI fill to the UI thread and, on the multiplayer server, clears the data cache and
	 * sends the smarts with method id 1, waiting for the reply. The receiver handles this in case
	 * 1 of methodInvocation. The collection is cast to Serializable, so its runtime class must
	 * implement it or a ClassCastException is thrown.
	 */
	public void fillCardCont(Collection<Smart> listSmart, Runnable action) {
		getActivity()
				.runOnUiThread(createFillCardContainerAction(listSmart, action));
		if (isMPServer()) {
			MultiPlayerManager mpm = getMultiPlayerManager();
			mpm.clearDataCash();
			mpm.rmiAndWait(null, 1, (Serializable) listSmart);
		}

	}

	public Runnable createFillCardContainerAction(Collection<Smart> listSmart,
			Runnable action) {
		return null;
	}

	/**
	 * Gives the task a back reference to this controller. Type 0 selects a transition animation
	 * and any other value a rotation; the task then runs on the UI thread.
	 */
	public void relocateCardViews(RelocateData rd) {
		rd.gsc = this;
		Runnable action;
		if (rd.type == 0) {
			action = new TransitionCardsUiTask(rd);
		} else {
			action = new RotateCardsUiTask(rd);
		}

		getActivity().runOnUiThread(action);
	}

	public void setEnableUndoRedo(boolean canUndo, boolean canRedo) {

	}

	public Card getLastSelectCard() {
		return mLastSelectCard;
	}

	public void setLastSelectCard(Card lastSelectCard) {
		this.mLastSelectCard = lastSelectCard;
	}

	/**
	 * A null view does nothing. A card and its view point at each other through their tags, which
	 * is how the previous selection's view is found and cleared. A call with beSelected false
	 * still records the card as the last one selected.
	 */
	public void setSelectCard(View cardView, boolean beSelected) {
		if (cardView != null) {
			if (mLastSelectCard != null) {
				mLastSelectCard.setAttr(Card.FLAG_SEL, false);
				View preSelectedView = (View) mLastSelectCard.getTag();
				if (preSelectedView != null) {
					preSelectedView.setSelected(false);
				}
			}
			mLastSelectCard = (Card) cardView.getTag();
			mLastSelectCard.setAttr(Card.FLAG_SEL, beSelected);

			cardView.setSelected(beSelected);
		}
	}

	/**
	 * Owner 0 never counts as a move within one owner. For example, owners 2 and 2 return true,
	 * owners 0 and 0 return false, and owners 2 and 3 return false.
	 */
	public boolean isItselfMove(Card srcCard, Card targetCard) {
		final int numberSmartFrom = srcCard.getWhose();
		final int numberSmartTo = targetCard.getWhose();

		if (numberSmartFrom != 0 && numberSmartFrom == numberSmartTo) {
			return true;
		}

		return false;
	}

	public List<Card> getCardsAvailableForMove(Card srcCard, Card targetCard) {
		return mGameManager.getCardsAvailableForMove(srcCard, targetCard);
	}

	/**
	 * Looks up the smart that owns the card by its owner id and expects that smart to exist in the
	 * map.
	 */
	public List<Card> getSubCards(Card card) {
		Map<Integer, Smart> mapSmarts = mGameManager.getSmartsMap();

		Smart smart = mapSmarts.get(card.getWhose());

		return smart.getSubCards(card);
	}

	/**
	 * A null card, or a card whose owner has no smart, returns false instead of throwing.
	 */
	public boolean hasSelectableCard(Card card) {
		if (card == null) {
			Log.w(TAG, "hasSelectableCard card is null");
			return false;
		}

		Map<Integer, Smart> mapSmarts = mGameManager.getSmartsMap();

		Smart smart = mapSmarts.get(card.getWhose());

		if (smart != null) {
			return smart.hasSelectableCard(card);
		}

		return false;
	}

	/**
	 * Synchronized so that moves from the UI and from remote calls (case 3) are applied one at a
	 * time. A client forwards the move to the server with method id 3 before applying it locally.
	 * The lock check is skipped on the server, so moves from clients still apply while the arena
	 * is locked. The final log reads element 0, so listCardFrom must not be empty.
	 */
	public synchronized void move(int smartIdFrom, int smartIdTo,
			List<Card> listCardFrom, boolean isInstantly) {
		Log.d(TAG, "move 1");
		if (!mGameManager.hasOnUiMove()) {
			Log.d(TAG, "move 2");
			return;
		}

		if (isLockScreen() && !isMPServer()) {
			return;
		}

		if (isMPClient()) {
			MultiPlayerManager mpm = getMultiPlayerManager();
			mpm.rmi(null, 3, (byte) smartIdFrom, (byte) smartIdTo,
					(Serializable) listCardFrom);
		}

		mGameManager.move(smartIdFrom, smartIdTo, listCardFrom, isInstantly);

		Log.d(TAG, "move card " + listCardFrom.get(0));
	}

	public Collection<Card> getTargetCards(Card srcCard) {
		return mGameManager.getTargetCards(srcCard);
	}

	// ////////////////////////////////////////////////
	// //////// LockGameScreen /////////////////////////
	// ////////////////////////////////////////////////
	@Override
	public void onLockGameArena(boolean lock) {
		// The flag is stored before the fragments are notified, so any of them that calls
		// isLockScreen during the callback already sees the new value.
		mLockScreen = lock;

		for (int i = 0; i < fragmenControllers.size(); i++) {
			fragmenControllers.valueAt(i).onLockGameArena(lock);
		}
	}

	public boolean isLockScreen() {
		return mLockScreen;
	}

	public boolean isLockGameDialog() {
		return mLockGameDialog;
	}

	public void setLockGameDialog(boolean lockGameDialog) {
		this.mLockGameDialog = lockGameDialog;
	}

	/**
	 * Falls back to "Player" when the profile is missing or has no first_name entry. The stored
	 * value is cast to String.
	 */
	public String getPlayerNameById(int smartId) {

		String name = "Player";

		Profile profile = getProfile(smartId);

		if (profile == null) {
			Log.e(TAG, "getPlayerNameById profile is null. SmartId=" + smartId);
			return name;
		}

		name = (String) profile.fields.get("first_name");
		if (name == null) {
			Log.e(TAG, "getPlayerNameById nickName is null. SmartId=" + smartId);
			name = "Player";
		}

		return name;
	}

	public Profile getProfile(int smartId) {
		return loadProfileFromStore(smartId);
	}

	public void setProfile(int smartId, Profile profile) {
		saveProfileToStore(smartId, profile);
	}

	/**
	 * Smart 1 maps to the configured user id, and any other smart maps to its own number as text;
	 * for example, smart 3 uses the key "3". Profiles are scoped by game id.
	 */
	public Profile loadProfileFromStore(int smartId) {
		String profileId = null;
		if (smartId == 1) {
			profileId = mConfiguration.getUserId();
		} else {
			profileId = String.valueOf(smartId);
		}

		return mController.getProfileManager().load(profileId, getGameId());
	}

	/**
	 * Writes the store key into the profile's id field before saving, using the same key rule as
	 * loadProfileFromStore.
	 */
	public void saveProfileToStore(int smartId, Profile profile) {
		String profileId = null;
		if (smartId == 1) {
			profileId = mConfiguration.getUserId();
		} else {
			profileId = String.valueOf(smartId);
		}

		profile.fields.put("id", profileId);

		mController.getProfileManager().save(profile, getGameId());
	}

	// /// smarts

	public void doSortedCardsOnGameThread() {
	}

	public void doRefreshDesignDeckOnGameThread() {
		mGameManager.doRefreshDesignDeckOnGameThread();
	}

	/**
	 * For each smart, rebuilds its card layout from a copy of the smart's cards and resets the
	 * blank placeholder image for the current deck design. The server then calls method id 4,
	 * which runs doSortedCardsOnGameThread on clients. The UI work is only posted, so that call
	 * can happen before the layouts are rebuilt.
	 */
	public void refreshCardContainer(final Collection<Smart> smarts) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GameManager gm = getGameManager();
				final Cards packOfCards = gm.getPackOfCards();
				final GameConfig gameConfig = getGameConfig();
				final int designDeck = gameConfig.getDesignDeck();
				final int densityDpi = getCardDensityDpi();

				for (Smart smart : smarts) {
					CardLayout cardLayout = cardLayouts.get(smart.getId());

					if (cardLayout == null) {
						continue;
					}

					cardLayout.removeAllCardViews();
					List<Card> listCards = new ArrayList<Card>(
							smart.getCards());
					CardLayout.addCards(cardLayout, listCards, densityDpi,
							designDeck);

					BlankView blankView = cardLayout.getBlankView();
					blankView.imageNameDef = cardLayout.blankImageNameDef;
					String blankImageName = packOfCards.createNewImageName(
							blankView.imageNameDef, designDeck);
					BlankView.setBlankDrawable(blankView, blankImageName,
							densityDpi, designDeck);
				}
			}
		});

		if (isMPServer()) {
			MultiPlayerManager mpm = getMultiPlayerManager();
			mpm.rmiAndWait(null, 4);
		}
	}

	/**
	 * The result is truncated to an int. For example, a base of 320 with a factor of 1.5 gives
	 * 480, and a base of 321 with a factor of 1.25 gives 401.
	 */
	public int getCardDensityDpi() {
		final float factorSizeCards = getGameConfig().getFactorSizeCards();
		final int baseCardDensityDpi = getController().app
				.getBaseCardDensityDpi();
		return (int) (baseCardDensityDpi * factorSizeCards);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		GameHelper gameHelper = mController.getGameHelper();
		if (gameHelper != null) {
			gameHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	// user mode 1 is the multiplayer server
	public boolean isMPServer() {
		// isMultiPlayer is checked first, so the multiplayer manager is consulted only in
		// multiplayer mode.
		MultiPlayerManager mpsc = getMultiPlayerManager();

		return isMultiPlayer()
				&& mpsc.getMpUserMode() == 1
				&& mpsc.isMuliplayerGameInProgress();
	}

	// user mode 2 is the multiplayer client
	public boolean isMPClient() {
		MultiPlayerManager mpsc = getMultiPlayerManager();

		return isMultiPlayer()
				&& mpsc.getMpUserMode() == 2
				&& mpsc.isMuliplayerGameInProgress();
	}

	/**
	 * Server-side handshake that assigns a smart id to each remote session, checks version and
	 * game id, and builds the map of profiles by smart id that prepareRemoteProfiles later
	 * broadcasts. It returns false when this device is not the server or when a version mismatch
	 * aborts the setup.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	public boolean prepareRemoteClient() {
		if (isMPServer()) {
			Log.v(TAG, "prepareRemoteClient");
			MultiPlayerManager mpm = getMultiPlayerManager();
			Map<Integer, Smart> smartsMap = mGameManager.getSmartsMap();
			int playersSize = mGameManager.getPlayersSize();
			HashMap<Integer, Profile> remoteProfiles = new HashMap<Integer, Profile>();
			mpm.setRemoteProfiles(remoteProfiles);
			String serverId = mpm.getMyId();
			Object[] arrayValues;
			Collection<Session> sessions = mpm.getSessions().values();

			for (Session session : sessions) {
				// Sessions take seats from 2 upward, so session number 0 becomes smart 2 and
				// number 1 becomes smart 3. Seat 1 is the server's own player.
				int smartId = session.num + 1 + 1;
				session.smartId = smartId;
				Smart smart = smartsMap.get(smartId);
				smart.setRemoteControl(true);

				try {
					arrayValues = (Object[]) getMultiPlayerManager()
							.rmiAndWait(session.participantId,
									0,
									serverId, smartId, playersSize);

					
					// Reads the reply built in case 0 of methodInvocation, which holds the
					// version, game id and profile at indexes 0, 1 and 2. With a positive minimum,
					// only the local version is compared to it; with a minimum of 0 the versions
					// must be equal. For example, minimum 0 with remote 7 and local 6 stops the
					// service for everyone and returns false.
					int remoteVersion = (Integer) arrayValues[0];
					int localVersion = mController.getCustomization().getVersion();
					int minMPVersion = mController.minMPVersion;
					if ((minMPVersion > 0 && localVersion < minMPVersion) || (minMPVersion == 0 && remoteVersion != localVersion)) {
						getMultiPlayerManager().stopService(null);
						showNeedUpdateDialog();
						return false;
					}


					// A wrong game id drops only that participant, and the loop moves on to the
					// next session.
					int gameId = (Integer) arrayValues[1];
					if (gameId != getGameId()) {
						getMultiPlayerManager().stopService(
								session.participantId);
						Log.e(TAG, "Error gameId " + gameId);
						continue;
					}

					session.profile = (Profile) arrayValues[2];
					session.profile.participantId = session.participantId;

					remoteProfiles.put(smartId, session.profile);

					Utilites.changeFirstName(session.profile, mpm);

				} catch (Exception e) {
					getMultiPlayerManager().sessionFailed(session.participantId);
					Log.e(TAG, "Rmi error mid=0", e);
				}

			}

			// Seats with no remote profile are filled from local storage. For example, 4 players
			// with one session gives smart 2 remote and smarts 1, 3 and 4 local.
			for (int i = 0; i < playersSize; i++) {
				int smartId = i + 1;
				if (remoteProfiles.containsKey(smartId)) {
					continue;
				}

				remoteProfiles.put(smartId, loadProfileFromStore(smartId));
			}

			remoteProfiles.get(1).participantId = serverId;

			Log.d(TAG, "prepareRemoteClient size=" + remoteProfiles.size());

			return true;
		}
		return false;
	}

	/**
	 * Sends the full profile map to each session with method id 4's neighbour, method id 5,
	 * without waiting for replies. Case 5 of methodInvocation installs it on the client.
	 */
	public void prepareRemoteProfiles() {
		Log.v(TAG, "prepareRemoteProfiles");
		MultiPlayerManager mpm = getMultiPlayerManager();
		HashMap<Integer, Profile> remoteProfiles = mpm.getRemoteProfiles();
		Collection<Session> sessions = mpm.getSessions().values();
		for (Session session : sessions) {
			getMultiPlayerManager().rmi(session.participantId,
					5, remoteProfiles);
		}
	}

	/**
	 * Runs on a new thread because it may make remote calls. A client sends its own profile with
	 * method id 6, while the server stores its profile in seat 1 and rebroadcasts the map. Every
	 * branch ends by refreshing the players bar.
	 */
	public void onProfileChanged() {
		Log.d(TAG, "onProfileChanged");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isMPClient()) {
					getMultiPlayerManager().rmi(null,
							6,
							loadProfileFromStore(1));
					mGameManager.doRefreshPlayersBar();
				} else if (isMPServer()) {
					try {
						getMultiPlayerManager().getRemoteProfiles().put(1,
								getProfile(1));
						prepareRemoteProfiles();
						mGameManager.doRefreshPlayersBar();
					} catch (Exception e) {
						getMultiPlayerManager().sessionFailed(null);
						Log.e(TAG, "Server onProfileChanged error", e);
					}
				} else {
					mGameManager.doRefreshPlayersBar();
				}
			}
		}).start();

	}

	/**
	 * Called on a client from case 0 of methodInvocation. It prepares the game and the multiplayer
	 * manager for the assigned seat and returns the local user's profile so the server can store
	 * it.
	 */
	public Profile prepareMPClient(String serverId, int smartId, int playersSize) {

		mGameManager.prepareMPClient(serverId, smartId, playersSize);

		MultiPlayerManager mpm = getMultiPlayerManager();

		mpm.prepareMPClient();

		return loadProfileFromStore(1);
	}

	public void connectionError(Session session) {

	}

	/**
	 * Receiving side of the remote calls, chosen by method id. Each case except 4 reads one
	 * Object[] from the stream. Any failure is logged and rethrown as a plain IOException without
	 * its cause, and an id with no case returns false.
	 */
	public Object methodInvocation(String from, int mId,
			ObjectInputStream inputStream) throws IOException {
		Object result = null;
		Log.v(TAG, "methodInvocation mId =" + mId);
		Object[] arrayObj;
		switch (mId) {
		// Client side of the handshake. The result order of version, game id and profile must
		// match the indexes prepareRemoteClient reads.
		case 0:
			try {
				arrayObj = (Object[]) inputStream.readObject();
				String serverId = (String) arrayObj[0];
				int smartId = (Integer) arrayObj[1];
				int playersSize = (Integer) arrayObj[2];
				MultiPlayerManager mpm = getMultiPlayerManager();
				mpm.setServerId(serverId);
				mpm.setMuliplayerGameInProgress(true);
				Profile profile = prepareMPClient(serverId, smartId,
						playersSize);
				
				int version = mController.getCustomization().getVersion();
				
				result = new Object[] {version, getGameId(), profile};
			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		// Replaces each listed smart's cards with this device's own Card instances, matched by id,
		// and then refills the UI for all local smarts. On a client isMPServer is false, so
		// fillCardCont does not send the data again.
		case 1:
			try {
				arrayObj = (Object[]) inputStream.readObject();

				Map<Integer, Smart> smartMap = mGameManager.getSmartsMap();

				@SuppressWarnings("unchecked")
				Collection<Smart> remoteSmarts = (Collection<Smart>) arrayObj[0];

				for (Smart smartRemote : remoteSmarts) {
					Smart smart = smartMap.get(smartRemote.getId());
					smart.removeAllCards();

					List<Card> listCards = convertToLocalCards(smartRemote
							.getCards());
					smart.addCards(listCards);
				}
				fillCardCont(smartMap.values(), null);

				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		// Smart ids arrive as Byte values, matching the cast in move. The move is replayed with
		// isInstantly false.
		case 3:
			try {
				arrayObj = (Object[]) inputStream.readObject();

				byte smartIdFrom = (Byte) arrayObj[0];
				byte smartIdTo = (Byte) arrayObj[1];


				@SuppressWarnings("unchecked")
				List<Card> listCardFrom = (List<Card>) convertToLocalCards((Collection<Card>)arrayObj[2]);

				move(smartIdFrom, smartIdTo, listCardFrom, false);
				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}

			break;

		case 4:
			try {
				doSortedCardsOnGameThread();
				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		// Installs the server's profile map. Profiles whose participant id is the server's or this
		// device's pass through changeFirstName; profiles with an empty id are skipped.
		case 5:
			try {
				arrayObj = (Object[]) inputStream.readObject();

				@SuppressWarnings("unchecked")
				HashMap<Integer, Profile> playerProfiles = (HashMap<Integer, Profile>) arrayObj[0];
				
				MultiPlayerManager mpm = getMultiPlayerManager();
				mpm.setRemoteProfiles(playerProfiles);

				for (Profile profile : playerProfiles.values()) {
					String serverId = profile.participantId;

					if (Utilites.isEmptyOrNull(serverId)) {
						continue;
					}

					if (serverId.equals(mpm.getServerId())
							|| serverId.equals(mpm.getMyId())) {
						Utilites.changeFirstName(profile, mpm);
					}

				}

				mGameManager.doRefreshPlayersBar();

				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		// Server side of a client profile update. The seat is taken from the sender's session. The
		// rebroadcast runs on a new thread, so this call returns without waiting for it.
		case 6:
			try {
				arrayObj = (Object[]) inputStream.readObject();

				Profile playerProfile = (Profile) arrayObj[0];
				MultiPlayerManager mpm = getMultiPlayerManager();
				Utilites.changeFirstName(playerProfile, mpm);

				HashMap<Integer, Profile> playerProfiles = mpm
						.getRemoteProfiles();

				Session session = mpm.getSessions().get(from);
				int smartId = session.smartId;
				playerProfiles.put(smartId, playerProfile);

				new Thread(new Runnable() {

					@Override
					public void run() {
						prepareRemoteProfiles();
						mGameManager.doRefreshPlayersBar();
					}
				}).start();

				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		case 8:
			try {
				arrayObj = (Object[]) inputStream.readObject();

				final GameDialog gameDialog = (GameDialog) arrayObj[0];
				showGameToast(gameDialog);

				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		// Items whose source is this device's manually controlled smart are dropped, and
		// hasPauseThread is cleared before the relocation is replayed with the configured
		// animation.
		case 11:
			try {
				arrayObj = (Object[]) inputStream.readObject();

				RelocateData rd = (RelocateData) arrayObj[0];
				prepareRemoteRelocateData(rd);
				rd.hasPauseThread = false;
				mGameManager.relocateCardViews(rd, getGameConfig()
						.getAnimationMove(), false);

				result = true;

			} catch (Throwable e) {
				Log.e(TAG, "MethodInvocation error", e);
				throw new IOException();
			}
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Установка полей в используемых профилях.
	 */
	public void setDefaultProfiles(String[] fields, Object[] values) {
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			Object[] arrayObj = (Object[]) values[i];

			for (int j = 0; j < arrayObj.length; j++) {
				int smartId = j + 1;
				Profile profile = loadProfileFromStore(smartId);
				if (profile == null) {
					profile = new Profile();
				}

				profile.fields.put(field, arrayObj[j]);

				saveProfileToStore(smartId, profile);

			}
		}
	}

	/**
	 * True as soon as any seat from 1 to maxPlayers has no stored profile or an empty one. When
	 * maxPlayers is 0 the result is false.
	 */
	public boolean isNullOrEmtyProfiles() {
		int maxPlayers = getGameCustom().getMaxPlayers();

		for (int i = 0; i < maxPlayers; i++) {
			int smartId = i + 1;
			Profile profile = loadProfileFromStore(smartId);

			if (profile == null) {
				return true;
			}

			if (profile.fields.size() == 0) {
				return true;
			}
		}

		return false;
	}

	public int getCurrentThemeId() {
		return mThemeId;
	}

	public void setCurrentThemeId(int themeId) {
		this.mThemeId = themeId;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		this.mLanguage = language;
	}

	public Class<?> getMainActivityClassFocused() {
		return mMainActivityClassFocused;
	}

	public int getCurrentItemPage() {
		return mCurrentItemPage;
	}

	/**
	 * The page is stored before the fragments are notified, so getCurrentItemPage already returns
	 * the new value inside their callbacks.
	 */
	public void onCurrentItemPage(int currentItemPage) {
		mCurrentItemPage = currentItemPage;

		for (int i = 0; i < fragmenControllers.size(); i++) {
			fragmenControllers.valueAt(i).onCurrentItemPage(currentItemPage);
		}
	}

	public void setPagingGameScreen(boolean disablePaging) {

	}

	public boolean allowedEditProfile(int smartId) {
		return false;
	}

	public void onMenu(boolean open) {
		if (mGameManager != null) {
			mGameManager.onMenu(open);
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * A null gaming drawable hides the arena view instead of clearing its background. The main
	 * view is given mainGlobal even when that is null.
	 */
	public void setBackground(Drawable mainGlobal, Drawable gaming) {
		ViewGroup mainView = getGameMainView();
		if (mainView != null) {
			mainView.setBackgroundDrawable(mainGlobal);
		}

		ViewGroup gameArenaView = getGameArenaView();
		if (gameArenaView != null) {
			if (gaming != null) {
				gameArenaView.setVisibility(View.VISIBLE);
				gameArenaView.setBackgroundDrawable(gaming);
			} else {
				gameArenaView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onSystemMessage(Form form) {

	}

	public void invalidateKeepScreenOn() {
		final GameConfig gameConfig = getGameConfig();
		keepScreenOn(gameConfig.isKeepScreenOn());
	}

	/**
	 * A missing activity or window is skipped quietly.
	 */
	public void keepScreenOn(boolean isKeepScreenOn) {
		Log.d(TAG, "keepScreenOn " + isKeepScreenOn);
		Activity activity = getActivity();
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				if (isKeepScreenOn) {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}

	}

	/**
	 * Maps each incoming card by id onto the pack's own Card object and copies its attributes, so
	 * local card state is changed. The output keeps the input order and size.
	 */
	private List<Card> convertToLocalCards(Collection<Card> remoteCards) {
		List<Card> listCards = new ArrayList<Card>(remoteCards.size());
		Cards packOfCards = mGameManager.getPackOfCards();
		for (Card remoteCard : remoteCards) {
			Card localCard = packOfCards.getCard(remoteCard.getId());
			localCard.setAttr(remoteCard.getAttr());
			listCards.add(localCard);
		}

		return listCards;
	}

	/**
	 * Filters and converts the items in place, using the same card mapping as convertToLocalCards.
	 */
	private void prepareRemoteRelocateData(RelocateData relocateData) {
		Collection<RelocateItem> originalRelocateItems = relocateData.relocateItems;
		List<RelocateItem> relocateItems = new ArrayList<RelocateItem>(
				originalRelocateItems.size());

		for (RelocateItem relocateItem : originalRelocateItems) {
			if (relocateItem.srcSmartId == mGameManager
					.getManualControlSmartId()) {
				continue;
			}
			relocateItems.add(relocateItem);
			List<Card> listCardFrom = new ArrayList<Card>(
					relocateItem.cards.size());
			Cards packOfCards = mGameManager.getPackOfCards();
			for (Card remoteCard : relocateItem.cards) {
				Card localCard = packOfCards.getCard(remoteCard.getId());
				localCard.setAttr(remoteCard.getAttr());
				listCardFrom.add(localCard);
			}

			relocateItem.cards = listCardFrom;
		}

		// Clearing and refilling keeps the same collection object that relocateData refers to, so
		// it sees the filtered list.
		originalRelocateItems.clear();
		originalRelocateItems.addAll(relocateItems);

	}
}
