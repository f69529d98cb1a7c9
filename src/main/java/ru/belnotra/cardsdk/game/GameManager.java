/*
 * Runs a card game's logic on one background thread, which drains two work lists shared with the
 * UI side: queued Runnable actions are run first, then numbered phases that are looked up in a
 * registry of Faze objects. Callers enqueue work and then call notifyGameThread to wake the idle
 * thread; startGameThread creates the thread only after onStart has set mStart. init must run
 * first, because it rebuilds the transient registry, the lock and unlock phases and the listeners'
 * sources, while keeping any phase stack and dialog mappings restored by serialization. Card moves
 * update the Smart model, then hand a RelocateData to the listener and can block the game thread
 * until the animation answers through AnimateAction. checkForAccomplishments turns finished games
 * into leaderboard scores, achievement steps and a seven-day streak.
 */
package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * GameManager = Droid Game Manager Driver
 *
 * <p>
 *     Class GameManager if main driver class for implement game logic.
 *     It's added some phases (actions) on stackFaze, which running on the gameThread.
 *     The game logic can implement in method {@link GameManager#move(int, int, java.util.List, boolean)}.
 * </p>
 *
 */
public abstract class GameManager implements Serializable {
	private static final long serialVersionUID = 5550965120525141305L;
	private static final String TAG = "GameManager";

	/**
	 * Start modes passed to startGame: NEW is 0, CONTINUE is 1 and RESTART is 2.
	 */
	public static final int START_TYPE_NEW = 0;
	public static final int START_TYPE_CONTINUE = START_TYPE_NEW + 1;
	public static final int START_TYPE_RESTART = START_TYPE_NEW + 2;

	public static final int FIRST_SMART_ID = 1;
	public static final String GAME_THREAD_NAME = "game_thread";

	/*
	 * STANDART PHASES
	 */
	public static final int REFRESH_DESIGN_DECK_FID = 100;
	/**
	 * Each phase id is the previous one plus one, so LOCK is 101, UNLOCK 102, EMPTY 103, PREPARE
	 * 104, DEALING 105, REFRESH_CARD_CONT 106, UNDO 107, REDO 108, MOVE 109 and OTHER 110.
	 * Subclass phases need ids that do not clash with these.
	 */
	public static final int LOCK_GAME_SCREEN_FID = REFRESH_DESIGN_DECK_FID + 1;
	public static final int UNLOCK_GAME_SCREEN_FID = LOCK_GAME_SCREEN_FID + 1;
	public static final int EMPTY_FID = UNLOCK_GAME_SCREEN_FID + 1;
	public static final int PREPARE_FID = EMPTY_FID + 1;
	public static final int DEALING_FID = PREPARE_FID + 1;
	public static final int REFRESH_CARD_CONT_FID = DEALING_FID + 1;
	public static final int UNDO_FID = REFRESH_CARD_CONT_FID + 1;
	public static final int REDO_FID = UNDO_FID + 1;
	public static final int MOVE_FID = REDO_FID + 1;
	public static final int OTHER_FID = MOVE_FID + 1;

	/**
	 * Stack of game actions
	 */
	public transient Stack<Runnable> stackActions;
	/**
	 * Stack of game phases
	 */
	public Stack<FazeItem> stackFaze;

	/**
	 * Phases manager
	 */
	private transient HashMap<Integer, Faze> fazes;

	/**
	 * Dialog which managed in game thread by {@link GameDialog#show()} method. In platform independent way
	 */
	public GameDialog gameDialog;
	protected GameDialog gameToast;

	/**
	 * DialogId which is a {@link GameDialog#getId()} marks a phases {@link GameManager#putFazeToList(Faze)} to run
	 * if a button type {@link DialogAction.TypeAction#BUTTON} will be pressed, which have {@link DialogAction#getCommand()}
	 */
	private HashMap<Integer, FazeItem> dialogFazes;

	/**
	 * One queued phase: the id used to find the Faze in the registry, plus optional serializable
	 * data. toString yields just the id, which keeps the stack readable in logs.
	 */
	public static final class FazeItem implements Serializable {
		int fazeId;
		Serializable data;

		public FazeItem(int fazeId){
			this.fazeId = fazeId;
		}

		public FazeItem(int fazeId, Serializable data){
			this.fazeId = fazeId;
			this.data = data;
		}

		@Override
		public String toString(){
			return String.valueOf(fazeId);
		}
	}

	protected AccomplishmentsOutbox outbox;

	protected transient GameCustom gameCustom;
	private transient Controller mController;
	protected transient AccumulatedStatistics accumulatedStatistics;

	/**
	 * mStart gates thread creation in startGameThread; onStart sets it and onCreate clears it.
	 */
	private transient boolean mStart;
	private transient boolean mPause;

	private Cards mPOfC;
	/**
	 * Kept in serialized state so resumeLockScreen can reapply the last lock or unlock after a
	 * restore.
	 */
	private boolean mLockScreen;

	private Stopwatch mStopwatch;

	/**
	 * Init {@link GameManager#stackFaze} and {@link GameManager#dialogFazes}
	 * Add to {@link GameManager#fazes} default list of phases: {@link GameManager#LOCK_GAME_SCREEN_FID},
	 * {@link GameManager#UNLOCK_GAME_SCREEN_FID}, {@link GameManager#EMPTY_FID}, {@link GameManager#REFRESH_DESIGN_DECK_FID}
	 */
	public void init(final GameScreenController gsc, boolean load) {
		// Called before the game thread starts and again after deserialization. The transient
		// fields, including the phase registry, are rebuilt on each call, while existing
		// stackFaze, dialogFazes, stopwatch and outbox are reused.
		Log.v(TAG, "init");

		mController = gsc.getController();
		accumulatedStatistics = gsc.getAccumulatedStatistics();
		gameCustom = gsc.getGameCustom();
		stackActions = new Stack<>();
		if (dialogFazes == null){
			dialogFazes = new HashMap<>();
		}

		if (stackFaze == null){
			stackFaze = new Stack<>();
		}
		mStart = false;
		mPause = false;

		targetCards = new ArrayList<>();

		// A fresh registry holds only the four built-in phases (REFRESH_DESIGN_DECK, LOCK, UNLOCK,
		// EMPTY); any other phase id must be registered with putFazeToList before the thread
		// reaches it.
		fazes = new HashMap<>();
		putFazeToList(new FRefreshDesignDeck());
		putFazeToList(new FLockGameScreen(this, true, LOCK_GAME_SCREEN_FID));
		putFazeToList(new FLockGameScreen(this, false, UNLOCK_GAME_SCREEN_FID));
		putFazeToList(new Faze() {
			@Override
			public void run() {

			}
			@Override
			public int getId() {
				return EMPTY_FID;
			}
		});

		// A restored stopwatch needs the new controller; a new game instead gets one from
		// onPrepareGame.
		if(mStopwatch != null){
			mStopwatch.init(getController());
		}

		if (outbox == null){
			outbox = new AccomplishmentsOutbox();
		}
	}

	public AccomplishmentsOutbox getOutbox(){
		return outbox;
	}

	public void onPrepareGame(){
		// Each prepared game replaces the stopwatch, so timing restarts from zero.
		mStopwatch = new Stopwatch();
		mStopwatch.init(getController());
		mStopwatch.onStart();
	}

	public void onFinishGame(){
		if(mStopwatch != null) {
			mStopwatch.onFinish();//здесь происходит вычисление времени
			// Reports total, effective and network-effective time to the listener; does nothing if
			// onPrepareGame was never called.
			getGameListener().onGameStopwatch(mStopwatch.getTime(), mStopwatch.getEffectiveTime(), mStopwatch.getNetEffectiveTime());
		}
	}

	public void onNetConnected(){
		if(mStopwatch != null){
			mStopwatch.onNetConnected();
		}
	}

	public void onNetNotAvailable(){
		if (mStopwatch != null){
			mStopwatch.onNetNotAvailable();
		}
	}

	private boolean mGameInProgress;
	public boolean isGameInProgress(){
		return mGameInProgress;
	}
	public void setGameInProgress(boolean gameInProgress){
		mGameInProgress = gameInProgress;
	}
	
	/**
	 * Cancel {@link GameManager#mGameThread}.
	 */
	public void cancelGameThread(){
		Log.v(TAG, "cancelGameThread");
		if (mGameThread != null){
			mGameThread.cancelGameThread();
		}
	}

	public Controller getController(){
		return mController;
	}
	public Stack<FazeItem> getStackFaze() {
		return stackFaze;
	}
	private transient GameThread mGameThread;

	public GameThread getGameThread(){
		return mGameThread;
	}
	public void setPackOfCards(Cards pOfC){
		mPOfC = pOfC;
	}
	public Cards getPackOfCards(){
		return mPOfC;
	}
	/**
	 * Implement in end of {@link GameThread#run()} method
	 */
	protected void onFinallyGameThread(){

	}

	/**
	 * Number of shuffle passes; each pass has its own seed.
	 */
	private static final int SHUFFLE_COUNT = 3;
	private long[] mRandomSeeds;
	public void shuffle(boolean restart, List<Card> cards){
		// The seeds are non-transient, so they survive serialization. Passing restart=true after a
		// reload reproduces the same order from the same starting list.
		if (mRandomSeeds == null){
			mRandomSeeds = new long[SHUFFLE_COUNT];
		}
		for (int i = 0; i < mRandomSeeds.length; i++) {
			long seed = mRandomSeeds[i];
			// A new seed is drawn on a fresh shuffle, or on a restart when that slot was never
			// filled (0). For example, restart with seeds {a,b,c} reuses all three, while a first
			// restart with {0,0,0} draws three new ones.
			if (!restart || seed == 0){
				seed = GameUtil.nextSeed();
				mRandomSeeds[i] = seed;
			}
			GameUtil.shuffle(seed, cards);
		}
	}

	/**
	 * Single consumer loop for stackActions and stackFaze. It sleeps on lockGameThread when both
	 * are empty, and that same lock is used by AnimateAction to pause and resume.
	 */
	public static final class GameThread extends Thread {
		boolean cancel = false;
		/**
		 * Monitor shared by the idle wait, notifyGameThread, cancelGameThread and AnimateAction
		 * pause/resume.
		 */
		Object lockGameThread = new Object();
		// Set under the lock by notifyGameThread, so a phase pushed just before the idle wait is
		// not missed.
		boolean notified = false;
		private GameManager gameManager;

		public GameThread(GameManager gameManager){
			this.gameManager = gameManager;
		}

		@Override
		public void run() {
			Log.d(TAG, "run thread game");

			// Takes the references once, so they must not be replaced after the thread starts.
			Stack<FazeItem> stackFaze = gameManager.getStackFaze();
			Stack<Runnable> stackActions = gameManager.stackActions;
			
			try {
				while (!cancel) {
					if(stackFaze.isEmpty() && stackActions.isEmpty()){
						synchronized (lockGameThread) {
							// The short sleep lets producers finish pushing before the thread
							// checks the notified flag; the thread then waits only if no notify
							// came in the meantime.
							Thread.sleep(50);
							if (!notified) {
								lockGameThread.wait();
							}
							notified = false;
						}
					}else {
						// Actions always run before any phase. An action is removed only after it
						// finishes, so the lists count as non-empty while it runs.
						if (!stackActions.isEmpty()) {//run action
							Log.v(TAG, "Action run ");
							Runnable actoin = stackActions.firstElement();
							actoin.run();
							stackActions.remove(0);
						}else if (!stackFaze.isEmpty()){//run phase
							// push appends at the end and the loop takes index 0, so pushed phases
							// run first-in, first-out. Only insertToTopFaze jumps the queue.
							FazeItem item = stackFaze.firstElement();
							Faze faze = gameManager.getFazeFromList(item.fazeId, item.data);
							// The phase is removed before it runs, so a phase that pushes further
							// phases does not run itself again.
							stackFaze.remove(0);
							Log.v(TAG, "Faze run " + faze + " invisible " + faze.isInvisible());
							// Invisible phases leave the id unchanged, so getRunningVisibleFazeId
							// reports the last visible phase.
							if (!faze.isInvisible()) gameManager.mRunningVisibleFazeId = item.fazeId;
							faze.run();
						}
					}
				}
				Log.v(TAG, "mRunningVisibleFazeId cancel");
				// Reached only on a normal cancel, not when the thread was interrupted.
				gameManager.onFinallyGameThread();
			} catch (InterruptedException ie) {
				Log.e(TAG, "gameThread InterruptedException ", ie);
			}finally{
				// Whatever the exit path, the thread ends marked cancelled, so startGameThread
				// will replace it.
				cancel = true;
			}
		}

		public void cancelGameThread(){
			Log.v("GameManager.GameThread", "cancelGameThread");
			try{
				// The flag is set before the notify, so a thread woken from its idle wait, or from
				// an AnimateAction pause, sees cancel and leaves its loop.
				cancel = true;
				synchronized (lockGameThread) {
					lockGameThread.notifyAll();
				}
			}catch(Throwable e){
				Log.e(TAG, "cancelGameThread erroe", e);
			}
		}
	}

	/**
	 * Check if {@link GameManager#mGameThread} is allive,
	 * and if its cancel flag == true then {@link GameManager#mGameThread} = new {@link GameThread}
	 */
	public void startGameThread() {
		Log.v(TAG, "startGameThread");
		// A cancelled thread is woken and joined for up to 5000 ms, then dropped so it can be
		// replaced.
		if (mGameThread != null && mGameThread.cancel){
			notifyGameThread();
			try{
				mGameThread.join(5000);
				Log.v(TAG, "gameThread join ok");
			}catch(Exception e){
				Log.e(TAG,"startGameThread error", e);
			}
			mGameThread = null;
		}
		// No thread is created before onStart; a live, uncancelled thread is kept as is.
		if ((mGameThread == null || mGameThread.cancel) && mStart){
			Log.v(TAG, "gameThread create new thread");
			mGameThread = new GameThread(this);
			
			mGameThread.setPriority(Thread.NORM_PRIORITY);
			mGameThread.setName(GAME_THREAD_NAME);
			mGameThread.start();

			// Sets notified, so the new thread skips its first idle wait and processes any phases
			// already queued.
			notifyGameThread();
		}
	}

	/**
	 * Start game with typeStart. Implemented in subclasses.
	 * @param typeStart
	 * @see {@link GameManager#START_TYPE_CONTINUE}
	 * @see {@link GameManager#START_TYPE_NEW}
	 * @see {@link GameManager#START_TYPE_RESTART}
	 */
	public void startGame(int typeStart) {

	}

	/**
	 * Push phase fazeId to stack fazes
	 * @param fazeId phases ID
	 */
	public void pushFazeToStack(int fazeId){
		pushFazeToStack(fazeId, null);
	}
	/**
	 * Push phase fazeId to stack fazes and assign in field data of {@link FazeItem} the data.
	 * @param fazeId phases ID
	 * @param data the data
	 */
	public void pushFazeToStack(int fazeId, Serializable data){
		// Only adds the item; the caller must call notifyGameThread if the thread may be idle.
		stackFaze.push(new FazeItem(fazeId, data));
	}
	public void pushFazeToStack(FazeItem item){
		stackFaze.push(item);
	}
	/**
	 * Save phase fazeId in the buttonId into the map {@link GameManager#dialogFazes}
	 * @param buttonId {@link GameDialog#getId()}
	 * @param fazeId Id of phase
	 */
	public void putDialogFaze(int buttonId, int fazeId){
		dialogFazes.put(buttonId, new FazeItem(fazeId));
	}
	/**
	 * Save phase fazeId in the buttonId into the map {@link GameManager#dialogFazes} and assign in field data of {@link FazeItem} the data.
	 * @param buttonId {@link GameDialog#getId()}
	 * @param fazeId Id of phase
	 * @param data the data
	 */
	public void putDialogFaze(int buttonId, int fazeId, Serializable data){
		dialogFazes.put(buttonId, new FazeItem(fazeId, data));
	}

	/**
	 * Insert phases fazeId into 0 position
	 * @param fazeId phases ID
	 */
	public void insertToTopFaze(int fazeId){
		// Index 0 is read first by the loop, so this phase runs next, before any already queued.
		stackFaze.insertElementAt(new FazeItem(fazeId, null), 0);
	}
	public void pushFazeUnlockGameScreen(){
		mLockScreen = false;
		pushFazeToStack(UNLOCK_GAME_SCREEN_FID);
	}
	public void runUnlockGameScreen(){
		mLockScreen = false;
		fazes.get(UNLOCK_GAME_SCREEN_FID).run();
	}
	public void runLockGameScreen(){
		mLockScreen = true;
		fazes.get(LOCK_GAME_SCREEN_FID).run();
	}
	public  void resumeLockScreen(){
		// Runs the phase directly on the calling thread rather than queuing it.
		if(mLockScreen){
			fazes.get(LOCK_GAME_SCREEN_FID).run();
		}else {
			fazes.get(UNLOCK_GAME_SCREEN_FID).run();
		}
	}

	public void notifyGameThread(){
		if(mGameThread != null){
			// Setting notified under the lock makes the wake-up stick even if the thread has not
			// yet reached wait.
			synchronized (mGameThread.lockGameThread) {
				mGameThread.notified = true;
				mGameThread.lockGameThread.notifyAll();
			}
		}
	}

	/**
	 * Allows the gameThread to be started by {@link GameManager#startGameThread()}
	 * @see {@link Activity#onStart()}
	 */
	public void onStart() {
		Log.v(TAG, "onStart");
		// Must come before startGameThread, which does nothing while mStart is false.
		mStart = true;
		mPause = false;
	}
	/**
	 * Not start the gameThread {@link GameManager#startGameThread()}
	 * @see {@link Activity#onCreate(Bundle)}
	 */
	public void onCreate() {
		Log.v(TAG, "onCreate");
		mStart = false;
	}

	public boolean isPause(){
		return mPause;
	}

	/**
	 * @see {@link Activity#onResume()}
	 */
	public void onResume() {
		mPause = false;
		if (mStopwatch != null){
			mStopwatch.onResume();
		}
	}

	/**
	 * @see {@link Activity#onPause()}
	 */
	public void onPause() {
		mPause = true;
		if (mStopwatch != null){
			mStopwatch.onPause();
		}
	}

	/**
	 * @see {@link Activity#onDestroy()}
	 */
	public void onDestroy(){

	}

	public void onWindowFocusChanged(boolean hasFocus) {

	}

	public void onMenu(boolean open) {

	}

	public boolean hasOnUiMove(){
		return true;
	}

	public boolean hasOnUiAction(){
		return true;
	}

	/**
	 * @param key {@link GameView#getOnDialogAction()}
     */
	public void onDialogAction(int key) {
		// The screen is locked before the chosen phase is queued; a later phase is expected to
		// unlock it.
		runLockGameScreen();
		Log.v(TAG, "onDialogAction");
		gameDialog = null;
		gameToast = null;
		synchronized(stackFaze){
			// key is matched against the buttonId given to putDialogFaze; an unknown key queues
			// nothing.
			FazeItem item = dialogFazes.get(key);
			if(item != null) {
				stackFaze.push(item);
				notifyGameThread();
				// Mappings are cleared only after a match, so a later dialog action can still use
				// them if none matched.
				dialogFazes.clear();
			}
		}
	}

	public void clearNextFaze(){
		dialogFazes.clear();
	}

	protected transient ArrayList<Card> targetCards;

	public Collection<Card> getTargetCards(Card srcCard)
	{
		// Reuses one list and clears it on each call, so a caller must copy the result before
		// calling again.
		targetCards.clear();

		// Collects the top card of every Smart whose tag is non-null. Empty Smarts, which return
		// null, are skipped.
		for(final Smart smart: getSmartsMap().values()){
			Card lastCard = smart.getLastCard();
			if (lastCard != null && lastCard.getTag() != null) {
				targetCards.add(lastCard);
			}
		}
		return targetCards;
	}

	/**
	 * Check game rate, if need
	 * @see {@link GameScreen#undoCallBack()}
	 * @see {@link GameScreen#redoCallBack()}
	 */
	public void onUndoRedo(boolean redo){

	}

	public RateManager getRateManager(){
		return null;
	}

	public void doRefreshDesignDeckOnGameThread(){
		pushFazeToStack(REFRESH_DESIGN_DECK_FID);
		notifyGameThread();
	}

	/**
	 * Returns the registered phase with id fazeId
	 */
	public Faze getFazeFromList(final int fazeId, final Serializable data){
		return fazes.get(fazeId);
	}

	public void putFazeToList(Faze faze){
		fazes.put(Integer.valueOf(faze.getId()), faze);
	}
	private int mRunningVisibleFazeId;
	public int getRunningVisibleFazeId(){
		return mRunningVisibleFazeId;
	}

	public abstract GameListener getGameListener();
	public abstract List<Card> getCardsAvailableForMove(final Card srcCard, final Card targetCard);
	public abstract void move(int srcSmartId, int targetSmartId, List<Card> movingCards, boolean faster);
	public abstract MoveLog getMoveLog();

	/**
	 * @return Map<Integer, Smart>
	 */
	public abstract Map<Integer, Smart> getSmartsMap();
	public abstract GameConfig getGameConfig();

	private final class FRefreshDesignDeck extends Faze {
		@Override
		public int getId() {
			return REFRESH_DESIGN_DECK_FID;
		}
		@Override
		public void run() {
			Log.v(TAG, "FRefreshDesignDeck Run");
			try {
				ArrayList<Smart> smarts = new ArrayList<Smart>();
				smarts.addAll(getSmartsMap().values());
				// Reloads image ids for the configured design deck, then hands the listener a
				// snapshot list of every Smart to redraw.
				getPackOfCards().refreshImagesId(getGameConfig().getDesignDeck(), 0);
				getGameListener().refreshCardContainer(smarts);

			}catch (Throwable e){
				// Errors are logged and swallowed, so a failed refresh does not end the game
				// thread loop.
				Log.e(TAG, "FRefreshDesignDeck error");
			}
		}
	}
	
	/**
	 * Handshake between the game thread and an animation. The game thread calls pause and blocks;
	 * the animation side runs this action, or calls resume, to let it go on.
	 */
	public static final class AnimateAction implements Runnable, Serializable {
		private static final long serialVersionUID = -3227379106740771653L;

		public transient int soundResId;
		public transient int soundDuration;

		private int result = 0;
		private int animate = 0;
		public boolean faster = true;

		public int startOffset = 100;//начальная задержка в милисекундах

		private boolean endAnimate = false;
		public transient GameManager gameManager;
		private boolean banAnimate;
		private boolean skeep;
		private boolean pauseGame;

		/**
		 * Returns 0, meaning no animation, when animation is banned or no live game thread exists;
		 * otherwise returns the stored mode.
		 */
		public int getAnimate() {
            GameThread gameThread = gameManager.getGameThread();
            boolean cancel = gameThread == null || gameThread.cancel;
			return banAnimate || cancel ? 0 : animate;
		}
		public void setGameManager(GameManager gameManager) {
			this.gameManager = gameManager;
		}
		public boolean isSkeep() {
			return skeep;
		}
		public void setSkeep(boolean skeep) {
			this.skeep = skeep;
		}
		public void setEndAnimate(boolean endAnimate) {
			this.endAnimate = endAnimate;
		}
		public AnimateAction(GameManager gameManager){
			this.gameManager = gameManager;
		}
		@Override
		public void run() {
			// Marking the end first makes a later pause return at once, even if run comes before
			// pause.
			endAnimate = true;
			resume();
		}

		public void pause(){
            GameThread gameThread = gameManager.getGameThread();
            // Returns without blocking when there is no live thread or when run has already
            // happened.
            if (gameThread == null || gameThread.cancel || endAnimate){
                return;
            }
			synchronized (gameThread.lockGameThread) {
				pauseGame = true;
				//если не успели вызвать run до pause
				if(!endAnimate) {
					// The loop re-checks pauseGame, because notifyGameThread and other notifyAll
					// calls on this lock also wake the waiter. Only resume or a cancel ends the
					// wait.
					while (pauseGame && !gameThread.cancel) {
						try {
							gameThread.lockGameThread.wait();
						} catch (Throwable e) {
							Log.e(TAG, "pause error ", e);
						}
					}
				}
			}
		}

		public void resume(){
			GameThread gameThread = gameManager.getGameThread();
			if (gameThread != null && !gameThread.cancel) {
				synchronized (gameThread.lockGameThread) {
					// Clears the flag under the lock so the waiting pause sees it when it wakes.
					pauseGame = false;
					try {
						gameThread.lockGameThread.notifyAll();
					} catch (Throwable e) {
						Log.e(TAG, "resume error ", e);
					}
				}
			}
		}
		
		public void setAnimate(int animate) {
			this.animate = animate;
		}
		public int getResult() {
			return result;
		}
		public void setResult(int result) {
			this.result = result;
		}
		public void setBanAnimate(boolean banAnimate) {
			this.banAnimate = banAnimate;
		}
		public boolean isBanAnimate() {
			return banAnimate;
		}

		/**
		 * Used by relocateCardViews when RelocateData.startOffset is -1.
		 */
		public static final int START_OFFSET_DEFAULT = 100;//100 - default
	}

	public void prepareMPClient(String participantId, int smartId, int playerSize){

	}
	public int getPlayersSize(){
		return 0;
	}
	public int getManualControlSmartId(){
		return 0;
	}



	public void doRefreshPlayersBar(){
		
	}
	public void doDealing(){
		
	}
	
	public void checkForAccomplishments(int difficultyLevel, int recordScore){
		// A score is recorded only when both values are 0 or more and a leaderboard id exists for
		// the level. It is put under that id, replacing any earlier value.
		if (difficultyLevel > -1 && recordScore > -1) {
			String leaderboard_id = gameCustom.getLeaderboardId(difficultyLevel);
			if (!Utilites.isEmptyOrNull(leaderboard_id)){
				Log.d(TAG, "checkForAccomplishments put score leaderboardId=" + leaderboard_id + " value=" + recordScore);
				getOutbox().score.put(leaderboard_id, recordScore);
			}
		}
		// Adds one step per call to the hundred-games achievement counter held in the outbox; the
		// first call stores 1.
		String achievement_id = gameCustom.getAchievement100gamesId();
		if (!Utilites.isEmptyOrNull(achievement_id)){
			Integer osteps = getOutbox().achievementSteps.get(achievement_id);
			if (osteps != null){
				getOutbox().achievementSteps.put(achievement_id, osteps.intValue() + 1);
			}else{
				getOutbox().achievementSteps.put(achievement_id, 1);
			}
		}

		// Streak tracking stops once the count reaches 7. Both calendars are truncated to the
		// start of their day.
		if (accumulatedStatistics.getSevenDaysWeekCount() < 7) {
			long carrentTime = System.currentTimeMillis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(carrentTime);
			c.clear(Calendar.MILLISECOND);
			c.clear(Calendar.SECOND);
			c.clear(Calendar.MINUTE);
			c.clear(Calendar.HOUR);
			c.clear(Calendar.HOUR_OF_DAY);
			c.clear(Calendar.AM_PM);

			// The last game's day plus one is compared with today: equal means the last game was
			// yesterday.
			Calendar cLastGame = Calendar.getInstance();
			cLastGame.setTimeInMillis(accumulatedStatistics.getLastGameDate());
			cLastGame.add(Calendar.DAY_OF_MONTH, 1);
			cLastGame.clear(Calendar.MILLISECOND);
			cLastGame.clear(Calendar.SECOND);
			cLastGame.clear(Calendar.MINUTE);
			cLastGame.clear(Calendar.HOUR);
			cLastGame.clear(Calendar.HOUR_OF_DAY);
			cLastGame.clear(Calendar.AM_PM);

			Log.d(TAG, "checkForAccomplishments d1="+c+" d2="+cLastGame);
			// Example: last game on day N, today is day N+1, so a count of 3 becomes 4.
			if (c.compareTo(cLastGame) == 0) {//день к дню сегодня и последняя игра
				Log.d(TAG, "checkForAccomplishments d1 = d2");
				accumulatedStatistics.setSevenDaysWeekCount(accumulatedStatistics.getSevenDaysWeekCount() + 1);
				accumulatedStatistics.setLastGameDate(carrentTime);//ставим новую дату последней игры
			} else {
				// If today is the same day as the last game, nothing changes. Any other gap, such
				// as day N+3, resets the count to 0 and makes today the new last game day.
				Calendar cLastGame1 = Calendar.getInstance();
				cLastGame1.setTimeInMillis(accumulatedStatistics.getLastGameDate());
				cLastGame1.clear(Calendar.MILLISECOND);
				cLastGame1.clear(Calendar.SECOND);
				cLastGame1.clear(Calendar.MINUTE);
				cLastGame1.clear(Calendar.HOUR);
				cLastGame1.clear(Calendar.HOUR_OF_DAY);
				cLastGame1.clear(Calendar.AM_PM);
				if (c.compareTo(cLastGame1) != 0) {//cегодня и последняя игра не равны - серия дней прервана
					accumulatedStatistics.setSevenDaysWeekCount(0);
					accumulatedStatistics.setLastGameDate(carrentTime);//ставим новую дату последней игры
				}
			}
		}
		achievement_id = gameCustom.getAchievementSevenDaysAWeekId();
		if (!Utilites.isEmptyOrNull(achievement_id)){
			// Once the count is 7 or more, the unlock is written to the outbox on each call.
			if (accumulatedStatistics.getSevenDaysWeekCount() >= 7) {
				getOutbox().achievementUnlocks.put(achievement_id, true);
			}
		}
	}	
	
	/**
	* перемещает карты и передает управление на анимацию
	* @param dataDirect
	* @param animate
	* @param faster
	*/
	public void relocateCardViews(RelocateData dataDirect, int animate, boolean faster){
		// The model is updated before animating, so Smart contents already show the final
		// positions while the views move.
		Map<Integer, Smart> mSmartsMap = getSmartsMap();
		for(RelocateItem relocateItem: dataDirect.relocateItems){
			Smart srcSmart = mSmartsMap.get(relocateItem.srcSmartId);
			Smart targetSmart = mSmartsMap.get(relocateItem.targetSmartId);
			// Same source and target means a flip in place: the cards stay put, and the face state
			// is toggled from the first card's FLAG_FACE.
			if (relocateItem.srcSmartId == relocateItem.targetSmartId){
				relocateItem.fromFace = relocateItem.cards.get(0).isAttr(Card.FLAG_FACE);
				relocateItem.toFace = !relocateItem.fromFace;
			}else{
					// Face states are read before the cards leave the source, then the cards are
					// moved from source to target.
					relocateItem.fromFace = srcSmart.hasFace(relocateItem.cards);
					relocateItem.toFace = targetSmart.hasFace(relocateItem.cards);
					srcSmart.removeCards(relocateItem.cards);
					targetSmart.addCards(relocateItem.cards);
			}
		}
		
		// A fresh AnimateAction per call carries the animation mode, speed and start offset to the
		// listener.
		dataDirect.animateAction = new AnimateAction(this);
		dataDirect.animateAction.setAnimate(animate);
		dataDirect.animateAction.faster = faster;
		dataDirect.animateAction.startOffset = dataDirect.startOffset == -1 ? AnimateAction.START_OFFSET_DEFAULT : dataDirect.startOffset;
		
		getGameListener().relocateCardViews(dataDirect);
		// When requested, the calling thread blocks here until the listener runs the action or
		// calls resume, or the game thread is cancelled.
		if (dataDirect.hasPauseThread){
			dataDirect.animateAction.pause();
		}
	}
}
