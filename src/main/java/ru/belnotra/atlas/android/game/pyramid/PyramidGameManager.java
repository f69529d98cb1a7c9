/*
 * Runs a pyramid solitaire game on the inherited faze engine. It builds seven row containers plus
 * home, deck and face-up deck containers, deals the pyramid, and turns each user action (move,
 * deck draw, undo, redo) into faze objects. These are pushed onto the inherited stackFaze and run
 * by the game thread. Each action logs a Move or MoveLog holding referee Status snapshots from
 * before and after, so Undo and Redo can restore the referee and replay the relocation through
 * FMove. After every relocation FMove ends the game once deck, face and home together hold all 52
 * cards. Otherwise it asks the listener once when no king or pair summing to 13 is playable. init
 * must run first because it wires the config, the listener and the faze list.
 */
package ru.belnotra.atlas.android.game.pyramid;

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
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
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
 * Non-transient fields (containers, rows, referee, move log, flags, stats id) are serialized with
 * the manager, while transient ones are rebuilt in init.
 */
public final class PyramidGameManager extends GameManager implements Serializable {
    private static final long serialVersionUID = 8L;
    /**
     * Number of pyramid rows. createSmarts makes this many RowSmart containers, and dealing gives
     * row index n exactly n + 1 cards, so 1 + 2 + ... + 7 = 28 cards go to the pyramid.
     */
    public static final int ROW_SIZE = 7;

    /**
     * Faze ids that drawDeck, startGame, move and FAutoMove push to schedule a deck draw or an
     * automatic move.
     */
    public static final int AUTO_MOVE_FID = 1, DRAW_DECK_FID = 2;

    /**
     * Indexes into the StatisticList that init builds in this order. FPrepare picks one from the
     * scoring mode, and only STAT_SCORE_ON_TIME earns a time bonus at game end.
     */
    public static final int STAT_SCORE_ON_TIME = 0, STAT_SCORE = 1, STAT_NOSCORE = 2;

    private static final String TAG = "PyramidGameManager";

    /**
     * Transient fields are not serialized, so init reassigns or recreates each of them on every
     * start.
     */
    private transient PyramidConfig mGameConfig;

    private transient PyramidGameListener mGameListener;

    private transient HomeSmart mHomeSmart;

    private transient DeckSmart mDeckSmart;

    /**
     * Face-up pile beside the deck. It is laid out in column 1, and FAutoMove takes its automatic
     * moves from it.
     */
    private transient ru.belnotra.atlas.android.game.pyramid.DeckFaceSmart mDeckFaceSmart;

    private transient StatisticList mStatisticList;

    private transient GameManager.AnimateAction mAnimateAction;

    /**
     * Scratch list reused by hasMoves and is13 to hold the currently free pyramid cards. It is
     * cleared at the start of each hasMoves call.
     */
    private transient ArrayList<Card> mUtilCards;

    /**
     * Container id to container map. createSmarts assigns ids 1 to 7 to the rows, 8 to home, 9 to
     * deck and 10 to deck face, and Card.getWhose values are looked up here.
     */
    private HashMap<Integer, Smart> mSmartsMap;

    /**
     * Rows in top-to-bottom order. Index 0 holds one card, and the card at position k of row i is
     * covered by positions k and k + 1 of row i + 1.
     */
    private ArrayList<PyramidSmart> mRowSmarts;

    /**
     * Holds score, time and deck-pass state. FPrepare replaces it according to the scoring mode,
     * and it is null until the first FPrepare when nothing was restored.
     */
    private Referee mReferee;

    private MoveLog mMoveLog;

    /**
     * Set once FMove has asked the listener about a lack of moves, so the request is made at most
     * once per deal. FPrepare clears it.
     */
    private boolean mHasMovesRequest;

    /**
     * Index of the active statistic. It is serialized so that init can reapply it to the freshly
     * loaded StatisticList.
     */
    private int mCurrentStatsId = 0;

    /**
     * The timer is paused while the window lacks focus or the menu is open. This flag and
     * mHasMenuOpen are combined for that test in three places.
     */
    private boolean mHasWindowFocus;

    private boolean mHasMenuOpen;

    @Override
    public void init(GameScreenController gsc, boolean restoreGame) {
        Log.v(TAG, "init");

        super.init(gsc, restoreGame);

        mGameConfig = (PyramidConfig) gsc.getGameConfig();

        mGameListener = (PyramidGameListener) gsc;

        mAnimateAction = new AnimateAction(this);

        // Fazes without a payload are registered once under their fixed ids. Ids 104, 105 and 109
        // are instead built on each push by getFazeFromList.
        putFazeToList(new FAutoMove());
        putFazeToList(new Undo());
        putFazeToList(new Redo());
        putFazeToList(new FRefreshCardCont());
        putFazeToList(new FDrawDeck());

        mUtilCards = new ArrayList<Card>();

        // On restore, the deserialized referee, pack and log are rebound to this manager. Any
        // throwable drops the saved game so a fresh set of containers is built below.
        if (isGameInProgress() && restoreGame) {
            try {
                mReferee.init(this, mGameConfig);

                getPackOfCards().init(mGameConfig);

                mMoveLog.init();

                initSmarts();
            } catch (Throwable t) {
                setGameInProgress(false);
                restoreGame = false;

                Log.e(TAG, "init error ", t);
            }
        }

        // This also runs when a restore was requested but no game was in progress, so saved
        // containers are discarded in that case too.
        if (!isGameInProgress() || !restoreGame) {
            createSmarts();

            initSmarts();
        }

        // On a null load, the three statistics are added in STAT_ order so that each list index
        // equals its id.
        mStatisticList = (StatisticList) mGameConfig.loadStatistic();

        if (mStatisticList == null) {
            mStatisticList = new StatisticList();
            mStatisticList.add(new Statistic(STAT_SCORE_ON_TIME));
            mStatisticList.add(new Statistic(STAT_SCORE));
            mStatisticList.add(new Statistic(STAT_NOSCORE));
        }

        mStatisticList.setCurrentStatsId(mCurrentStatsId);
    }

    /**
     * Binds each container to its id and this manager in the same order createSmarts assigned
     * them. On the first failure it rebuilds all containers with createSmarts and loops once more.
     * A second failure is logged and the loop ends.
     */
    private void initSmarts() {
        boolean hasError;
        boolean rebuilt = false;

        do {
            hasError = false;
            // Starts at 1 to match the ids. After each post-increment, counterSmart - 1 is the id
            // of the container just fetched.
            int counterSmart = 1;
            try {
                for (int i = 0; i < ROW_SIZE; i++) {
                    RowSmart ps = (RowSmart) mSmartsMap.get(counterSmart++);
                    ps.init(counterSmart - 1, this);
                    ps.initOrigCard();
                    ps.setColumn(i);
                    ps.setName(Smart.SMART_NAME_ROW);
                }

                mHomeSmart = (HomeSmart) mSmartsMap.get(counterSmart++);
                mHomeSmart.init(counterSmart - 1, this);
                mHomeSmart.initOrigCard();
                mHomeSmart.setColumn(0);
                mHomeSmart.setName(Smart.SMART_NAME_HOME);

                mDeckSmart = (DeckSmart) mSmartsMap.get(counterSmart++);
                mDeckSmart.init(counterSmart - 1, this);
                mDeckSmart.initOrigCard();
                mDeckSmart.setColumn(0);
                mDeckSmart.setName(Smart.SMART_NAME_DECK);
                mDeckSmart.getBlankCard().setAttr(Card.FLAG_VIS, true);

                mDeckFaceSmart = (ru.belnotra.atlas.android.game.pyramid.DeckFaceSmart) mSmartsMap.get(counterSmart++);
                mDeckFaceSmart.init(counterSmart - 1, this);
                mDeckFaceSmart.initOrigCard();
                mDeckFaceSmart.initAutoMoveCards();
                mDeckFaceSmart.setColumn(1);
                mDeckFaceSmart.setName(Smart.SMART_NAME_DECKFACE);
                mDeckFaceSmart.getBlankCard().setAttr(Card.FLAG_VIS, true);
            } catch (Throwable e) {
                if (!rebuilt) {
                    rebuilt = true;
                    hasError = true;

                    createSmarts();
                } else {
                    Log.e(TAG, "initSmarts error ", e);
                }
            }
        } while (hasError);
    }

    @SuppressLint("UseSparseArrays")
    private void createSmarts() {
        int counterSmart = 1;

        mSmartsMap = new HashMap<Integer, Smart>();
        mRowSmarts = new ArrayList<PyramidSmart>(ROW_SIZE);
        for (int i = 0; i < ROW_SIZE; i++) {
            RowSmart ps = new RowSmart();
            mSmartsMap.put(Integer.valueOf(counterSmart++), ps);
            mRowSmarts.add(ps);
        }
        mHomeSmart = new HomeSmart();
        mSmartsMap.put(Integer.valueOf(counterSmart++), mHomeSmart);
        mDeckSmart = new DeckSmart();
        mSmartsMap.put(Integer.valueOf(counterSmart++), mDeckSmart);
        mDeckFaceSmart = new DeckFaceSmart();
        mSmartsMap.put(Integer.valueOf(counterSmart++), mDeckFaceSmart);
    }

    @Override
    public void cancelGameThread() {
        Log.v(TAG, "cancelGameThread");

        // The referee is still null before the first FPrepare has run.
        if (mReferee != null)
            mReferee.cancelTimer();

        super.cancelGameThread();
    }

    public StatisticList getStatisticList() {
        return mStatisticList;
    }

    @Override
    public PyramidGameListener getGameListener() {
        return mGameListener;
    }

    @Override
    public Faze getFazeFromList(int rowId, Serializable out) {
        Faze faze;

        switch (rowId) {
        case 104:
            faze = new FPrepare();
            break;
        case 105:
            faze = new FDealing((Boolean) out);
            break;
        case 109:
            faze = new FMove((Move) out);
            break;
        default:
            faze = super.getFazeFromList(rowId, out);
        }
        return faze;
    }

    @Override
    public void startGame(int typeStart) {
        runLockGameScreen();

        // Animation stays banned until FPrepare lifts it, so the reset happens without card
        // animations.
        mAnimateAction.setBanAnimate(true);

        stackFaze.clear();
        // The whole batch (prepare, deal, optional auto move, unlock) is pushed under the stack
        // lock before the thread is notified, so the thread sees it complete.
        synchronized (stackFaze) {
            pushFazeToStack(104);
            // Only typeStart 2 passes restart = true on to the shuffle in FDealing.
            pushFazeToStack(105, Boolean.valueOf(typeStart == 2));

            if (mGameConfig.isAutoMove()) {
                pushFazeToStack(AUTO_MOVE_FID);
            }

            pushFazeUnlockGameScreen();

            notifyGameThread();
        }

        super.startGameThread();
    }

    @Override
    public void onStart() {
        if (App.i().DEBUG)
            Log.v(TAG, "onStart");

        super.onStart();

        // A game already in progress is only resumed. Otherwise a new one starts with typeStart 0,
        // which means no restart.
        if (isGameInProgress()) {
            notifyGameThread();
        } else {
            startGame(0);
        }

        super.startGameThread();
    }

    @Override
    public void onResume() {
        if (App.i().DEBUG)
            Log.v(TAG, "onResume");

        super.startGameThread();
        // Faze 106 is FRefreshCardCont. It redraws every container and restarts the timer after
        // the screen returns.
        pushFazeToStack(106);
        notifyGameThread();

        super.onResume();
    }

    @Override
    public void onPause() {
        if (App.i().DEBUG)
            Log.v(TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        mHasWindowFocus = hasFocus;

        // Pauses when either condition holds, for example focus regained while the menu is still
        // open keeps the timer paused.
        if (mReferee != null) mReferee.setPauseTimer(!mHasWindowFocus || mHasMenuOpen);
    }

    @Override
    public void onMenu(boolean onOpen) {
        super.onMenu(onOpen);

        mHasMenuOpen = onOpen;

        if (mReferee != null) mReferee.setPauseTimer(!mHasWindowFocus || mHasMenuOpen);
    }

    public void drawDeck() {
        // initGameInProgress makes the first draw start the game and its timer. The draw is queued
        // only while the referee still allows viewing the deck.
        if (initGameInProgress() && mReferee.isAvailableViewDeck()) {
            runLockGameScreen();
            synchronized (stackFaze) {
                pushFazeToStack(DRAW_DECK_FID);
                if (mGameConfig.isAutoMove()) {
                    pushFazeToStack(AUTO_MOVE_FID);
                }
                pushFazeUnlockGameScreen();
                notifyGameThread();
            }
        }
    }

    @Override
    public void onUndoRedo(boolean redo) {
        runLockGameScreen();
        synchronized (stackFaze) {
            // 108 is the Redo faze and 107 the Undo faze.
            pushFazeToStack(redo ? 108 : 107);
            pushFazeUnlockGameScreen();
            notifyGameThread();
        }
    }

    @Override
    public List<Card> getCardsAvailableForMove(Card srcCard, Card targetCard) {
        PyramidSmart targetSmart;

        if (targetCard.getWhose() == 0) {
            targetSmart = mHomeSmart;
            targetCard.setWhose(targetSmart.getId());
        } else {
            targetSmart = (PyramidSmart) mSmartsMap.get(Integer.valueOf(targetCard.getWhose()));
        }

        return targetSmart.getCardsAvailableForImp(srcCard, targetCard);
    }

    @Override
    public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean banAnimation) {
        if (initGameInProgress()) {
            runLockGameScreen();

            boolean autoMove = mGameConfig.isAutoMove();

            MoveLog moveCont = new MoveLog();
            moveCont.setCurrentStatus(new Status(mReferee.getStatus()));
            MoveLog movePack = new MoveLog();
            for (Card card : cards) {
                Move move;
                Smart srcSmart;
                ArrayList<Card> temp = new ArrayList<Card>(1);
                temp.add(card);
                targetSmartId = mHomeSmart.getId();
                move = new Move(card.getWhose(), targetSmartId, temp);
                srcSmart = mSmartsMap.get(Integer.valueOf(card.getWhose()));
                mReferee.move(srcSmart, mHomeSmart);
                movePack.add(move);
            }

            moveCont.zOrdering = 3;
            moveCont.add(movePack);
            moveCont.setFutureStatus(new Status(mReferee.getStatus()));

            // The move is logged before the faze runs, so FMove already sees the updated undo and
            // redo availability.
            mMoveLog.add(moveCont);

            synchronized (stackFaze) {
                pushFazeToStack(109, moveCont);
                if (autoMove) {
                    pushFazeToStack(AUTO_MOVE_FID);
                }
                pushFazeUnlockGameScreen();
                notifyGameThread();
            }
        }
    }

    @Override
    public Map<Integer, Smart> getSmartsMap() {
        return mSmartsMap;
    }

    public List<PyramidSmart> getRowSmarts() {
        return mRowSmarts;
    }

    public PyramidSmart getDeckFaceSmart() {
        return mDeckFaceSmart;
    }

    @Override
    public Collection<Card> getTargetCards(Card srcCard) {
        int len;
        PyramidSmart smartUp, smartDown;

        targetCards.clear();

        len = mRowSmarts.size();
        for (int i = 0; i < len; i++) {
            smartUp = mRowSmarts.get(i);
            smartDown = (i + 1 < len) ? mRowSmarts.get(i + 1) : null;

            if (smartDown == null) {
                for (Card cardUp : smartUp.getCards()) {
                    if (!cardUp.isAttr(512)) targetCards.add(cardUp);
                }
            } else {
                // A card is free once both cards covering it in the next row are gone
                for (int cardIndex = 0; cardIndex < smartUp.getCardsSize(); cardIndex++) {
                    Card cardUp = smartUp.getCardAt(cardIndex);

                    if (!cardUp.isAttr(512)) {
                        Card cardDown1 = smartDown.getCardAt(cardIndex);
                        Card cardDown2 = smartDown.getCardAt(cardIndex + 1);

                        if (cardDown1.isAttr(512) && cardDown2.isAttr(512)) {
                            targetCards.add(cardUp);
                        }
                    }
                }
            }
        }

        targetCards.add(mHomeSmart.getLastCard());
        targetCards.add(mDeckFaceSmart.getLastCard());

        return targetCards;
    }

    @Override
    public MoveLog getMoveLog() {
        return mMoveLog;
    }

    @Override
    public GameConfig getGameConfig() {
        return mGameConfig;
    }

    @Override
    protected void onFinallyGameThread() {
        if (App.i().DEBUG)
            Log.v(TAG, "onFinallyGameThread");

        if (mReferee != null) {
            mReferee.cancelTimer();
        }

        mGameConfig.saveGame(this);

        super.onFinallyGameThread();
    }

    /**
     * The first player action starts the game by unpausing and starting the timer. It returns
     * false only when no referee exists yet.
     */
    private boolean initGameInProgress() {
        if (!isGameInProgress()) {
            if (mReferee == null) return false;
            mReferee.setPauseTimer(false);
            mReferee.startTimer();
            setGameInProgress(true);
        }
        return true;
    }

    private final class Undo extends FazeUndoRedo {
        @Override
        public int getId() {
            return 107;
        }

        @Override
        public GameManager getGameManager() {
            return PyramidGameManager.this;
        }

        @Override
        public void run() {
            // Restores the referee to the status from before the logged step, then builds the
            // reverse relocation. A step whose id is 1 is treated as a MoveLog and reversed
            // through getBackMoveCont.
            Move move = mMoveLog.getPrevMove();
            if (move != null) {
                mReferee.copyFrom(move.getCurrentStatus());
                Move backMove;
                if (move.getId() == 1) {
                    backMove = getBackMoveCont((MoveLog) move);
                } else {
                    backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
                }
                // The forward layering is kept so that the reverse animation stacks cards the same
                // way.
                backMove.zOrdering = move.zOrdering;
                FMove fMove = new FMove(backMove);
                fMove.run();
            }
        }
    }

    private final class Redo extends FazeUndoRedo {
        @Override
        public int getId() {
            return 108;
        }

        @Override
        public GameManager getGameManager() {
            return PyramidGameManager.this;
        }

        @Override
        public void run() {
            // Restores the status recorded after the step and replays the stored move unchanged.
            Move move = mMoveLog.getNextMove();
            if (move != null) {
                mReferee.copyFrom(move.getFutureStatus());
                FMove fMove = new FMove(move);
                fMove.run();
            }
        }
    }

    private final class FDrawDeck extends Faze {
        @Override
        public int getId() {
            return DRAW_DECK_FID;
        }

        @Override
        public void run() {
            // Two cases follow. When the deck returns no cards and the face pile is not empty, all
            // face cards are recycled back into the deck. When the deck does return cards, they
            // are moved onto the face pile.
            if (mReferee.isAvailableViewDeck()) {
                FMove fMove;
                List<Card> deckResponseCard = mDeckSmart.getResponseToClick(null);

                List<Card> deckFaceCards = (List<Card>) mDeckFaceSmart.getCards();
                if (deckResponseCard == null && !deckFaceCards.isEmpty()) {
                    MoveLog movePack = new MoveLog();
                    // Iterates from the top of the face pile down, so face cards [a, b, c] become
                    // moves c, b, a, each as its own single-card Move in one MoveLog.
                    for (int i = deckFaceCards.size() - 1; i > -1; i--) {
                        ArrayList<Card> cards = new ArrayList<Card>();
                        cards.add(deckFaceCards.get(i));
                        Move move = new Move(mDeckFaceSmart.getId(), mDeckSmart.getId(), cards);
                        movePack.add(move);
                    }

                    MoveLog moveCont = new MoveLog();
                    moveCont.add(movePack);
                    moveCont.setCurrentStatus(new Status(mReferee.getStatus()));

                    // The referee records the whole recycle as one step, between the two status
                    // snapshots.
                    mReferee.move(mDeckFaceSmart, mDeckSmart);

                    moveCont.setFutureStatus(new Status(mReferee.getStatus()));
                    moveCont.setReversCards(true);

                    mMoveLog.add(moveCont);

                    moveCont.zOrdering = 2;

                    fMove = new FMove(moveCont);
                    fMove.run();
                } else if (deckResponseCard != null) {
                    Move move = new Move(mDeckSmart.getId(), mDeckFaceSmart.getId(), deckResponseCard);
                    // True when this draw empties the deck, for example 1 card left and a response
                    // of 1 gives 0 <= 0. The referee then also gets viewDeck, and the listener
                    // updates the deal-cross state.
                    if (mDeckSmart.getCardsSize() - deckResponseCard.size() <= 0) {
                        move.setCurrentStatus(new Status(mReferee.getStatus()));
                        mReferee.viewDeck();
                        mReferee.drawDeck();
                        move.setFutureStatus(new Status(mReferee.getStatus()));
                        mGameListener.setEnableDealCross(mDeckSmart, !mReferee.isAvailableViewDeck());
                    } else {
                        move.setCurrentStatus(new Status(mReferee.getStatus()));
                        mReferee.drawDeck();
                        move.setFutureStatus(new Status(mReferee.getStatus()));
                    }

                    move.setReversCards(true);
                    move.zOrdering = 2;
                    mMoveLog.add(move);

                    fMove = new FMove(move);
                    fMove.run();
                }
            }
        }
    }

    private final class FPrepare extends Faze {
        @Override
        public int getId() {
            return 104;
        }

        @Override
        public void run() {
            setPackOfCards(new PackOfCards(52, Referee.weightCards, mGameConfig.getDesignDeck(), 0));
            mMoveLog = new MoveLog();

            initSmarts();

            mAnimateAction.setBanAnimate(false);

            if (mReferee != null) {
                mReferee.cancelTimer();
            }
            mAnimateAction.setBanAnimate(false);

            // Must run before mReferee is replaced, because it reads the old game's score and
            // in-progress flag.
            calculateStatistic();

            mGameConfig.saveStatistic(mStatisticList);

            switch (mGameConfig.getScoring()) {
            case 0:
                mCurrentStatsId = PyramidGameManager.STAT_NOSCORE;
                mStatisticList.setCurrentStatsId(mCurrentStatsId);
                // Both scoring modes cap the undo log at 32767 entries. Any scoring value other
                // than 0 or 1 keeps the existing referee.
                mMoveLog.setMaxLogSize(32767);
                mReferee = new Referee();
                break;
            case 1:
                mCurrentStatsId = mGameConfig.isCountTime() ? PyramidGameManager.STAT_SCORE_ON_TIME : PyramidGameManager.STAT_SCORE;
                mStatisticList.setCurrentStatsId(mCurrentStatsId);
                mMoveLog.setMaxLogSize(32767);
                mReferee = new RefereeStandart();
                break;
            default:
            }

            mReferee.init(PyramidGameManager.this, mGameConfig);
            mReferee.release();
            // The new deal starts not in progress, so the timer only begins on the first action
            // through initGameInProgress.
            setGameInProgress(false);

            mGameListener.initTimeScore(mGameConfig.isCountTime(), mGameConfig.getScoring() != 0, mGameConfig.getScoring());
            mGameListener.setTime(mReferee.getStatus().time);
            mGameListener.setScore(mReferee.getStatus().score);
            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());

            mGameListener.setEnableDealCross(mDeckSmart, !mReferee.isAvailableViewDeck());

            mHasMovesRequest = false;

            onPrepareGame();
        }

        /**
         * Counts an abandoned game as a played loss and adds its score as total and as a record.
         * The loss streak restarts at 1 after a win, otherwise grows by one, and lastResult is
         * then set to false.
         */
        private void calculateStatistic() {
            if (!isGameInProgress() || mStatisticList == null || mReferee == null) return;

            Statistic statistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());

            statistic.setTotalGame(statistic.getTotalGame() + 1);
            statistic.setTotalScore(mReferee.getStatus().score);
            statistic.addRecord(mReferee.getStatus().score);

            if (statistic.getTotalGame() == 1) {
                statistic.setLoss(statistic.getLoss() + 1);
            } else {
                statistic.setLoss(statistic.isLastResult() ? 1 : statistic.getLoss() + 1);
                statistic.setLastResult(false);
            }
        }
    }

    private final class FRefreshCardCont extends Faze {
        @Override
        public int getId() {
            return 106;
        }

        @Override
        public void run() {
            mGameListener.initTimeScore(mGameConfig.isCountTime(), mGameConfig.getScoring() != 0, mGameConfig.getScoring());
            mGameListener.setTime(mReferee.getStatus().time);
            mGameListener.setScore(mReferee.getStatus().score);
            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());

            // A fresh AnimateAction is used here so the shared mAnimateAction keeps its current
            // state.
            AnimateAction animateAction = new AnimateAction(PyramidGameManager.this);

            mGameListener.fillCardCont(mSmartsMap.values(), animateAction);
            animateAction.pause();

            mGameListener.setEnableDealCross(mDeckSmart, !mReferee.isAvailableViewDeck());

            // The timer restarts only for a game already in progress, with the same focus and menu
            // pause rule as above.
            if (isGameInProgress()) {
                mReferee.setPauseTimer(!mHasWindowFocus || mHasMenuOpen);
                mReferee.startTimer();
            }
        }
    }

    private final class FMove extends FazeMove {
        public FMove(Move move) {
            super(move);
        }

        @Override
        public GameManager getGameManager() {
            return PyramidGameManager.this;
        }

        @Override
        public void run() {
            boolean gameOver;
            mGameListener.setScore(mReferee.getStatus().score);
            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());

            int animationTime = mGameConfig.getAnimationMove();

            if (faster) {
                animationTime /= 2;
            }

            ArrayList<RelocateData> relocateDatas = createRelocateDatas();
            for (RelocateData r : relocateDatas) {
                r.startOffset = 0;
                relocateCardViews(r, animationTime, false);
            }

            // Deck, face and home together hold all 52 cards only when every pyramid row is empty.
            gameOver = mDeckSmart.getCardsSize() + mDeckFaceSmart.getCardsSize() + mHomeSmart.getCardsSize() == 52;
            if (gameOver) {
                initGameOver();
            } else {
                if (!mHasMovesRequest && !hasMoves()) {
                    mHasMovesRequest = true;
                    mGameListener.requestHasMoves();
                }
            }
        }

        private void initGameOver() {
            // Clears queued fazes, such as a pending auto move, so nothing runs after the finish.
            // bestRecord is the score of record 0, or -1 when there are no records.
            stackFaze.clear();

            Statistic currentStatistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());

            calculateStatistic(currentStatistic);

            mGameConfig.saveStatistic(mStatisticList);

            setGameInProgress(false);

            onFinishGame();

            int bestRecord = -1;

            if (currentStatistic.getRecordSize() > 0) {
                bestRecord = currentStatistic.getRecordAt(0).getScore();
            }
            checkForAccomplishments(currentStatistic.getId(), bestRecord);

            mGameListener.gameOver(currentStatistic);
        }

        private void calculateStatistic(Statistic statistic) {
            // Scores a win. Only the timed statistic gets a bonus of 700000 / time when time
            // exceeds 29, for example time 100 gives 7000 and time 30 gives 23333. The final score
            // is the referee score plus the bonus. The win streak grows after a win and restarts
            // at 1 after a loss.
            mReferee.cancelTimer();

            int score;
            int bonus = 0;

            int time = mReferee.getStatus().time;

            if (statistic.getId() == PyramidGameManager.STAT_SCORE_ON_TIME && time > 29) {
                int delta = 700000 / time;
                bonus = delta < 0 ? 0 : delta;

                statistic.setBonus(bonus);
            }

            statistic.setCurrentScore(mReferee.getStatus().score);

            score = mReferee.getStatus().score + bonus;

            statistic.setTotalGame(statistic.getTotalGame() + 1);
            statistic.setWinning(statistic.getWinning() + 1);

            if (statistic.getTotalGame() == 1) {
                statistic.setProfit(statistic.getProfit() + 1);
            } else {
                statistic.setProfit(statistic.isLastResult() ? statistic.getProfit() + 1 : 1);
            }
            statistic.setLastResult(true);

            statistic.setTotalScore(score);
            statistic.addRecord(score);
            statistic.setCurrentTime(time);
        }

        private boolean hasMoves() {
            // Fills mUtilCards with the free pyramid cards using the same rule as getTargetCards.
            // It then checks free cards, deck cards and face cards with is13, so deck cards are
            // paired only with free pyramid cards.
            int len = mRowSmarts.size();

            PyramidSmart smartUp, smartDown;

            mUtilCards.clear();

            for (int i = 0; i < len; i++) {
                smartUp = mRowSmarts.get(i);
                smartDown = (i + 1 < len) ? mRowSmarts.get(i + 1) : null;

                if (smartDown == null) {
                    for (Card cardUp : smartUp.getCards()) {
                        if (!cardUp.isAttr(512)) mUtilCards.add(cardUp);
                    }
                } else {
                    for (int cardIndex = 0; cardIndex < smartUp.getCardsSize(); cardIndex++) {
                        Card cardUp = smartUp.getCardAt(cardIndex);

                        if (!cardUp.isAttr(512)) {
                            Card cardDown1 = smartDown.getCardAt(cardIndex);
                            Card cardDown2 = smartDown.getCardAt(cardIndex + 1);

                            if (cardDown1.isAttr(512) && cardDown2.isAttr(512)) {
                                mUtilCards.add(cardUp);
                            }
                        }
                    }
                }
            }

            for (Card card : mUtilCards) {
                if (is13(card)) return true;
            }

            for (Card card : mDeckSmart.getCards()) {
                if (is13(card)) return true;
            }

            // After the last allowed pass only the top face card can still be played
            if (mDeckFaceSmart.getCardsSize() > 0) {
                if (mReferee.getStatus().returnDeckCount < 2) {
                    for (Card card : mDeckFaceSmart.getCards()) {
                        if (is13(card)) return true;
                    }
                } else if (is13(mDeckFaceSmart.getLastCard())) return true;
            }

            return false;
        }

        // A king alone, or a pair with a free card summing to 13
        private boolean is13(Card srcCard) {
            // For example, weight 6 returns true when a free card of weight 7 exists. A free card
            // can match against itself only when its weight doubled is 13, which no integer weight
            // gives.
            int srcWeight = srcCard.getWeight();

            if (srcWeight == 13) return true;

            for (Card targetCard : mUtilCards) {
                if (targetCard.getWeight() + srcWeight == 13) return true;
            }

            return false;
        }
    }

    private final class FDealing extends Faze {
        /**
         * Passed straight to shuffle, and it is true only for typeStart 2.
         */
        boolean restart;

        private FDealing(boolean restart) {
            this.restart = restart;
        }

        @Override
        public int getId() {
            return 105;
        }

        @Override
        public void run() {
            Cards cards = getPackOfCards();

            cards.release();

            for (Smart smart : mSmartsMap.values()) {
                smart.removeAllCards();
            }

            List<Card> listCards = cards.toList();

            shuffle(restart, listCards);

            mDeckSmart.removeAllCards();
            mDeckSmart.addCards(listCards);

            mAnimateAction.setAnimate(0);
            mAnimateAction.setEndAnimate(false);

            mGameListener.fillCardCont(mSmartsMap.values(), mAnimateAction);
            mAnimateAction.pause();

            dealing();
        }

        private void dealing() {
            int duration = 0;

            ArrayList<Card> vectorCards = new ArrayList<Card>(mDeckSmart.getCards());
            ArrayList<Smart> smarts = new ArrayList<Smart>(mRowSmarts);

            RelocateData r = new RelocateData();
            SparseIntArray smartCardCount = new SparseIntArray();

            int ixSmart = 0;
            // cardsColumn counts from 27 down to 0, which makes 28 cards, and ixCard takes from
            // the end of the list. The first pass gives rows 0 to 6 one card each. After that, row
            // 0 is full and skipped, the second pass gives rows 1 to 6 a card, and so on.
            int cardsColumn = 27;
            int ixCard = vectorCards.size() - 1;

            // Row n receives n + 1 cards, dealt round-robin from the top of the deck
            while (!vectorCards.isEmpty() && cardsColumn > -1) {
                Smart smart = smarts.get(ixSmart);
                int cardCount = smartCardCount.get(smart.getId(), 0);

                // A row that already holds its quota of index + 1 cards is skipped, but the
                // round-robin still advances to the next row.
                if (cardCount != ixSmart + 1) {
                    Card card = vectorCards.get(ixCard);
                    cardCount++;
                    smartCardCount.put(smart.getId(), cardCount);
                    card.setWhere(Card.HANDCARD);
                    card.setAttr(Card.FLAG_FACE, true);
                    vectorCards.remove(ixCard);
                    ixCard--;
                    cardsColumn--;
                    RelocateItem ri = new RelocateItem();
                    ri.cards = new ArrayList<Card>(1);
                    ri.cards.add(card);
                    ri.srcSmartId = mDeckSmart.getId();
                    ri.targetSmartId = smart.getId();
                    r.relocateItems.add(ri);
                }
                ixSmart++;
                if (ixSmart >= smarts.size()) ixSmart = 0;
            }

            // All 28 relocations go out as one batch with duration 0.
            relocateCardViews(r, duration, true);
        }
    }

    private final class FAutoMove extends Faze {
        @Override
        public int getId() {
            return AUTO_MOVE_FID;
        }

        @Override
        public void run() {
            // Asks the face pile for automatic-move cards and does nothing when there are none.
            // When there are some, initGameInProgress starts the game.
            List<Card> cards = mDeckFaceSmart.createAutoMoveCards(1);

            if (cards == null || cards.size() == 0) return;

            if (!initGameInProgress()) return;

            Move move;
            ArrayList<Card> temp = new ArrayList<Card>(1);
            temp.add(new Card());
            // Each card gets its own Move to home with its own status snapshots and log entry, so
            // each step undoes separately and is animated at the faster speed.
            for (int i = 0; i < cards.size(); i++) {
                Card card = cards.get(i);
                temp.set(0, card);
                Smart srcSmart = mSmartsMap.get(card.getWhose());
                ArrayList<Card> moveCards = new ArrayList<Card>(1);
                moveCards.add(card);
                move = new Move(card.getWhose(), mHomeSmart.getId(), moveCards);
                move.setCurrentStatus(new Status(mReferee.getStatus()));
                mReferee.move(srcSmart, mHomeSmart);
                move.setFutureStatus(new Status(mReferee.getStatus()));
                FMove fMove = new FMove(move);
                fMove.faster = true;
                mMoveLog.add(move);
                fMove.run();
            }
        }
    }
}
