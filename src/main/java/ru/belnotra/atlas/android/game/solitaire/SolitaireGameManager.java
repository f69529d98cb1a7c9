/*
 * Runs a seven-column solitaire game on a game thread driven by a stack of phases ("fazes"). UI
 * calls such as startGame, move, drawDeck and onUndoRedo lock the screen, push faze ids onto
 * stackFaze inside a synchronized block, push an unlock faze and wake the thread, which then runs
 * each faze's run(). The board is a map of card containers ("smarts") with fixed ids: columns 1–7,
 * homes 8–11, deck 12, deck face 13 and new deck 14. Every card move goes through mReferee, which
 * keeps score and time, and is recorded in mMoveLog with before and after status snapshots so Undo
 * and Redo can replay it. init must run first, because the fazes, smarts, referee and listener it
 * sets up are used by every other method.
 */
package ru.belnotra.atlas.android.game.solitaire;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.GameDialogList;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Faze;
import ru.belnotra.cardsdk.game.FazeMove;
import ru.belnotra.cardsdk.game.FazeUndoRedo;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;

/**
 * Serializable so that onFinallyGameThread can save the whole manager through the config;
 * transient fields (listener, config, statistics, animation and the three deck references) are not
 * saved and are rebuilt by init when a game is restored.
 */
public final class SolitaireGameManager extends GameManager
        implements Serializable{

    private static final long serialVersionUID = 16l;

    private static final String TAG = "SolitaireGameManager";

    /**
     * Statistic ids, used as indexes into mStatisticList; STAT_SCORE and STAT_VEGAS are also
     * compared with the config's scoring mode, where scoring 0 is the no-score mode that selects
     * STAT_NOSCORE.
     */
    public static final int STAT_SCORE_ON_TIME = 0;
    public static final int STAT_SCORE = 1;
    public static final int STAT_VEGAS = 2;
    public static final int STAT_NOSCORE = 3;

    /**
     * Number of columns, not cards per column: in dealing, column i receives i + 1 cards, so 1 + 2
     * + ... + 7 = 28 cards are dealt.
     */
    public static final int COLUMN_SIZE = 7;

    private transient GameManager.AnimateAction mAnimateAction;
    /**
     * Set when FMove has offered the "move all to homes" dialog, so the offer appears at most once
     * until FPrepare clears it for the next deal.
     */
    private boolean mAutoMoveRequest = false;
    /**
     * Together with mHasMenuOpen, decides whether the referee timer is paused: it runs only while
     * the window has focus and no menu is open.
     */
    private boolean mHasWindowFocus;
    private boolean mHasMenuOpen;
    /**
     * Column smarts in id order; dealing copies this list and removes each column once it is full.
     */
    private ArrayList<SolitaireSmart> mColumnSmartsList;
    /**
     * All smarts keyed by id; the ids are also stored in cards (whose, targetWhose) and in Move
     * objects to find source and target smarts.
     */
    private HashMap<Integer, Smart> mSmartsMap;
    /**
     * History for undo and redo; each entry is a single Move or a MoveLog container whose parts
     * must be undone together. Replaced with a new log on each FPrepare.
     */
    private MoveLog mMoveLog;

    private transient StatisticList mStatisticList;
    private transient SolitaireConfig mGameConfig;
    private transient SolitaireGameListener mGameListener;
    /**
     * These three transient references point into mSmartsMap; after a restore initSmarts fetches
     * them again by id.
     */
    private transient DeckSmart mDeckSmart;
    private transient DeckFaceSmart mDeckFaceSmart;
    private transient DeckSmart mNewDeckSmart;
    /**
     * Applies moves to smarts and keeps score, time and the deck-view state; FPrepare picks its
     * subclass from the scoring mode.
     */
    private Referee mReferee;
    /**
     * Saved with the game so init can select the same statistic row after a restore.
     */
    private int mCurrentStatsId = 0;

    /**
     * Ids of the fazes registered in init; the other ids used here (104 to 109) are listed in
     * getFazeFromList and in each faze's getId.
     */
    public static final int AUTO_MOVE_FID = 1;
    public static final int AUTO_MOVE_ALL_FID = 2;
    public static final int DRAW_DECK_FID = 3;

    /**
     * On restore the saved referee, pack and move log are re-bound to the fresh config; if any
     * step throws, the saved game is dropped and a new board is built, so init always ends with a
     * usable smart map and statistics.
     */
    public void init(GameScreenController gsc, boolean restore){
        Log.v(TAG, "init");

        super.init(gsc, restore);

        this.mGameConfig = (SolitaireConfig) gsc.getGameConfig();
        this.mGameListener = (SolitaireGameListener) gsc;
        this.mAnimateAction = new AnimateAction(this);

        // Fazes that carry no per-call data are registered once here; prepare, dealing and move
        // fazes are built per call in getFazeFromList.
        this.putFazeToList(new FAutoMove());
        this.putFazeToList(new Undo());
        this.putFazeToList(new Redo());
        this.putFazeToList(new FAutoMoveAll());
        this.putFazeToList(new FRefreshCardCont());
        this.putFazeToList(new FDrawDeck());

        if (this.isGameInProgress() && restore){
            try{
                this.mReferee.init(this, this.mGameConfig);
                this.getPackOfCards().init(this.mGameConfig);
                this.mMoveLog.init();

                // Binds the deserialized smarts to this manager and re-fetches the transient deck
                // references.
                this.initSmarts();
            } catch (Throwable e){
                this.setGameInProgress(false);
                restore = false;
                Log.e(TAG, "init error ", e);
            }
        }

        // Runs for a new game and after a failed restore; createSmarts must come first because
        // initSmarts casts each map entry to the type expected at its id.
        if (!this.isGameInProgress() || !restore){
            this.createSmarts();
            this.initSmarts();
        }

        // When nothing was loaded, four empty statistics are created in the order of their ids, 0
        // to 3.
        this.mStatisticList = (StatisticList) this.mGameConfig.loadStatistic();
        if (this.mStatisticList == null) {
            /*
             * статистика не загружена, создаём её заново
             * */
            this.mStatisticList = new StatisticList();
            this.mStatisticList.add(new Statistic(STAT_SCORE_ON_TIME));
            this.mStatisticList.add(new Statistic(STAT_SCORE));
            this.mStatisticList.add(new Statistic(STAT_VEGAS));
            this.mStatisticList.add(new Statistic(STAT_NOSCORE));
        }
        // Re-applies the stats id chosen by the last FPrepare, which was saved with the game.
        this.mStatisticList.setCurrentStatsId(this.mCurrentStatsId);
    }

    /**
     * Walks ids 1 to 14 in the same order createSmarts filled them and sets each smart's id,
     * column index and name. If any cast or call throws, for example when a restored map doesn't
     * match this layout, the map is rebuilt once with createSmarts and the walk repeats; a second
     * failure is only logged.
     */
    private void initSmarts(){
        boolean tryAgain;
        boolean rebuilt = false;
        do {
            // Reset inside the loop so a retry after createSmarts starts again at id 1.
            int ixSmart = 1;

            tryAgain = false;

            try{
                // колонки
                for (int i = 0; i < COLUMN_SIZE; i++) {
                    SolitaireSmart smart = (SolitaireSmart) this.mSmartsMap.get(ixSmart);
                    smart.init(ixSmart, this);

                    smart.initOrigCard();
                    smart.setColumn(i);
                    smart.setName(Smart.SMART_NAME_COLUMN);
                    // Columns, homes and the deck get a visible blank card; the deck face and new
                    // deck are not given one here.
                    smart.getBlankCard().setAttr(Card.FLAG_VIS, true);
                    ixSmart++;
                }
                // дома
                for (int i = 0; i < 4; i++) {
                    HomeSmart smart = (HomeSmart) this.mSmartsMap.get(ixSmart);
                    smart.init(ixSmart, this);

                    smart.initOrigCard();
                    smart.setColumn(i);
                    smart.setName(Smart.SMART_NAME_HOME);
                    smart.getBlankCard().setAttr(Card.FLAG_VIS, true);
                    ixSmart++;
                }
                this.mDeckSmart = (DeckSmart) this.mSmartsMap.get(ixSmart);
                this.mDeckSmart.init(ixSmart, this);
                this.mDeckSmart.initOrigCard();
                this.mDeckSmart.setColumn(0);
                this.mDeckSmart.setName(Smart.SMART_NAME_DECK);
                this.mDeckSmart.getBlankCard().setAttr(Card.FLAG_VIS, true);
                ixSmart++;

                this.mDeckFaceSmart = (DeckFaceSmart) this.mSmartsMap.get(ixSmart);
                this.mDeckFaceSmart.init(ixSmart, this);
                this.mDeckFaceSmart.initOrigCard();
                // Only the deck face prepares auto-move data; createAutoMoveCards on this smart is
                // what FAutoMove, FAutoMoveAll and FMove later ask for auto-movable cards.
                this.mDeckFaceSmart.initAutoMoveCards();
                this.mDeckFaceSmart.setColumn(1);
                this.mDeckFaceSmart.setName(Smart.SMART_NAME_DECKFACE);
                ixSmart++;

                this.mNewDeckSmart = (DeckSmart) this.mSmartsMap.get(ixSmart);
                this.mNewDeckSmart.init(ixSmart, this);
                this.mNewDeckSmart.initOrigCard();
                this.mNewDeckSmart.setColumn(2);
                this.mNewDeckSmart.setName(Smart.SMART_NAME_NEWDECK);
            } catch(Throwable e){
                // Only one rebuild is tried; rebuilt stops a second attempt.
                if (!rebuilt){
                    rebuilt = true;
                    tryAgain = true;
                    this.createSmarts();
                } else {
                    Log.e(TAG, "initSmarts error ", e);
                }
            }
        }
        while (tryAgain);
    }

    @SuppressLint("UseSparseArrays")
    private void createSmarts(){
        int ixSmart = 1;

        this.mSmartsMap = new HashMap<Integer, Smart>();
        this.mColumnSmartsList = new ArrayList<SolitaireSmart>(COLUMN_SIZE);

        for (int i = 0; i < COLUMN_SIZE; i++) {
            SolitaireSmart smart = new SolitaireSmart();
            this.mSmartsMap.put(ixSmart++, smart);
            this.mColumnSmartsList.add(smart);
        }
        for (int i = 0; i < 4; i++)
            this.mSmartsMap.put(ixSmart++, new HomeSmart());
        this.mDeckSmart = new DeckSmart();
        this.mSmartsMap.put(ixSmart++, this.mDeckSmart);
        this.mDeckFaceSmart = new DeckFaceSmart();
        this.mSmartsMap.put(ixSmart++, this.mDeckFaceSmart);
        this.mNewDeckSmart = new DeckSmart();
        // No post-increment here: 14 is the last id.
        this.mSmartsMap.put(ixSmart, this.mNewDeckSmart);
	}

    /**
     * The referee timer is stopped before the thread is cancelled; the null check covers a manager
     * whose referee has not been created yet.
     */
    public void cancelGameThread(){
        Log.v(TAG, "cancelGameThread");
        if (this.mReferee != null)
            this.mReferee.cancelTimer();
        super.cancelGameThread();
    }

    /**
     * Number of cards taken per draw from the deck, read from the config on each call.
     */
    public int getTakeCard(){
        return this.mGameConfig.getTakeCard();
    }

    public StatisticList getStatisticList(){
        return this.mStatisticList;
    }

    public SolitaireGameListener getGameListener(){
        return this.mGameListener;
    }

    /**
     * Ids 104, 105 and 109 get a new faze on each call because they carry data: 105 needs a
     * Boolean, where null fails when unboxed for FDealing, and 109 needs a Move. Other ids go to
     * the superclass.
     */
    public Faze getFazeFromList(int id, Serializable data){
        Faze faze;
        switch (id){
            case 104: // подготовка
                faze = new FPrepare();
                break;

            case 105: // раздача
                faze = new FDealing((Boolean) data);
                break;

            case 109: // ход
                faze = new FMove((Move) data);
                break;

            default:
                faze = super.getFazeFromList(id, data);
                break;
        }
        return faze;
    }

    /**
     * Queues a full new game: prepare, deal, then an auto move when enabled, then unlock. Type 2
     * passes restart = true to FDealing so the same deal is replayed; any other type deals anew.
     */
    public void startGame(int type){
        Log.v(TAG, "startGame");

        this.runLockGameScreen();
        // Animations stay banned until FPrepare lifts the ban.
        this.mAnimateAction.setBanAnimate(true);

        // Drops any fazes still pending from the previous game before the new sequence is queued.
        this.stackFaze.clear();
        synchronized (this.stackFaze) {
            this.pushFazeToStack(104);
            // 2 - повтор той же раздачи
            this.pushFazeToStack(105, type == 2);
            if (this.mGameConfig.isAutoMove())
                this.pushFazeToStack(AUTO_MOVE_FID);
            this.pushFazeUnlockGameScreen();
            this.notifyGameThread();
        }
        super.startGameThread();
    }

    /**
     * A game already in progress is resumed by waking the thread; otherwise a fresh game is
     * started with type 0, which is not a replay.
     */
    public void onStart(){
        if (App.i().DEBUG)
            Log.v(TAG, "onStart");

        super.onStart();

        if (this.isGameInProgress()) {
            /* 
             * если игра уже выполняется,
             * значит надо продолжить 
             * */
            this.notifyGameThread();
        } else {
            this.startGame(0);
        }
        super.startGameThread();
    }

    /**
     * Queues faze 106 (FRefreshCardCont), which redraws all card views from the smarts and
     * restarts the timer if a game is in progress.
     */
    public void onResume(){
        if (App.i().DEBUG)
            Log.v(TAG, "onResume");
        super.startGameThread();
        this.pushFazeToStack(106);
        this.notifyGameThread();
        super.onResume();
    }

    public void onPause(){
        if (App.i().DEBUG)
            Log.v(TAG, "onPause");
        super.onPause();
    }

    /**
     * Example: focus true with a menu open gives pause = false || true = true, so the timer stays
     * paused.
     */
    public void onWindowFocusChanged(boolean b){
        super.onWindowFocusChanged(b);
        this.mHasWindowFocus = b;
        if (this.mReferee != null)
            this.mReferee.setPauseTimer(!this.mHasWindowFocus || this.mHasMenuOpen);
    }

    /**
     * Same pause rule as onWindowFocusChanged, here with the menu flag updated.
     */
    public void onMenu(boolean b){
        super.onMenu(b);
        this.mHasMenuOpen = b;
        if (this.mReferee != null)
            this.mReferee.setPauseTimer(!this.mHasWindowFocus || this.mHasMenuOpen);
    }

    /**
     * Queues one draw from the deck, followed by an auto move when enabled. Nothing is queued when
     * there is no referee or the referee reports the deck can't be viewed; a first draw also
     * starts the game and its timer.
     */
    public void drawDeck(){
        if (!this.initGameInProgress())
            return;

        if (!this.mReferee.isAvailableViewDeck())
            return;

        this.runLockGameScreen();

        synchronized (this.stackFaze) {
            this.pushFazeToStack(DRAW_DECK_FID);
            if (this.mGameConfig.isAutoMove())
                this.pushFazeToStack(AUTO_MOVE_FID);
            this.pushFazeUnlockGameScreen();
            this.notifyGameThread();
        }
    }

    /**
     * Redo queues faze 108, undo faze 107; both reset the referee from a status saved in the move
     * log.
     */
    public void onUndoRedo(boolean redo){
        this.runLockGameScreen();

        synchronized (this.stackFaze) {
            this.pushFazeToStack(redo ? 108 : 107);
            this.pushFazeUnlockGameScreen();
            this.notifyGameThread();
        }
    }

    /**
     * A target card whose whose is 0 has no smart yet, so the homes are tried in map order and the
     * first home that accepts cards wins: its id is written into targetCard as a side effect and
     * its card list returned. Returns null when no home accepts. Otherwise whose is the target
     * smart's id and that smart decides.
     */
    public List<Card> getCardsAvailableForMove(Card srcCard, Card targetCard){
        // Whose of targetCard - is an Id of Smart
        if (targetCard.getWhose() == 0){
        	/* Ищем Smart Home */
        	List<Card> cards;
        	for (Smart smart : this.mSmartsMap.values()){
        		if (smart.getName() == Smart.SMART_NAME_HOME){
        			// An empty home is asked with a null target card; a non-empty one with its top
        			// card.
        			if (smart.getCardsSize() == 0){
        				/* если smart Home пуст, то возвращаем первый попавшийся туз
        				 * и уходим отсюда */
        				cards = smart.getCardsAvailableForImp(srcCard, null);
        			} else {
        				cards = smart.getCardsAvailableForImp(srcCard, smart.getLastCard());
        			}
        			if (cards != null && cards.size() > 0){
        				/* если не пустой, сохраняем Id Smart`a Home, куда мы сможем 
        				 * залетить карты */
        				targetCard.setWhose(smart.getId());
        				return cards;
        			}
        		}
        	}
        	return null;
        } else {
	         SolitaireSmart smart = (SolitaireSmart) this.mSmartsMap.get(targetCard.getWhose());
	         List<Card> cards = smart.getCardsAvailableForImp(srcCard, targetCard);
	         return cards;
        }
    }

    /**
     * Fills and returns the targetCards collection shared from the superclass, cleared on each
     * call, so a caller must not keep the result across calls. It holds the top card of every
     * smart except the deck and new deck, and only cards with a non-null tag.
     */
    public Collection<Card> getTargetCards(Card srcCard){
        this.targetCards.clear();
        Card card;
        for (Smart smart : this.getSmartsMap().values()){
        	// кроме колоды и новой колоды
        	if (smart.getName() != Smart.SMART_NAME_DECK && 
        			smart.getName() != Smart.SMART_NAME_NEWDECK){
        		card = smart.getLastCard();
        		if (card != null) {
                   if (card.getTag() != null)
                	this.targetCards.add(card);
        		}
        	}
        } 
        return this.targetCards;
    }

    /**
     * Applies a drag of cards from one smart to another at once through the referee and logs it,
     * then queues the move animation, an optional auto move and the unlock. When the game can't be
     * started (no referee), nothing happens and the screen stays unlocked.
     */
    public void move(int idSrcSmart, int idTargetSmart, List<Card> cards, boolean banAnimation){
        if (!this.initGameInProgress())
            return;

        this.runLockGameScreen();

        Smart srcSmart = this.mSmartsMap.get(idSrcSmart);
        Smart targetSmart = this.mSmartsMap.get(idTargetSmart);
        
        // After a move out of a home no auto move is queued, even when auto move is enabled.
        boolean autoM = srcSmart.getName() != Smart.SMART_NAME_HOME && 
        		this.mGameConfig.isAutoMove();
        
        // Only a column can have a face-down card exposed by the move, which needs a second,
        // linked flip move.
        if (srcSmart.getName() == Smart.SMART_NAME_COLUMN){
	        // Index of the card left on top after the move. Example: a column of 5 cards moving 2
	        // gives 5 - 2 - 1 = 2, the third card; moving all 5 gives -1, so nothing is exposed.
	        int ixLastCard = srcSmart.getCardsSize() - cards.size() - 1;
	        if (ixLastCard > -1) {
	        	Card lastCardSrc = ((List<Card>) srcSmart.getCards()).get(ixLastCard);
	    		if (!lastCardSrc.isAttr(Card.FLAG_FACE)){
	    			// если карта под ними лежит рубашкой вверх ...
	    			MoveLog moveCont = new MoveLog();
	    			Move move1 = new Move(srcSmart.getId(), targetSmart.getId(), cards);
	    			// перемещаем карты
	    			moveCont.setCurrentStatus(new Status(this.mReferee.getStatus()));
	    			this.mReferee.move(srcSmart, targetSmart);
	    			
	    			// переворачиваем карту
	    			List<Card> revesrCards = new ArrayList<Card>(1); 
	    			revesrCards.add(lastCardSrc);
	    			Move move2 = new Move(srcSmart.getId(), srcSmart.getId(), revesrCards);
	    			// A move from the column to itself stands for turning lastCardSrc face up;
	    			// both moves sit in one container so a single undo reverts the move and the
	    			// flip together.
	    			this.mReferee.move(srcSmart, srcSmart);
	    			
	    			moveCont.setFutureStatus(new Status(this.mReferee.getStatus()));
	    			
	    			moveCont.add(move1);
	    			moveCont.add(move2);
	    			
	    			this.mMoveLog.add(moveCont);
	    			
	    			synchronized (this.stackFaze) {
	    				this.pushFazeToStack(109, moveCont);
	    				if (autoM)
	    					this.pushFazeToStack(AUTO_MOVE_FID);
	    				this.pushFazeUnlockGameScreen();
	    				this.notifyGameThread();
	    			}
	    			return;
	    		}
	        }
        }

        // Plain case: one Move with the same before and after status snapshots around the
        // referee's move.
        Move move = new Move(srcSmart.getId(), targetSmart.getId(), cards);
        move.setCurrentStatus(new Status(this.mReferee.getStatus()));
        this.mReferee.move(srcSmart, targetSmart);
        move.setFutureStatus(new Status(this.mReferee.getStatus()));
        this.mMoveLog.add(move);
        
        synchronized (this.stackFaze) {
            this.pushFazeToStack(109, move);
            if (autoM)
                this.pushFazeToStack(AUTO_MOVE_FID);
            this.pushFazeUnlockGameScreen();
            this.notifyGameThread();
        }
    }

    public Map<Integer, Smart> getSmartsMap(){
        return this.mSmartsMap;
    }

    public MoveLog getMoveLog(){
        return this.mMoveLog;
    }

    public GameConfig getGameConfig(){
        return this.mGameConfig;
    }

    /**
     * Stops the timer and saves the whole manager through the config before the superclass
     * finishes the thread.
     */
    protected void onFinallyGameThread(){
        if (App.i().DEBUG)
            Log.v(TAG, "onFinallyGameThread");
        if (this.mReferee != null)
            this.mReferee.cancelTimer();
        this.mGameConfig.saveGame(this);
        super.onFinallyGameThread();
    }

    /**
     * Starts a game lazily on the first player action: when no game is in progress, the timer is
     * unpaused and started and the flag is set. Returns false only when no game is in progress and
     * there is no referee.
     */
    private boolean initGameInProgress(){
    	if (!this.isGameInProgress()) {
    		if (this.mReferee == null)
    			return false;
    		this.mReferee.setPauseTimer(false);
    		this.mReferee.startTimer();
    		this.setGameInProgress(true);
    	}
    	return true;
    }

    /**
     * Handles a win: pending fazes are dropped, the current statistic is updated and saved, and
     * the listener is told. A saved Vegas game keeps the in-progress flag set. The top record
     * score, or -1 when there are no records, is passed for accomplishment checks.
     */
    private void initGameOver(){
    	this.stackFaze.clear();
    	
    	Statistic statistic = this.mStatisticList.getStatisticAt(
    			this.mStatisticList.getCurrentStatsId());
    	
    	this.calculateStatistic(statistic);    	
		this.mGameConfig.saveStatistic(this.mStatisticList);

		if (this.mGameConfig.isScoreSaved() && this.mGameConfig.getScoring() == STAT_VEGAS) {
			/* 
			 * если может быть отложенная игра пасьянса Вегас 
			 * */
			this.setGameInProgress(true);
		} else {
			this.setGameInProgress(false);
		}
		
		this.onFinishGame();

        int topScore = -1;
        if (statistic.getRecordSize() > 0) {
            topScore = statistic.getRecordAt(0).getScore();
        }
        this.checkForAccomplishments(statistic.getId(), topScore);

		this.mGameListener.gameOver(statistic);
    }

    /**
     * Records a win. With time scoring and more than 29 seconds, a bonus of 700000 / time is
     * added: 100 seconds gives 7000, 30 seconds gives 23333. The current score is stored without
     * the bonus, while the record and total use score plus bonus.
     */
    private void calculateStatistic(Statistic statistic){
    	this.mReferee.cancelTimer();
    	
		int time = this.mReferee.getStatus().time;
		boolean vegas = this.mGameConfig.getScoring() == STAT_VEGAS;

    	int bonus = 0;
    	if (statistic.getId() == SolitaireGameManager.STAT_SCORE_ON_TIME && time > 29){
    		// вычисляем бонус
			bonus = 700000 / time;
			if (bonus < 0)
				bonus = 0;
			statistic.setBonus(bonus);
		}
		statistic.setCurrentScore(this.mReferee.getStatus().score );
		int score = this.mReferee.getStatus().score + bonus;

		statistic.setTotalGame(statistic.getTotalGame() + 1);
		statistic.setWinning(statistic.getWinning() + 1);
		// Vegas keeps the best positive result as profit and the lowest result at or below zero as
		// loss.
		if (vegas){
			if (score > 0)
				statistic.setProfit(Math.max(statistic.getProfit(), score));
			else 
				statistic.setLoss(Math.min(statistic.getLoss(), score));
		} else {
			// Otherwise profit counts consecutive wins: after a win it grows by 1, after a loss it
			// restarts at 1; the first game ever starts it at 1 from 0.
			if (statistic.getTotalGame() == 1){
				statistic.setProfit(statistic.getProfit() + 1);
			} else {
				statistic.setProfit((statistic.isLastResult()) ? 
						statistic.getProfit() + 1 : 1);
			}
			statistic.setLastResult(true);
		}

		statistic.setTotalScore(score); 
		statistic.addRecord(score);
		statistic.setCurrentTime(time);		
    }

    /**
     * Sets up a new deal before FDealing runs: new 52-card pack, new move log, rebound smarts,
     * statistics for an abandoned game, and a referee chosen by the scoring mode. It then pushes
     * time, score, undo/redo and deal-cross state to the listener.
     */
    private final class FPrepare extends Faze{
        public int getId(){
            return 104;
        }

        public void run(){
            SolitaireGameManager.this.setPackOfCards(
                    new PackOfCards(52, Referee.weightCards, SolitaireGameManager.this.mGameConfig.getDesignDeck(), 0));
            SolitaireGameManager.this.mMoveLog = new MoveLog();

            SolitaireGameManager.this.initSmarts();

            SolitaireGameManager.this.mAnimateAction.setBanAnimate(false);

            if (SolitaireGameManager.this.mReferee != null)
                SolitaireGameManager.this.mReferee.cancelTimer();

            SolitaireGameManager.this.mAnimateAction.setBanAnimate(false);

            // Must run before the switch below replaces mReferee, because it scores the abandoned
            // game with the old referee's status.
            this.calculateStatistic();

            SolitaireGameManager.this.mGameConfig.saveStatistic(SolitaireGameManager.this.mStatisticList);

            // Short.MAX_VALUE, 32767 entries, is the undo history limit.
            SolitaireGameManager.this.mMoveLog.setMaxLogSize(Short.MAX_VALUE);

            // Scoring 0 uses a plain Referee and the no-score statistic; STAT_SCORE uses
            // RefereeStandart with the timed or untimed statistic; STAT_VEGAS keeps an existing
            // RefereeVegas and only gives it the new config. Any other value leaves the current
            // referee.
            switch (SolitaireGameManager.this.mGameConfig.getScoring()){
                case 0: // без очков
                    SolitaireGameManager.this.mCurrentStatsId = SolitaireGameManager.STAT_NOSCORE;
                    SolitaireGameManager.this.mStatisticList.setCurrentStatsId(SolitaireGameManager.this.mCurrentStatsId);

                    SolitaireGameManager.this.mReferee = new Referee();
                    break;

                case STAT_SCORE:
                    SolitaireGameManager.this.mCurrentStatsId = SolitaireGameManager.this.mGameConfig.isCountTime() ? 
                    		SolitaireGameManager.STAT_SCORE_ON_TIME : SolitaireGameManager.STAT_SCORE;
                    SolitaireGameManager.this.mStatisticList.setCurrentStatsId(SolitaireGameManager.this.mCurrentStatsId);

                    SolitaireGameManager.this.mReferee = new RefereeStandart();
                    break;

                case STAT_VEGAS:
                    SolitaireGameManager.this.mCurrentStatsId = SolitaireGameManager.STAT_VEGAS;
                    SolitaireGameManager.this.mStatisticList.setCurrentStatsId(SolitaireGameManager.this.mCurrentStatsId);

                    if (SolitaireGameManager.this.mReferee instanceof RefereeVegas){
                        SolitaireGameManager.this.mReferee.setConfig(SolitaireGameManager.this.mGameConfig);
                    } else {
                        SolitaireGameManager.this.mReferee = new RefereeVegas();
                    }
                    break;
            }
            SolitaireGameManager.this.mReferee.init(SolitaireGameManager.this, SolitaireGameManager.this.mGameConfig);
            SolitaireGameManager.this.mReferee.release();
            
            // Only a saved Vegas game counts as in progress right away; otherwise the first player
            // action starts it through initGameInProgress.
            SolitaireGameManager.this.setGameInProgress(SolitaireGameManager.this.mGameConfig.isScoreSaved() && 
            		SolitaireGameManager.this.mGameConfig.getScoring() == STAT_VEGAS);

            SolitaireGameManager.this.mGameListener.initTimeScore(SolitaireGameManager.this.mGameConfig.isCountTime(),
                    SolitaireGameManager.this.mGameConfig.getScoring() != 0, SolitaireGameManager.this.mGameConfig.getScoring());
            SolitaireGameManager.this.mGameListener.setTime(SolitaireGameManager.this.mReferee.getStatus().time);
            SolitaireGameManager.this.mGameListener.setScore(SolitaireGameManager.this.mReferee.getStatus().score);
            SolitaireGameManager.this.mGameListener.setEnableUndoRedo(SolitaireGameManager.this.mMoveLog.isAvailableUndo(),
                    SolitaireGameManager.this.mMoveLog.isAvailableRedo());
            SolitaireGameManager.this.mGameListener.setEnableDealCross(
                    SolitaireGameManager.this.mDeckSmart, !SolitaireGameManager.this.mReferee.isAvailableViewDeck());

            // Cleared so FMove may offer the "move all to homes" dialog again in this deal.
            SolitaireGameManager.this.mAutoMoveRequest = false;
            SolitaireGameManager.this.onPrepareGame();
        }

        /**
         * Scores the previous game as a loss, but only if it was in progress, so a deal that was
         * never started is not counted. Vegas uses the same profit/loss extremes as a win; other
         * modes count consecutive losses: after a loss the count grows, after a win it restarts at
         * 1.
         */
        private void calculateStatistic(){
			if (SolitaireGameManager.this.isGameInProgress() && 
					SolitaireGameManager.this.mStatisticList != null &&
					SolitaireGameManager.this.mReferee != null) {
				Statistic statistic = SolitaireGameManager.this.mStatisticList.getStatisticAt(
						SolitaireGameManager.this.mStatisticList.getCurrentStatsId());
		    	
		    	statistic.setTotalGame(statistic.getTotalGame() + 1);
		    	statistic.setTotalScore(SolitaireGameManager.this.mReferee.getStatus().score);
				statistic.addRecord(SolitaireGameManager.this.mReferee.getStatus().score);
				
				boolean vegas = statistic.getId() == SolitaireGameManager.STAT_VEGAS;
				if (vegas){
					int score = SolitaireGameManager.this.mReferee.getStatus().score;
					if (score > 0)
						statistic.setProfit(Math.max(statistic.getProfit(), score));
					else 
						statistic.setLoss(Math.min(statistic.getLoss(), score));
				} else {
					if (statistic.getTotalGame() == 1) {
						statistic.setLoss(statistic.getLoss() + 1);
					} else {
						statistic.setLoss((!statistic.isLastResult()) ? 
								statistic.getLoss() + 1 : 1);
						statistic.setLastResult(false);
					}
				}
			}
		}
    }

    /**
     * Moves the cards the deck face reports for mode 1, each to its targetWhose smart one at a
     * time, logging and animating each at half speed. initGameInProgress is checked last, so an
     * empty list does not start the game or its timer.
     */
    private final class FAutoMove extends Faze{
        public int getId(){
            return AUTO_MOVE_FID;
        }

        public void run(){
            List<Card> cards = SolitaireGameManager.this.mDeckFaceSmart.createAutoMoveCards(1);
            if (cards != null && cards.size() != 0 && SolitaireGameManager.this.initGameInProgress()) {
                List<Card> relocateCards = new ArrayList<Card>(1);
                // One-slot list whose slot is overwritten with the current card on each pass.
                relocateCards.add(new Card());
                for (int i = 0; i < cards.size(); i++) {
                    Card card = cards.get(i);

                    relocateCards.set(0, card);
                    Smart srcSmart = SolitaireGameManager.this.mSmartsMap.get(card.getWhose());
                    Smart targetSmart = SolitaireGameManager.this.mSmartsMap.get(card.getTargetWhose());

                    // Same flip handling as in move: when the card left on the column is face
                    // down, the move and the flip are logged as one container.
                    if (srcSmart.getName() == Smart.SMART_NAME_COLUMN){
                        int ixLastCard = srcSmart.getCardsSize() - relocateCards.size() - 1;
                        if (ixLastCard > -1) {
                            Card lastCardSrc = ((List<Card>) srcSmart.getCards()).get(ixLastCard);
                            if (!lastCardSrc.isAttr(Card.FLAG_FACE)){
                                // если карта под ней лежит рубашкой вверх ...
                                MoveLog moveCont = new MoveLog();
                                Move move1 = new Move(srcSmart.getId(), targetSmart.getId(), relocateCards);
                                // перемещаем карту
                                moveCont.setCurrentStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));
                                SolitaireGameManager.this.mReferee.move(srcSmart, targetSmart);

                                // переворачиваем карту
                                List<Card> revesrCards = new ArrayList<Card>(1);
                                revesrCards.add(lastCardSrc);
                                Move move2 = new Move(srcSmart.getId(), srcSmart.getId(), revesrCards);
                                SolitaireGameManager.this.mReferee.move(srcSmart, srcSmart);

                                moveCont.setFutureStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));

                                moveCont.add(move1);
                                moveCont.add(move2);

                                SolitaireGameManager.this.mMoveLog.add(moveCont);

                                FMove fMove = new FMove(moveCont);
                                // faster halves the animation step in FMove.run.
                                fMove.faster = true;
                                fMove.run();

                                continue;
                            }
                        }
                    }

                    Move move = new Move(srcSmart.getId(), targetSmart.getId(), relocateCards);
                    move.setCurrentStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));
                    SolitaireGameManager.this.mReferee.move(srcSmart, targetSmart);
                    move.setFutureStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));

                    FMove fMove = new FMove(move);
                    fMove.faster = true;

                    // The move is logged before run because FMove.run reads the log to update the
                    // undo/redo buttons.
                    SolitaireGameManager.this.mMoveLog.add(move);

                    fMove.run();
                }
            }
        }
    }


    /**
     * Moves every auto-movable card to its home in one batch. cards is either preset by FMove's
     * dialog offer or, when null, computed with mode 0. These moves go through the referee but are
     * not added to mMoveLog, and all relocations animate together at half the move step.
     */
    private final class FAutoMoveAll extends Faze{
        transient List<Card> cards;

        public int getId(){
            return AUTO_MOVE_ALL_FID;
        }

        public void run(){
        	if (this.cards == null){
        		this.cards = SolitaireGameManager.this.mDeckFaceSmart.createAutoMoveCards(0);
        	}

            RelocateData relocateData = new RelocateData();

            for (int i = 0; i < this.cards.size(); i++) {
                Card card = this.cards.get(i);

                Smart srcSmart = SolitaireGameManager.this.mSmartsMap.get(card.getWhose());
                Smart targetSmart = SolitaireGameManager.this.mSmartsMap.get(card.getTargetWhose());
                SolitaireGameManager.this.mReferee.move(srcSmart, targetSmart);

                // The score shown is updated after each card, so it ends at the total after the
                // last one.
                SolitaireGameManager.this.mGameListener.setScore(SolitaireGameManager.this.mReferee.getStatus().score);

                RelocateItem relocateItem = new RelocateItem();
                relocateItem.cards = new ArrayList<Card>(1);
                relocateItem.cards.add(card);
                relocateItem.srcSmartId = srcSmart.getId();
                relocateItem.targetSmartId = targetSmart.getId();
                relocateData.relocateItems.add(relocateItem);
            }

            SolitaireGameManager.this.relocateCardViews(relocateData,
                SolitaireGameManager.this.mGameConfig.getAnimationMove() / 2, true);

            // игра окончена, когда все карты в домах
            boolean gameOver = true;
            // The game is over when every smart other than the homes is empty.
            for (Smart smart : SolitaireGameManager.this.mSmartsMap.values())
            	if (smart.getName() != Smart.SMART_NAME_HOME && smart.getCardsSize() > 0){
            		gameOver = false;
                    break;
            	}
            if (gameOver)
                SolitaireGameManager.this.initGameOver();
        }
    }

    /**
     * One click on the deck. When the deck gives no cards and the face pile is not empty, the face
     * pile goes back into the deck as one logged container; when it gives cards, they move to the
     * face pile. The check is repeated here because state may change between queuing and running.
     */
    private final class FDrawDeck extends Faze{
        public int getId(){
            return DRAW_DECK_FID;
        }

        public void run(){
            if (SolitaireGameManager.this.mReferee.isAvailableViewDeck()) {
                List<Card> deckResponseCard;

                deckResponseCard = SolitaireGameManager.this.mDeckSmart.getResponseToClick(null);
                List<Card> deckFaceCards = (List<Card>) SolitaireGameManager.this.mDeckFaceSmart.getCards();

                if (deckResponseCard == null && (!deckFaceCards.isEmpty())) {
                    // когда нужно переставить все отбачтатые карты в колоду
                    MoveLog movePack = new MoveLog();

                    // Walks the face pile from its last card down to its first, one single-card
                    // move each, grouped in movePack inside moveCont so undo treats the whole
                    // recycle as one step.
                    for (int i = deckFaceCards.size() - 1; i > -1; i--) {
                        List<Card> vCards = new ArrayList<Card>();
                        vCards.add(deckFaceCards.get(i));
                        Move move = new Move(SolitaireGameManager.this.mDeckFaceSmart.getId(), SolitaireGameManager.this.mDeckSmart.getId(), vCards);
                        movePack.add(move);
                    }

                    MoveLog moveCont = new MoveLog();
                    moveCont.add(movePack);

                    moveCont.setCurrentStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));
                    SolitaireGameManager.this.mReferee.move(SolitaireGameManager.this.mDeckFaceSmart, SolitaireGameManager.this.mDeckSmart);
                    moveCont.setFutureStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));

                    // setReversCards(true) marks the cards to be turned over on this move;
                    // zOrdering 2 is passed on to the animation.
                    moveCont.setReversCards(true);

                    SolitaireGameManager.this.mMoveLog.add(moveCont);
                    
                    moveCont.zOrdering = 2;

                    FMove fMove = new FMove(moveCont);
                    fMove.run();

                } else if (deckResponseCard != null){

                    Move move;

                    // Several cards become a container of single-card moves; one card is a plain
                    // Move.
                    if (deckResponseCard.size() > 1) {
                        move = new MoveLog();
                        MoveLog movePack = new MoveLog();

                        for (Card card : deckResponseCard){
                            Move m = new Move(SolitaireGameManager.this.mDeckSmart.getId(), SolitaireGameManager.this.mDeckFaceSmart.getId(), card);
                            movePack.add(m);
                        }
                        ((MoveLog) move).add(movePack);
                    } else {
                        move = new Move(SolitaireGameManager.this.mDeckSmart.getId(), SolitaireGameManager.this.mDeckFaceSmart.getId(), deckResponseCard);
                    }

                    // When this draw empties the deck (for example 3 cards left and 3 taken gives
                    // 0), the referee's viewDeck changes its status and the deal-cross indicator
                    // is refreshed; otherwise the status is unchanged, so the same snapshot serves
                    // as before and after.
                    if (SolitaireGameManager.this.mDeckSmart.getCardsSize() - deckResponseCard.size() <= 0){
                        move.setCurrentStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));
                        SolitaireGameManager.this.mReferee.viewDeck();
                        move.setFutureStatus(new Status(SolitaireGameManager.this.mReferee.getStatus()));

                        SolitaireGameManager.this.mGameListener.setEnableDealCross(
                                SolitaireGameManager.this.mDeckSmart, !SolitaireGameManager.this.mReferee.isAvailableViewDeck());
                    } else {
                        Status status = new Status(SolitaireGameManager.this.mReferee.getStatus());
                        move.setCurrentStatus(status);
                        move.setFutureStatus(status);
                    }
                    move.setReversCards(true);

                    move.zOrdering = 2;

                    SolitaireGameManager.this.mMoveLog.add(move);
                    FMove fMove = new FMove(move);
                    fMove.run();
                }
            }
        }
    }

    /**
     * Reverts the latest logged move: the referee is reset to the status saved before it, and a
     * reversed move is animated. Containers (id 1) are reversed by getBackMoveCont; a single move
     * swaps source and target and takes its cards from the pack. Does nothing when there is
     * nothing to undo.
     */
    private final class Undo extends FazeUndoRedo{
        public GameManager getGameManager(){
            return SolitaireGameManager.this;
        }

        public int getId(){
            return 107;
        }

        public void run(){
            Move move = SolitaireGameManager.this.mMoveLog.getPrevMove();

            if (move != null) {
                SolitaireGameManager.this.mReferee.copyFrom(move.getCurrentStatus());

                Move backMove;
                // 1 - контейнер ходов (MoveLog)
                if (move.getId() == 1){
                    backMove = this.getBackMoveCont((MoveLog) move);
                } else {
                    List<Card> recersCards = move.getRevesrCards(SolitaireGameManager.this.getPackOfCards());
                    backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), recersCards);
                }
                // Keeps the stacking order of the original move, such as 2 for deck moves.
                backMove.zOrdering = move.zOrdering;
                FMove fMove = new FMove(backMove);
                fMove.run();
            }
        }
    }

    /**
     * Replays the next logged move after resetting the referee to the status saved after it; does
     * nothing when there is nothing to redo.
     */
    private final class Redo extends FazeUndoRedo{
        public GameManager getGameManager(){
            return SolitaireGameManager.this;
        }

        public int getId(){
            return 108;
        }

        public void run(){
            Move move = SolitaireGameManager.this.mMoveLog.getNextMove();

            if (move != null) {
                SolitaireGameManager.this.mReferee.copyFrom(move.getFutureStatus());
                FMove fMove = new FMove(move);
                fMove.run();
            }
        }
    }

    /**
     * Rebuilds every card view from the current smarts and refreshes time, score, undo/redo and
     * deal-cross state; used on resume. It uses its own AnimateAction rather than the shared one,
     * and restarts the timer only for a game in progress, paused when focus is lost or a menu is
     * open.
     */
    private final class FRefreshCardCont extends Faze{

        public int getId(){
            return 106;
        }

        public void run(){
            SolitaireGameManager.this.mGameListener.initTimeScore(SolitaireGameManager.this.mGameConfig.isCountTime(),
                    SolitaireGameManager.this.mGameConfig.getScoring() != 0, SolitaireGameManager.this.mGameConfig.getScoring());
            SolitaireGameManager.this.mGameListener.setTime(SolitaireGameManager.this.mReferee.getStatus().time);
            SolitaireGameManager.this.mGameListener.setScore(SolitaireGameManager.this.mReferee.getStatus().score);
            SolitaireGameManager.this.mGameListener.setEnableUndoRedo(SolitaireGameManager.this.mMoveLog.isAvailableUndo(),
                    SolitaireGameManager.this.mMoveLog.isAvailableRedo());

            AnimateAction animateAction = new AnimateAction(SolitaireGameManager.this);
            SolitaireGameManager.this.mGameListener.fillCardCont(SolitaireGameManager.this.mSmartsMap.values(), animateAction);
            animateAction.pause();

            SolitaireGameManager.this.mGameListener.setEnableDealCross(
                    SolitaireGameManager.this.mDeckSmart, !SolitaireGameManager.this.mReferee.isAvailableViewDeck());

            if (SolitaireGameManager.this.isGameInProgress()) {
                SolitaireGameManager.this.mReferee.setPauseTimer(!SolitaireGameManager.this.mHasWindowFocus || SolitaireGameManager.this.mHasMenuOpen);
                SolitaireGameManager.this.mReferee.startTimer();
            }
        }
    }

    /**
     * Deals a new board: the pack is reset, every smart emptied, the cards shuffled (restart =
     * true replays the previous order) and all placed on the new deck, whose views are built
     * before dealing to the columns.
     */
    private final class FDealing extends Faze{
        boolean restart;

        private FDealing(boolean restart){
            this.restart = restart;
        }

        public int getId(){
            return 105;
        }

        public void run(){
            Cards pack = SolitaireGameManager.this.getPackOfCards();

            pack.release();

            for (Smart smart : SolitaireGameManager.this.mSmartsMap.values()){
                smart.removeAllCards();
            }

            List<Card> vectorCards = pack.toList();

            SolitaireGameManager.this.shuffle(this.restart, vectorCards);

            SolitaireGameManager.this.mNewDeckSmart.removeAllCards();
            SolitaireGameManager.this.mNewDeckSmart.addCards(vectorCards);

            // The shared AnimateAction is reset before fillCardCont uses it, and pause() is called
            // on it afterwards, as in FRefreshCardCont.
            SolitaireGameManager.this.mAnimateAction.setAnimate(0);
            SolitaireGameManager.this.mAnimateAction.setEndAnimate(false);

            SolitaireGameManager.this.mGameListener.fillCardCont(SolitaireGameManager.this.mSmartsMap.values(), SolitaireGameManager.this.mAnimateAction);
            SolitaireGameManager.this.mAnimateAction.pause();

            this.dealing();
        }

        /**
         * Deals round-robin from the end of the new-deck list, one card per column per pass, until
         * each column holds column + 1 cards; a column's last card is turned face up and the
         * column leaves the rotation. The 52 - 28 = 24 cards left go to the deck in one
         * relocation.
         */
        private void dealing(){
            int step = SolitaireGameManager.this.mGameConfig.getAnimationDealing();
            ArrayList<Card> vectorCards = new ArrayList<Card>(SolitaireGameManager.this.mNewDeckSmart.getCards());
            ArrayList<Smart> smarts = new ArrayList<Smart>(SolitaireGameManager.this.mColumnSmartsList);

            int ixSmart = 0;
            // Index of the last card; cards are taken from the end, so removal never shifts the
            // rest.
            int size = vectorCards.size() - 1;

            RelocateData relocateData = new RelocateData();

            Card card;
            Smart smart;
            // Counts cards per smart id; get returns 0 for a column not seen yet.
            SparseIntArray smartCardCount = new SparseIntArray();
            // раздаём по кругу, пока каждая колонка не получит column + 1 карт
            while (!smarts.isEmpty()) {
                smart = smarts.get(ixSmart);
                card = vectorCards.get(size);
                vectorCards.remove(size);

                int cardCount = smartCardCount.get(smart.getId());
                cardCount++;
                smartCardCount.put(smart.getId(), cardCount);

                card.setWhose(smart.getId());
                card.setWhere(Card.HANDCARD);

                // Example: on the first pass column 0 gets its 1st card, 0 + 1 == 1, so it is face
                // up and column 0 leaves; on the second pass column 1 fills with its 2nd card.
                if (smart.getColumn() + 1 == cardCount) {
                    card.setAttr(Card.FLAG_FACE, true);
                    // After remove, the next column slides into this index, so the decrement plus
                    // the increment below keeps the index on it.
                    smarts.remove(ixSmart--);
                }

                ixSmart++;
                size--;
                // Wraps to the first remaining column after the last; once the list is empty the
                // loop ends.
                if (ixSmart >= smarts.size())
                    ixSmart = 0;

                List<Card> cardV = new ArrayList<Card>(1);
                cardV.add(card);

                RelocateItem relocateItem = new RelocateItem();
                relocateItem.cards = cardV;
                relocateItem.srcSmartId = SolitaireGameManager.this.mNewDeckSmart.getId();
                relocateItem.targetSmartId = smart.getId();
                relocateData.relocateItems.add(relocateItem);
            }
            // All 28 dealt cards are animated in one batch with the dealing step.
            SolitaireGameManager.this.relocateCardViews(relocateData, step, true);

            // оставшиеся карты уходят в колоду
            RelocateData relocateData1 = new RelocateData();
            RelocateItem relocateItem = new RelocateItem();
            relocateItem.cards = vectorCards;
            relocateItem.srcSmartId = SolitaireGameManager.this.mNewDeckSmart.getId();
            relocateItem.targetSmartId = SolitaireGameManager.this.mDeckSmart.getId();
            relocateData1.relocateItems.add(relocateItem);
            SolitaireGameManager.this.relocateCardViews(relocateData1, step, true);
        }
    }

    /**
     * Animates a logged move, shows the new score and undo/redo state, then either ends the game
     * or offers to move all remaining cards home. Used both from queued faze 109 and directly from
     * other fazes' run.
     */
    private final class FMove extends FazeMove{
        public FMove(Move move){
            super(move);
        }

        public GameManager getGameManager(){
            return SolitaireGameManager.this;
        }

        public void run(){
            SolitaireGameManager.this.mGameListener.setScore(SolitaireGameManager.this.mReferee.getStatus().score);
            SolitaireGameManager.this.mGameListener.setEnableUndoRedo(SolitaireGameManager.this.mMoveLog.isAvailableUndo(),
                    SolitaireGameManager.this.mMoveLog.isAvailableRedo());

            int step = SolitaireGameManager.this.mGameConfig.getAnimationMove();

            if (this.faster)
            	step = step / 2;

            ArrayList<RelocateData> relocateDatas = this.createRelocateDatas();
            for (RelocateData relocateData : relocateDatas) {
            	// Each batch starts with no offset.
            	relocateData.startOffset = 0;
            	SolitaireGameManager.this.relocateCardViews(relocateData, step, true);
			}

            boolean gameOver = true;
            for (Smart smart : SolitaireGameManager.this.mSmartsMap.values())
            	if (smart.getName() != Smart.SMART_NAME_HOME && smart.getCardsSize() > 0){
            		gameOver = false;
                    break;
            	}
            if (gameOver) {
                SolitaireGameManager.this.initGameOver();
            } else {
            	// The offer is made only when auto move is off and no offer was made yet in this
            	// deal; it appears only if the deck face reports cards for mode 0.
            	if (!SolitaireGameManager.this.mAutoMoveRequest && 
	            		!SolitaireGameManager.this.mGameConfig.isAutoMove()){
                    List<Card> cards = SolitaireGameManager.this.mDeckFaceSmart.createAutoMoveCards(0);
                    if (cards != null && cards.size() != 0){
	            		Log.v(TAG, "requestAutoMove");
	
	            		SolitaireGameManager.this.mAutoMoveRequest = true;
	            		GameDialogList.DialogAutoMoveAll dialog = new GameDialogList.DialogAutoMoveAll();
	            		// The cards just found are stored on the faze instance returned for
	            		// AUTO_MOVE_ALL_FID, so accepting the dialog moves exactly these cards
	            		// without searching again.
	            		FAutoMoveAll fAutoMoveAll = (FAutoMoveAll) SolitaireGameManager.this.getFazeFromList(AUTO_MOVE_ALL_FID, null);
	            		fAutoMoveAll.cards = cards;
	            		// "нет" - продолжить игру, "да" - перенести все карты в дома
	            		SolitaireGameManager.this.putDialogFaze(-2, 102);
	            		SolitaireGameManager.this.putDialogFaze(-1, AUTO_MOVE_ALL_FID);
	                    SolitaireGameManager.this.mGameListener.showGameDialog(dialog);
                    }
            	}
            }
        }
    }
}
