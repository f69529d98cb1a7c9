/*
 * Runs a three-player card game by building the card holders ("smarts") under fixed integer ids,
 * restoring or creating their state, and queueing numbered fazes on stackFaze for the game thread
 * to run. Ids are laid out as players 1–3, homes 4–6, deck 7 and tricks 8–10, and createSmarts and
 * initSmarts must walk that same order. UI-thread entry points such as move, onUiAction and
 * onUndoRedo lock the screen, push fazes while holding stackFaze, then wake the game thread.
 * Transient fields are not serialized, so init, FPrepare or FRefreshCardCont rebuild them.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivityController;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Faze;
import ru.belnotra.cardsdk.game.Form;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.MultiPlayerGameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;

public final class ThousandPlayMechanics extends MultiPlayerGameManager {
	private static final String TAG = "ThousandPlayMechanics";
	private static final long serialVersionUID = 2L;

	/**
	 * Fixes how many player, home and trick smarts are created; getPlayersSize can still report a
	 * different count from the config or the multiplayer session.
	 */
	public static final int PLAYERS_SIZE = 3;

	Referee mReferee;
	MoveLog mMoveLog;
	LastTrick mLastTrick;

	transient RateManager mRm;

	private transient ThousandGameListener mGameListener;
	private transient ThousandConfig mGameConfig;
	private transient ThousandCustom mGameCustom;
	transient ArrayList<Integer> mPlayerSmartsId;

	private transient Agreement mAgreement;
	private transient AgreementManager mAgreementManager;
	Scoresheet mScoresheet;

	private transient Fazes mFazes;
	/**
	 * Fazes held back until the human acts: a non-null value is what lets the UI move or act, and
	 * the field is cleared once the faze is queued.
	 */
	GameManager.FazeItem mFazeMove;
	GameManager.FazeItem mFazeUiAction;

	HashMap<Integer, Smart> mSmartsMap;
	transient DeckSmart mDeckSmart;

	boolean mIgnoreAllMy;
	boolean mVisibleTapDialog;
	boolean allMy;

	boolean mHumanMoved;
	/**
	 * Set on load, on start of a game in progress and on destroy; FRefreshCardCont consumes it
	 * once, so the card containers are refilled only after the views may have been lost.
	 */
	private boolean needFillCardCont;

	private int mScreenMenuButtonCode;

	@Override
	public void init(final GameScreenController gsc, boolean load) {
		Log.v(TAG, "init");
		super.init(gsc, load);

		manualControlSmartId = 1;
		mGameConfig = (ThousandConfig) gsc.getGameConfig();
		mGameCustom = (ThousandCustom) gsc.getGameCustom();
		mAgreement = ((ThousandActivityController)gsc).getAgreement();
		mGameListener = (ThousandActivityController) gsc;
		mFazes = new Fazes(gsc, this);
		putFazeToList(new FRefreshCardCont());

		if (isGameInProgress() && load) {
			try {
				needFillCardCont = true;

				// The scoresheet is initialised before the AgreementManager that wraps it is
				// built.
				mScoresheet.init();
				mAgreementManager = new AgreementManager(mAgreement, mScoresheet); // AgreementManager is transient
				mReferee.init(this, mGameCustom);
				getPackOfCards().init(mGameConfig);
				mMoveLog.init();
				initSmarts();

				// A restored game without a last trick counts as corrupt, so it is sent down the
				// same fallback path as other errors.
				if (mLastTrick == null) {
					throw new Exception("mLastTrick == null");
				}
			} catch (Throwable e) {
				setGameInProgress(false);
				load = false;
				Log.e(TAG, "init error ", e);
			}
		}

		// Create new
		if (!isGameInProgress() || !load) {
			setPackOfCards(new PackOfCards(24, Referee.weightCards, mGameConfig.getDesignDeck(), 0));
			createSmarts();
			initSmarts();
		}

		mRm = new RateManager(gsc);
		mRm.init(1, PLAYERS_SIZE);
		mRm.load();
	}

	@Override
	public void prepareMPClient(final String participantId, final int manualControlSmartId, final int playersSize) {
		if (App.i().DEBUG) Log.d(TAG, "prepareMPClient participantId=" + participantId + " smartId=" + manualControlSmartId + " playersSize=" + playersSize);

		runLockGameScreen();
		mpClient = true;
		mLastTrick = new LastTrick();
		setGameInProgress(false);
		this.manualControlSmartId = manualControlSmartId;
		mpPlayerSize = playersSize;

		PackOfCards pack = new PackOfCards(24, Referee.weightCards, mGameConfig.getDesignDeck(), 0);
		pack.release();
		setPackOfCards(pack);

		mReferee = new Referee(this, mGameCustom);
		createSmarts();
		initSmarts();

		int id = manualControlSmartId;

		for (int i = 0; i < playersSize; i++) {
			PlayerSmart playerSmart = (PlayerSmart) mSmartsMap.get(id);
			playerSmart.setColumn(i);
			mSmartsMap.get(playerSmart.getBindHomeId()).setColumn(i);
			mSmartsMap.get(playerSmart.getBindTrickId()).setColumn(i);
			id = Util.getNextPlayerId(id);
		}

		mGameListener.initViews(true);
		startGameThread();
	}

	@Override
	public int getPlayersSize() {
		// A multiplayer client uses the size sent by the host, not the local config.
		return mpClient ? mpPlayerSize : mGameConfig.getPlayersSize();
	}

	@SuppressLint("UseSparseArrays")
	private void initSmarts() {
		boolean error;
		boolean rebuilt = false;

		do {
			error = false;

			try {
				int id = 1;

				// Players
				HashMap<Integer, PlayerSmart> player_map = new HashMap<Integer, PlayerSmart>(PLAYERS_SIZE);
				mPlayerSmartsId = new ArrayList<Integer>();
				int column = 0;
				PlayerSmart playerSmart;

				for (int i = 0; i < PLAYERS_SIZE; i++) {
					playerSmart = (PlayerSmart) mSmartsMap.get(id);
					// Only the smart whose id equals manualControlSmartId is manually controlled,
					// and remote control is reset on every player.
					playerSmart.setManualControl(manualControlSmartId == id);
					playerSmart.setRemoteControl(false);
					playerSmart.init(id, this);
					playerSmart.initOrigCard();
					playerSmart.setColumn(column++);
					playerSmart.setName(Smart.SMART_NAME_PLAYER);

					player_map.put(i, playerSmart);
					mPlayerSmartsId.add(id);
					id++;
				}

				// Home
				column = 0;

				for (int i = 0; i < PLAYERS_SIZE; i++) {
					HomeSmart homeSmart = (HomeSmart) mSmartsMap.get(id);
					homeSmart.init(id, this);
					homeSmart.initOrigCard();
					homeSmart.setColumn(column++);
					homeSmart.setName(Smart.SMART_NAME_HOME);

					player_map.get(i).bindHomeId(id);

					id++;
				}

				// Deck
				mDeckSmart = (DeckSmart) mSmartsMap.get(id);
				mDeckSmart.init(id, this);
				mDeckSmart.initOrigCard();
				mDeckSmart.setColumn(0);
				mDeckSmart.setName(Smart.SMART_NAME_DECK);
				id++;

				// Trick
				column = 0;
				TrickSmart trickSmart;

				for (int i = 0; i < PLAYERS_SIZE; i++) {
					trickSmart = (TrickSmart) mSmartsMap.get(id);
					trickSmart.init(id, this);
					trickSmart.initOrigCard();
					trickSmart.setColumn(column++);
					trickSmart.setName(Smart.SMART_NAME_TRICK);

					playerSmart = player_map.get(i);
					trickSmart.bindPlayerId(playerSmart.getId());
					playerSmart.bindTrickId(id);

					id++;
				}
			} catch (Throwable e) {
				if (!rebuilt) {
					rebuilt = true;
					error = true;

					createSmarts();
				} else {
					Log.e(TAG, "initSmarts error ", e);
				}
			}
		} while (error);
	}

	@SuppressLint("UseSparseArrays")
	private void createSmarts() {
		// Create
		int id = 1;
		mSmartsMap = new HashMap<Integer, Smart>();
		PlayerSmart playerSmart;

		for (int i = 0; i < PLAYERS_SIZE; i++) {
			if (id == manualControlSmartId) {
				playerSmart = new SouthSmart();
			} else {
				playerSmart = new PlayerSmart();
			}

			mSmartsMap.put(id, playerSmart);
			id++;
		}

		for (int i = 0; i < PLAYERS_SIZE; i++) {
			HomeSmart homeSmart = new HomeSmart();
			mSmartsMap.put(id, homeSmart);
			id++;
		}

		mDeckSmart = new DeckSmart();
		mSmartsMap.put(id, mDeckSmart);
		id++;

		TrickSmart trickSmart;

		for (int i = 0; i < PLAYERS_SIZE; i++) {
			trickSmart = new TrickSmart();
			mSmartsMap.put(id, trickSmart);
			id++;
		}
	}

	@Override
	public ThousandGameListener getGameListener() {
		return mGameListener;
	}

	@Override
	public RateManager getRateManager() {
		// A multiplayer client prefers the rate manager supplied by the host, when one has been
		// set.
		return mpClient && mpRemoteRS != null ? mpRemoteRS : mRm;
	}

	@Override
	public GameConfig getGameConfig() {
		return mGameConfig;
	}

	public Agreement getAgreement() {
		return mAgreement;
	}

	public AgreementManager getAgreementManager() {
		return mAgreementManager;
	}

	public Referee getReferee() {
		return mReferee;
	}

	public Scoresheet getScoresheet() {
		return mScoresheet;
	}

	@Override
	public int getRunningVisibleFazeId() {
		return (isMpClient()) ? mpFaze : super.getRunningVisibleFazeId();
	}

	@Override
	public Faze getFazeFromList(int fazeId, Serializable data) {
		switch (fazeId) {
		case 104:
			return new FPrepare();

		default:
			return mFazes.getFaze(super.getFazeFromList(fazeId, data), fazeId, data);
		}
	}

	@Override
	public void startGame(int typeStart) {
		Log.v(TAG, "startGame");
		stackFaze.clear();

		synchronized (stackFaze) {
			pushFazeToStack(104);
			pushFazeToStack(105, typeStart == 2);
			notifyGameThread();
		}

		super.startGameThread();
	}

	@Override
	public void onStart() {
		if (App.i().DEBUG) Log.v(TAG, "onStart");

		super.onStart();

		if (isGameInProgress()) {
			needFillCardCont = true;
			pushFazeToStack(106);
			notifyGameThread();
		} else {
			startGame(0);
		}

		super.startGameThread();
	}

	@Override
	public void onResume() {
		super.startGameThread();

		// After a pause, the refresh is inserted on top so it runs before any fazes already
		// waiting.
		if (isPause()) {
			synchronized (stackFaze) {
				insertToTopFaze(106);
				notifyGameThread();
			}
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		needFillCardCont = true;
	}

	@Override
	public void onUndoRedo(boolean redo) {
		runLockGameScreen();

		synchronized (stackFaze) {
			pushFazeToStack(redo ? 108 : 107);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	@Override
	public List<Card> getCardsAvailableForMove(Card srcCard, Card targetCard) {
		if (!hasOnUiMove()) return null;

		if (targetCard.getWhose() == 0) {
			// searches target smart for implicit move
			for (Smart smart : mSmartsMap.values()) {
				if (smart.getName() == Smart.SMART_NAME_HOME) {
					List<Card> availableCards = smart.getCardsAvailableForImp(srcCard, null);

					if (availableCards != null && availableCards.size() > 0) {
						targetCard.setWhose(smart.getId());
						return availableCards;
					}
				}
			}

			return null;
		} else {
			ThousandSmart smart = (ThousandSmart) mSmartsMap.get(targetCard.getWhose());
			if (smart == null) return null;

			List<Card> availableCards = smart.getCardsAvailableForImp(srcCard, targetCard);

			return availableCards;
		}
	}

	@Override
	public void move(int sourceSmartId, int targetSmartId, List<Card> cards, boolean cancelAnimation) {
		Log.v(TAG, "move()");
		runLockGameScreen();
		mHumanMoved = true;

		Move move = new Move(sourceSmartId, targetSmartId, cards);
		move.setCurrentStatus(new ThousandStatus(mReferee.getStatus()));
		mReferee.move(sourceSmartId, targetSmartId);
		// Update move info for undo
		move.setFutureStatus(new ThousandStatus(mReferee.getStatus()));

		// UNDO available only in single mode
		if (!isMPGame() && getRunningVisibleFazeId() == 1) {
			mMoveLog.add(move);
		}

		synchronized (stackFaze) {
			pushFazeToStack(109, move);

			if (!mpClient) {
				pushFazeToStack(mFazeMove);
			}

			mFazeMove = null;
			notifyGameThread();
		}
	}

	@Override
	public void setMPClientLockMove(boolean isLockMove) {
		if (mpClient) {
			mFazeMove = isLockMove ? null : new GameManager.FazeItem(103);
		}
	}

	@Override
	public boolean hasOnUiMove() {
		return mFazeMove != null;
	}

	@Override
	public boolean hasOnUiAction() {
		return mFazeUiAction != null;
	}

	public void resetOnUiAction() {
		mFazeUiAction = null;
	}

	@Override
	public void onDialogAction(int action) {
		mVisibleTapDialog = false;
		super.onDialogAction(action);
	}

	/**
	 * Pushes the pending UI action faze and clears it so the same action cannot be queued twice.
	 */
	public void onUiAction() {
		Log.v(TAG, "onUiAction");
		runLockGameScreen();

		synchronized (stackFaze) {
			pushFazeToStack(mFazeUiAction);
			notifyGameThread();
			mFazeUiAction = null;
		}
	}

	@Override
	public void doRefreshPlayersBar() {
		if (mReferee != null) {
			Status status = mReferee.getStatus();
			mGameListener.setPlayerBar(mPlayerSmartsId, status);
		}
	}

	@Override
	public Map<Integer, Smart> getSmartsMap() {
		return mSmartsMap;
	}

	@Override
	public List<Card> getTargetCards(Card srcCard) {
		targetCards.clear();

		for (Smart smart : mSmartsMap.values()) {
			if (smart.getName() == Smart.SMART_NAME_HOME && smart.getCardsSize() < 2) {
				Card card = smart.getFirstCard();

				if (card != null && card.getTag() != null) { // for operation swiping need a tag not null
					targetCards.add(card);
				}
			}
		}

		return targetCards;
	}

	@Override
	public MoveLog getMoveLog() {
		return mMoveLog;
	}

	public int getNumRound() {
		return mReferee.getStatus().numRound;
	}

	/**
	 * Start game cycle
	 */
	@Override
	public void doDealing() {
		super.doDealing();

		pushFazeToStack(105);
		notifyGameThread();
	}

	public LastTrick getLastTrick() {
		return mLastTrick;
	}

	@Override
	protected void onFinallyGameThread() {
		if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
		mGameListener.onSaveSystemMessages();

		if (!mpClient) {
			mGameConfig.saveGame(this);
			super.onFinallyGameThread();
		}
	}

	/**
	 * Stores the code so FRefreshCardCont can redraw the button later. When the player to move is
	 * not a known smart, id 0 is sent with remote control set to true.
	 */
	protected void refreshScreenMenuButton(int code) {
		mScreenMenuButtonCode = code;
		ThousandStatus status = mReferee.getStatus();
		PlayerSmart playerSmart = (PlayerSmart) mSmartsMap.get(status.playerIdMove);

		if (playerSmart == null) {
			mGameListener.setActionBarItem(0, mScreenMenuButtonCode, true);
		} else {
			mGameListener.setActionBarItem(playerSmart.getId(), mScreenMenuButtonCode, playerSmart.isRemoteControl());
		}
	}

	@Override
	public void clearNextFaze() {
		super.clearNextFaze();
		mFazeMove = null;
		mFazeUiAction = null;
	}

	/**
	 * Starts a new local game from scratch. It resets the multiplayer flags, rebuilds the referee,
	 * log, scoresheet, agreement and smarts, asks the listener whether this device serves remote
	 * players, picks a random dealer with an id from 1 to 3, and zeroes every player's score and
	 * barrel flag before drawing the views.
	 */
	private final class FPrepare extends Faze {
		@Override
		public int getId() {
			return 104;
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public void run() {
			manualControlSmartId = 1;
			mpClient = false;
			mReferee = new Referee(ThousandPlayMechanics.this, mGameCustom);
			mMoveLog = new MoveLog();
			mScoresheet = new Scoresheet();
			mAgreement.setMpRemote(mpClient, null);
			mAgreementManager = new AgreementManager(mAgreement, mScoresheet);
			mLastTrick = new LastTrick();

			createSmarts();
			initSmarts();

			mpServer = mGameListener.prepareRemoteClient();

			if (mpServer) {
				mGameListener.prepareRemoteProfiles();
				mGameListener.prepareRemoteAgreement();
			}

			mHumanMoved = false;
			setGameInProgress(true);
			mMoveLog.removeAllMoves();
			mReferee.release();

			ThousandStatus status = mReferee.getStatus();
			status.playerIdDealing = Utilites.rnd(new MTRandom(), 1, 3);

			for (Smart smart : mSmartsMap.values()) {
				if (smart.getName() == Smart.SMART_NAME_PLAYER) {
					PlayerSmart playerSmart = (PlayerSmart)smart;
					playerSmart.setScore(0);
					playerSmart.setBarrel(false);
				}
			}

			gameDialog = null;
			mGameListener.initViews(true);
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
			mGameListener.setPlayerBar(mPlayerSmartsId, status);
			mGameListener.fillScoresheet(mPlayerSmartsId, mScoresheet);
			mGameListener.showGameDialog(null);
			onPrepareGame();
			mGameListener.onSystemMessage(new Form(getId(), status));
		}
	}

	/**
	 * Refills the card containers at most once per needFillCardCont request. For a non-client it
	 * also rebuilds the transient AgreementManager and redraws undo/redo, the scoresheet, the move
	 * prompt, the player bar, the dialogs and the menu button from the stored state.
	 */
	private final class FRefreshCardCont extends Faze {
		@Override
		public int getId() {
			return 106;
		}

		@Override
		public void run() {
			Log.v(TAG, "FRefreshCardCont run needFillCardCont=" + needFillCardCont);

			if (needFillCardCont) {
				needFillCardCont = false;
				GameManager.AnimateAction action = new GameManager.AnimateAction(ThousandPlayMechanics.this);
				ArrayList<Smart> list = new ArrayList<Smart>(mSmartsMap.values());
				mGameListener.fillCardCont(list, action);
				action.pause();
			}

			if (!isMpClient()) {
				mAgreementManager = new AgreementManager(mAgreement, mScoresheet); // AgreementManager is transient
				mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
				mGameListener.fillScoresheet(mPlayerSmartsId, mScoresheet);
				ThousandStatus status = mReferee.getStatus();
				mGameListener.showTypeYourMove(status.playerIdMove, getRunningVisibleFazeId());
				mGameListener.setPlayerBar(mPlayerSmartsId, status);
				mGameListener.showGameDialog(gameDialog);
				refreshScreenMenuButton(mScreenMenuButtonCode);

				if (mVisibleTapDialog) {
					mGameListener.showTapDialog();
				}
			}
		}
	}
}
