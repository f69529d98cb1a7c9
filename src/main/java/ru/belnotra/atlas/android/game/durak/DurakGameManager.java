/*
 * Runs one card game of attack and defense on top of MultiPlayerGameManager. Every participant is
 * a smart in one map with consecutive ids: the players, an attack pile, a defense pile, the deck
 * and the trash. Play advances through phase objects pushed onto stackFaze and run by the game
 * thread. startGame pushes the prepare and dealing phases. FDealing ends by pushing FRedealing,
 * which pushes sorting and FLead. FLead re-pushes itself after each decision until
 * checkFinishRound pushes FDeal, which clears the table, refills hands, tests for game over and
 * pushes FLead again. Human input arrives through move(), playerResponse() and
 * startNextFazeScreenMenu(). These push the phases held in mNextFazeMove and mNextOnUiAction. All
 * phases share the referee's DurakStatus and the smarts map.
 */
package ru.belnotra.atlas.android.game.durak;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.activities.durak.DurakActivityController;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.atlas.client.customization.DurakCustom;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Faze;
import ru.belnotra.cardsdk.game.FazeMove;
import ru.belnotra.cardsdk.game.Form;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.MultiPlayerGameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;

public final class DurakGameManager extends MultiPlayerGameManager {

    private static final String TAG = "DurakGameManager";

    /**
     * Serialization version. Non-transient fields travel with a saved game, and init rebuilds
     * every transient field after a load.
     */
    private static final long serialVersionUID = 16L;

    /**
     * Owns the live DurakStatus (whose turn, defender, round numbers, trump). FPrepare and
     * prepareMPClient replace it, and moves keep copies of its status for undo.
     */
    private Referee mReferee;

    /**
     * The screen controller, cast in init. Every UI update from the phases goes through it.
     */
    private transient DurakGameListener mGameListener;

    /**
     * Becomes true on the first human card move of a round. Until then moveCard and playerResponse
     * log nothing, so undo history begins at a human move. Round finish, a new deal and FPrepare
     * reset it.
     */
    private boolean mHumanMoved;

    /**
     * Undo history of DurakMove records. It is emptied at each round finish and each new deal, so
     * undo never crosses a round boundary.
     */
    private MoveLog mMoveLog;

    private transient DurakConfig mGameConfig;

    private transient DurakCustom mGameCustom;

    /**
     * Rebound by initSmarts to the id right after the two table piles.
     */
    private transient DeckSmart mDeckSmart;

    /**
     * Built as a TrashSmart in createSmarts but held through the DeckSmart type; it takes the
     * table cards when the defender does not pick them up.
     */
    private transient DeckSmart mTrashSmart;

    /**
     * Used by the dealing phase to wait on the card-container fill animation. startGame bans
     * animation, and FPrepare lifts the ban.
     */
    private transient GameManager.AnimateAction mAnimateAction;

    /**
     * Phase pushed after a human card move. While it is non-null, hasOnUiMove reports that the UI
     * may accept a drag. move() nulls it, so a second drag is refused until FLead opens it again.
     */
    private GameManager.FazeItem mNextFazeMove;

    /**
     * Phase pushed when the user presses the screen menu button. hasOnUiAction is true only while
     * it is set, and startNextFazeScreenMenu consumes it.
     */
    private GameManager.FazeItem mNextOnUiAction;

    /**
     * Game statistics per player id, updated and saved by FDeal when a game ends.
     */
    private transient DurakRateManager mRm;

    /**
     * Player ids in column order (1..N), rebuilt by initSmarts and passed to the player bar and
     * direction views.
     */
    private transient ArrayList<Integer> mPlayerSmartsId;

    /**
     * Id layout for N players: 1..N players, N+1 attack pile, N+2 defense pile, N+3 deck, N+4
     * trash. With four players that gives players 1-4, attack 5, defense 6, deck 7, trash 8.
     */
    private HashMap<Integer, Smart> mSmartsMap;

    /**
     * Button code last passed to refreshScreenMenuButton. Moves store it so undo can restore the
     * button, and FRefreshCardCont re-shows it.
     */
    private int mScreenMenuButtonCode;

    /**
     * Ids of phases registered once in init. Phases 104, 105 and 109 carry data and are built per
     * push in getFazeFromList.
     */
    public static final int LEAD_FID = 1;

    public static final int SORTED_CARDS_FID = 2;

    public static final int REDEALING_FID = 3;

    public static final int DEAL_FID = 4;

    @Override
    public void init(final GameScreenController gsc, boolean load) {
        if (App.i().DEBUG) Log.v(TAG, "init");
        super.init(gsc, load);

        mGameConfig = (DurakConfig)gsc.getGameConfig();
        mGameCustom = (DurakCustom)gsc.getGameCustom();
        mGameListener = (DurakGameListener)gsc;

        putFazeToList(new FRefreshCardCont());
        putFazeToList(new FRedealing());
        putFazeToList(new FLead());
        putFazeToList(new FDeal());
        putFazeToList(new FSortedCards());

        putFazeToList(new Undo());
        putFazeToList(new Redo());

        mAnimateAction = new GameManager.AnimateAction(this);

        manualControlSmartId = 1;

        mRm = new DurakRateManager((DurakActivityController)gsc);

        if(isGameInProgress() && load) {
            try {
                // A loaded game has no card views yet, so the next FRefreshCardCont must fill
                // every container.
                needFillCardCont = true;

                mReferee.init(this, mGameConfig);
                getPackOfCards().init(mGameConfig);
                mMoveLog.init();

                initSmarts();

                Log.d(TAG, "init ok");
            } catch (Throwable t) {
                // Clearing both flags sends control into the fresh-game branch below instead of
                // resuming a half-restored game.
                setGameInProgress(false);
                load = false;
                Log.e(TAG, "init error ", t);
            }
        }

        if(!isGameInProgress() || !load) {
            setPackOfCards(new PackOfCards(36, Referee.weightCards, mGameConfig.getDesignDeck(), 0));
            createSmarts();
            initSmarts();
        }

        // Statistics are set up on both paths, after the smarts exist.
        mRm.init(1, mGameCustom.getMaxPlayers());
        mRm.load();
    }

    @Override
    public void prepareMPClient(final String serverId, final int smartId, final int playerSize) {
        if (App.i().DEBUG) Log.d(TAG, "prepareMPClient sessionId=" + serverId + " smartId=" + smartId + " playersSize=" + playerSize );

        runLockGameScreen();

        mpClient = true;
        setGameInProgress(false);

        manualControlSmartId = smartId;
        // Must be set before createSmarts, because getPlayersSize reads mpPlayerSize on a client
        // to size the map.
        mpPlayerSize = playerSize;

        final PackOfCards packOfCards = new PackOfCards(36, Referee.weightCards, mGameConfig.getDesignDeck(), 0);
        packOfCards.release();
        setPackOfCards(packOfCards);

        mReferee = new Referee(this, mGameConfig);

        createSmarts();
        initSmarts();

        // Lay out the players clockwise starting from the local one
        int sid = manualControlSmartId;
        // This overrides the columns set by initSmarts: the local player gets column 0, and each
        // id returned by Util.getNextPlayerId gets the next column.
        for (int count = 0; count < playerSize; ++count) {
            final Smart smart = mSmartsMap.get(sid);
            smart.setColumn(count);
            sid = Util.getNextPlayerId(sid, playerSize);
        }

        mGameListener.initViews(true);
        startGameThread();

    }

    @Override
    public int getPlayersSize() {
        if (mpClient) {
            return mpPlayerSize;
        } else {
            return mGameConfig.getPlayersSize();
        }
    }

    public int getAttackHomeSmartId() {
        return mAttackHomeSmartId;
    }

    public int getDefenseHomeSmartId() {
        return mDefenseHomeSmartId;
    }

    private transient int		mAttackHomeSmartId;
    private transient int		mDefenseHomeSmartId;



    @SuppressLint("UseSparseArrays")
    private void createSmarts() {
        mSmartsMap = new HashMap<Integer, Smart>();

        int id = 1;
        final int playersSize = getPlayersSize();
        for(int count = 0; count < playersSize; ++count) {
            final PlayerSmart smart;
            if (id == manualControlSmartId) {
                smart = new SouthSmart();
            } else {
                smart = new PlayerSmart();
            }
            mSmartsMap.put(id, smart);
            id++;
        }

        final AttackHomeSmart attackSmart = new AttackHomeSmart();
        mSmartsMap.put(id, attackSmart);
        id++;

        final DefenseHomeSmart struggleSmart = new DefenseHomeSmart();
        mSmartsMap.put(id, struggleSmart);

        id++;
        mDeckSmart = new DeckSmart();
        mSmartsMap.put(id, mDeckSmart);

        id++;
        mTrashSmart = new TrashSmart();
        mSmartsMap.put(id, mTrashSmart);
    }

    private void initSmarts() {
        // On failure the smarts are recreated and the initialization is tried once more
        int count = 2;
        do {
            try {
                int id = 1;

                final int playersSize = getPlayersSize();
                // A new list per attempt, so a failed first pass leaves no stale ids behind.
                mPlayerSmartsId = new ArrayList<Integer>();
                for (int i = 0; i < playersSize; i++) {
                    final PlayerSmart smart = (PlayerSmart) mSmartsMap.get(id);
                    // Only the local id is manually controlled, and remote control is always
                    // cleared here; a client's layout comes later from prepareMPClient.
                    smart.setManualControl(manualControlSmartId == id);
                    smart.setRemoteControl(false);
                    smart.init(id, this);
                    smart.initOrigCard();
                    smart.setColumn(i);
                    smart.setName(Smart.SMART_NAME_PLAYER);
                    mPlayerSmartsId.add(id);
                    id++;
                }

                // Pass 0 sets the attack pile (id N+1) and pass 1 the defense pile (id N+2), with
                // columns 0 and 1.
                for (int i = 0; i < 2; i++) {
                    if (i == 0) {
                        mAttackHomeSmartId = id;
                    } else if (i == 1) {
                        mDefenseHomeSmartId = id;
                    }
                    final AttackHomeSmart smart = (AttackHomeSmart) mSmartsMap.get(id);
                    smart.init(id, this);
                    smart.initOrigCard();
                    smart.setColumn(i);
                    smart.setName(Smart.SMART_NAME_HOME);
                    id++;
                }

                mDeckSmart = (DeckSmart) mSmartsMap.get(id);
                mDeckSmart.init(id, this);
                mDeckSmart.initOrigCard();
                mDeckSmart.setColumn(0);
                mDeckSmart.setName(Smart.SMART_NAME_DECK);
                id++;

                // The trash takes the id after the deck; id is not advanced past it because
                // nothing follows.
                mTrashSmart = (DeckSmart) mSmartsMap.get(id);
                mTrashSmart.init(id, this);
                mTrashSmart.initOrigCard();
                mTrashSmart.setColumn(0);
                mTrashSmart.setName(Smart.SMART_NAME_TRASH);

                final AttackHomeSmart attackHomeSmart = (AttackHomeSmart) mSmartsMap.get(mAttackHomeSmartId);
                final AttackHomeSmart struggleHomeSmart = (AttackHomeSmart) mSmartsMap.get(mDefenseHomeSmartId);
                // Every smart, pile or player, is handed the two table piles so its card rules can
                // read what lies on the table.
                for (Smart smart : mSmartsMap.values()) {
                    ((DurakSmart) smart).bindHomeSmarts(attackHomeSmart, struggleHomeSmart);
                }
                // Success ends the do-while; the catch counts down instead.
                count = 0;
            } catch (Throwable t) {
                count--;
                createSmarts();
                Log.e(TAG, "initSmarts error ", t);
            }
        } while (count > 0);
    }

    @Override
    public DurakGameListener getGameListener() {
        return mGameListener;
    }


    @Override
    public RateManager getRateManager() {
        return mRm;
    }

    @Override
    public GameConfig getGameConfig() {
        return mGameConfig;
    }

    public Referee getReferee() {
        return mReferee;
    }

    public DurakSmart getTrashSmart() {
        return mTrashSmart;
    }

    public DurakSmart getDeckSmart() {
        return mDeckSmart;
    }

    @Override
    public int getRunningVisibleFazeId() {
        return isMpClient() ? mpFaze : super.getRunningVisibleFazeId();
    }

    @Override
    public Faze getFazeFromList(int fazeId, Serializable data) {
        Faze faze;
        switch (fazeId) {
            case 104:
                faze = new FPrepare((Integer) data);
                break;
            case 105:
                faze = new FDealing((Boolean) data);
                break;
            case 109:
                faze = new FMove((Move) data);
                break;
            default:
                faze = super.getFazeFromList(fazeId, data);
                break;
        }
        return faze;
    }

    @Override
    public void startGame(final int typeStart) {
        if (App.i().DEBUG) Log.v(TAG, "startGame");

        runLockGameScreen();

        mAnimateAction.setBanAnimate(true);

        stackFaze.clear();

        synchronized (stackFaze) {
            pushFazeToStack(104, typeStart);
            // Only start type 2 passes restart=true to FDealing, which forwards it to shuffle.
            pushFazeToStack(105, (typeStart == 2 ? true : false));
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
        if (App.i().DEBUG) Log.v(TAG, "onResume");

        super.startGameThread();

        if (App.i().DEBUG) Log.v(TAG, "pause=" + isPause());

        if (isPause()) {
            synchronized (stackFaze) {
                notifyGameThread();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (App.i().DEBUG) Log.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Views are gone after destroy, so the next refresh phase must refill all containers.
        super.onDestroy();
        needFillCardCont = true;
    }

    @Override
    public void onUndoRedo(boolean redo) {
        runLockGameScreen();
        synchronized (stackFaze) {
            pushFazeToStack(redo ? 108 : 107);
            notifyGameThread();
        }
    }

    private final class Undo extends Faze {

        @Override
        public int getId() {
            return 107;
        }

        @Override
        public void run() {
            undo();

            mGameListener.relayoutCardContainer(mAttackHomeSmartId);
            mGameListener.relayoutCardContainer(mDefenseHomeSmartId);

            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
        }

        // Rolls moves back until the last move made by a player's tick
        public void undo() {
            // Undo works only during the lead phase. Each step restores a copy of the status
            // stored with the move, so later play cannot change the logged snapshot. Card moves
            // are replayed backwards with reversed cards through FMove. Response-only moves
            // restore the earlier response code and toast. Each step also restores the button code
            // saved with that move.
            if (getRunningVisibleFazeId() == LEAD_FID) {
                DurakMove move;
                do {
                    move = (DurakMove)mMoveLog.getPrevMove();
                    if (move == null) {
                        return;
                    }
                    // A move with a target and cards is a card transfer. Moves built by
                    // playerResponse fall to the else branch.
                    if (move.getTargetSmartId() != 0 && move.getCards(getPackOfCards()) != null) {
                        final PlayerSmart srcSmart = (PlayerSmart)mSmartsMap.get(move.getSrcSmartId());
                        mReferee.setStatus(new DurakStatus((DurakStatus) move.getCurrentStatus()));

                        final Move backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move.getRevesrCards(getPackOfCards()));
                        final FMove fMove = new FMove(backMove);
                        // The third argument is true when the source player is not the defender,
                        // and the last one is the restored transfer flag.
                        mGameListener.showTypeYourMove(srcSmart.getId(), getRunningVisibleFazeId(),
                                srcSmart.getId() == mReferee.getStatus().playerIdDefense ? false : true,
                                mReferee.getStatus().canTranslated);
                        fMove.run();
                    } else {
                        mReferee.setStatus(new DurakStatus((DurakStatus) move.getCurrentStatus()));

                        final PlayerSmart srcSmart = (PlayerSmart)mSmartsMap.get(move.getSrcSmartId());
                        srcSmart.setResponseCode(move.getCurrentResponseCode());

                        showGameToast(srcSmart, mReferee.getStatus());
                    }

                    refreshScreenMenuButton(move.getCurrentScreenMenuButtonCode());
                } while (!move.isTickMoved());
            }
        }
    }

    private final class Redo extends Faze {

        @Override
        public int getId() {
            return 108;
        }

        @Override
        public void run() {
        }

    }

    private final class FMove extends FazeMove {

        public FMove(Move move) {
            super(move);
        }

        @Override
        public GameManager getGameManager() {
            return DurakGameManager.this;
        }

        @Override
        public void run() {
            if (App.i().DEBUG) Log.v(TAG, "FMove Run");

            // Refreshed here because a card move may have just been logged, which makes undo
            // available.
            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());

            int animation = mGameConfig.getAnimationMove();
            if (faster) {
                animation /= 2;
            }

            final ArrayList<RelocateData> relocateDatas = createRelocateDatas();
            for (RelocateData relocateData : relocateDatas) {
                relocateData.startOffset = 0;
                relocateCardViews(relocateData, animation, true);
            }
        }
    }

    @Override
    public List<Card> getCardsAvailableForMove(final Card src, final Card target) {
        List<Card> available = null;

        if(!hasOnUiMove()) {
            return null;
        }

        if(target.getWhose() == 0) {
            // The target is not fixed yet: look for a home smart that accepts the card
            for (Smart smart : mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME) {
                    available = smart.getCardsAvailableForImp(src, null);
                    if (available != null && available.size() > 0) {
                        target.setWhose(smart.getId());
                        return available;
                    }
                }
            }
            return null;
        } else {
            DurakSmart smart = (DurakSmart)mSmartsMap.get(target.getWhose());
            if(smart == null) {
                return null;
            }

            return smart.getCardsAvailableForImp(src, target);
        }
    }


    @Override
    public void move(final int srcSmartId, final int targetSmartId, final List<Card> srcCards, final boolean banAnimation) {
        if (App.i().DEBUG) Log.v(TAG, "move 1");
        final Smart srcSmart = mSmartsMap.get(srcSmartId);
        if (srcSmart.getName() == Smart.SMART_NAME_PLAYER) {

            runLockGameScreen();


            mHumanMoved = true;

            final DurakMove move = new DurakMove(srcSmartId, targetSmartId, srcCards);
            move.setTickMoved(true);
            move.setCurrentStatus(new DurakStatus(mReferee.getStatus()));

            final PlayerSmart smartMove = (PlayerSmart)srcSmart;

            smartMove.setResponseReady(true);
            // Only the first card is kept as the response. Its target id tells doDefense whether
            // it went to the attack pile (a transfer) or the defense pile.
            final Card moveCard = srcCards.get(0);
            moveCard.setTargetWhose(targetSmartId);
            smartMove.setResponceCard(moveCard);
            move.setCurrentResponseCode(smartMove.getResponseCode());


            move.setCurrentScreenMenuButtonCode(mScreenMenuButtonCode);

            if (!isMPGame()) {
                // Logging happens only offline and during the lead phase.
                if (getRunningVisibleFazeId() == LEAD_FID) {
                    mMoveLog.add(move);
                }
            }

            synchronized (stackFaze) {
                pushFazeToStack(109, move);
                if (App.i().DEBUG) Log.v(TAG, "move nextFazeMove=" + mNextFazeMove + " mpClient=" + mpClient);
                if (!mpClient) {
                    // A client gets no follow-up phase; its next lead comes from
                    // setMPClientLockMove.
                    pushFazeToStack(mNextFazeMove);
                }
                mNextFazeMove = null;
                notifyGameThread();
            }
        }
    }

    public void playerResponse(final int smartId, final int code) {
        // Stores the new response and marks the player ready. Offline, once a human has moved this
        // round, it also logs a cards-free move holding old and new codes, so undo can put the old
        // code back.
        final PlayerSmart smartMove = (PlayerSmart)mSmartsMap.get(smartId);

        int oldResponseCode = smartMove.getResponseCode();
        int newResponseCode = code;

        smartMove.setResponseCode(code);
        smartMove.setResponseReady(true);


        if (!isMPGame()) {
            if (getRunningVisibleFazeId() == LEAD_FID && mHumanMoved) {
                final DurakMove move = new DurakMove();
                move.setSrcSmartId(smartId);
                move.setCurrentResponseCode(oldResponseCode);
                move.setFutureResponseCode(newResponseCode);
                move.setCurrentStatus(new DurakStatus(mReferee.getStatus()));
                move.setCurrentScreenMenuButtonCode(mScreenMenuButtonCode);
                mMoveLog.add(move);
            }
        }
    }

    @Override
    public void setMPClientLockMove(boolean lock) {
        // On a client the server's lock closes both UI gates, and unlocking opens both with phase
        // 103.
        if (mpClient) {
            if (lock) {
                mNextFazeMove = null;
            } else {
                mNextFazeMove = new GameManager.FazeItem(103);
            }
            mNextOnUiAction = mNextFazeMove;
        }
    }


    @Override
    public boolean hasOnUiMove() {
        return mNextFazeMove != null;
    }

    @Override
    public boolean hasOnUiAction() {
        return mNextOnUiAction != null;
    }

    /**
     * Handles the screen menu button for the current mover. The mover is marked ready, and code 4
     * becomes 3. FLead then hands play to the defender instead of re-checking whether this
     * attacker may add more. The queued action is then consumed so a second press does nothing.
     */
    public void startNextFazeScreenMenu() {
        if (App.i().DEBUG) Log.v(TAG, "onUiAction 1");

        runLockGameScreen();

        final PlayerSmart smartMove = (PlayerSmart)mSmartsMap.get(mReferee.getStatus().playerIdMove);

        smartMove.setResponseReady(true);

        if (smartMove.getResponseCode() == 4) {
            smartMove.setResponseCode(3);
        }

        synchronized (stackFaze) {
            pushFazeToStack(mNextOnUiAction);
            notifyGameThread();

            mNextOnUiAction = null;
        }

        if (App.i().DEBUG) Log.v(TAG, "onUiAction return");
    }

    public void doSortedCardsOnGameThread() {
        // Queues the sorting phase so the local hand is rebuilt on the game thread.
        pushFazeToStack(SORTED_CARDS_FID);
        notifyGameThread();
    }

    @Override
    public void doRefreshPlayersBar() {
        final DurakStatus status = mReferee.getStatus();
        mGameListener.setPlayerBar(mPlayerSmartsId, status);
    }

    @Override
    public Map<Integer, Smart> getSmartsMap() {
        return mSmartsMap;
    }

    @Override
    public List<Card> getTargetCards(Card srcCard) {
        targetCards.clear();

        final DurakStatus status = mReferee.getStatus();

        if (status.playerIdMove == status.playerIdDefense) {
            targetCards.add(mSmartsMap.get(mDefenseHomeSmartId).getBlankCard());
            if (status.canTranslated) {
                targetCards.add(mSmartsMap.get(mAttackHomeSmartId).getBlankCard());
            }
        } else {
            targetCards.add(mSmartsMap.get(mAttackHomeSmartId).getBlankCard());
        }
        return targetCards;
    }

    @Override
    public MoveLog getMoveLog() {
        return mMoveLog;
    }


    @Override
    protected void onFinallyGameThread() {
        if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
        mGameListener.onSaveSystemMessages();
        if(!mpClient) {
            mGameConfig.saveGame(this);
            super.onFinallyGameThread();
        }
    }

    private void refreshScreenMenuButton(int code) {
        // Stores the code for saving and undo. With no player smart for the mover, the bar item is
        // set for id 0 with the last flag true; otherwise it passes the mover's remote-control
        // flag.
        mScreenMenuButtonCode = code;

        final DurakStatus status = mReferee.getStatus();
        final PlayerSmart smartMove = (PlayerSmart)mSmartsMap.get(status.playerIdMove);

        if (smartMove == null) {
            mGameListener.setActionBarItem(0,  mScreenMenuButtonCode, true);
        } else {
            mGameListener.setActionBarItem(smartMove.getId(), mScreenMenuButtonCode, smartMove.isRemoteControl());
        }
    }

    private void showGameDialog(GameDialog dialog) {
        // Kept in gameDialog so FRefreshCardCont can show it again after the views are rebuilt.
        gameDialog = dialog;

        mGameListener.showGameDialog(dialog);
    }

    private void showGameToast(GameDialog toast) {
        if (App.i().DEBUG) Log.d(TAG, "showGameToast toast = " + toast);

        // Kept in gameToast for the same re-show after a rebuild; null hides the toast.
        gameToast = toast;
        mGameListener.showGameToast(toast);
    }

    private void showGameToast(PlayerSmart smartMove, DurakStatus status) {
        // A player not yet ready gets a thinking toast. Once ready: code 1 shows a take toast only
        // for the defender, and code 5 shows a transfer toast. Any other code clears the toast,
        // but only when the player is the defender, so an attacker's toast stays.
        if (!smartMove.isResponseReady()) {
            final DurakGameTost.ToastThink toast = new DurakGameTost.ToastThink();
            toast.smartId = smartMove.getId();
            showGameToast(toast);
        } else {
            if (smartMove.getResponseCode() == 1) {
                if (smartMove.getId() == status.playerIdDefense) {
                    final DurakGameTost.ToastTake toast = new DurakGameTost.ToastTake();
                    toast.smartId = smartMove.getId();
                    showGameToast(toast);
                }
            } else if (smartMove.getResponseCode() == 5) {
                final DurakGameTost.ToastTranslated toast = new DurakGameTost.ToastTranslated();
                toast.smartId = smartMove.getId();
                showGameToast(toast);
            } else {
                if (smartMove.getId() == status.playerIdDefense) {
                    showGameToast(null);
                }
            }
        }
    }

    private void moveCard(final Card card, final int srcSmartId, final int targetSmartId) {
        // Applies an automatic move. The status copy is taken before referee.move, so undo
        // restores the pre-move state. The move is logged only offline, in the lead phase, after a
        // human move this round. FMove runs directly on the calling thread instead of being
        // pushed.
        final DurakMove move = new DurakMove(srcSmartId, targetSmartId, card);
        move.setCurrentStatus(new DurakStatus(mReferee.getStatus()));

        move.setCurrentScreenMenuButtonCode(mScreenMenuButtonCode);

        mReferee.move(srcSmartId, targetSmartId);

        final FMove fMove = new FMove(move);
        if (!isMPGame()) {
            if (getRunningVisibleFazeId() == LEAD_FID && mHumanMoved) {
                mMoveLog.add(move);
            }
        }
        fMove.run();
    }

    /**
     * Picks the attacker after smartMoveId, skipping the defender and any player without cards.
     * Skipped empty players get code 1, so checkFinishRound counts them as done. The counter
     * allows playersSize+1 skips before taking whatever id was reached. The chosen player also
     * becomes the start of drawing.
     */
    private void setNextAttackSmart(int smartMoveId) {
        int count;
        final int playersSize = getPlayersSize();

        final DurakStatus status = mReferee.getStatus();

        status.playerIdMove = (Util.getNextPlayerId(smartMoveId, playersSize));
        PlayerSmart nextAttackSmart = (PlayerSmart)mSmartsMap.get(status.playerIdMove);
        count = playersSize;

        // Skip the defender and the players without cards
        while(status.playerIdMove == status.playerIdDefense || nextAttackSmart.getCardsSize() == 0) {
            if (count < 0) {
                Log.d(TAG, "setNextAttackSmart break");
                status.playerIdMove = nextAttackSmart.getId();
                break;
            }

            if (status.playerIdMove != status.playerIdDefense && nextAttackSmart.getCardsSize() == 0) {
                nextAttackSmart.setResponseCode(1);
            }

            status.playerIdMove = (Util.getNextPlayerId(status.playerIdMove, playersSize));
            nextAttackSmart = (PlayerSmart)mSmartsMap.get(status.playerIdMove);
            count--;
        }

        status.playerIdBeginDrawing = status.playerIdMove;
    }

    private final class FLead extends Faze {

        @Override
        public boolean isInvisible() {
            return false;
        }

        @Override
        public int getId() {
            return LEAD_FID;
        }

        /**
         * Filled at the start of run and read by checkFinishRound and canTranslated, so those two
         * rely on run having set them first.
         */
        PlayerSmart smartMove;
        DurakStatus status;
        Smart defenseHomeSmart;
        Smart attackHomeSmart;
        int maxDefenseHomeCards;

        @Override
        public void run() {

            status = mReferee.getStatus();
            smartMove = (PlayerSmart)mSmartsMap.get(status.playerIdMove);
            defenseHomeSmart = mSmartsMap.get(mDefenseHomeSmartId);
            attackHomeSmart = mSmartsMap.get(mAttackHomeSmartId);


            // Caps how many attacks the defender faces: 5 in round 0 when isFirst5Cards is on,
            // otherwise 6.
            maxDefenseHomeCards = (mGameConfig.isFirst5Cards() && status.numRound == 0) ? 5 : 6;


            // Recomputed on each pass because it depends on the current mover and pile sizes.
            status.canTranslated = canTranslated();

            final PlayerSmart smartDefense = (PlayerSmart)mSmartsMap.get(status.playerIdDefense);

            if (App.i().DEBUG) Log.d(TAG, "smartMove = " + smartMove.getId() + " smartDefense = " + smartDefense.getId() + " attackSmart=" + status.playerIdBeginDrawing);

            // A finished round has already queued the deal phase or its dialog, so nothing else
            // runs.
            if(checkFinishRound()) {
                if (App.i().DEBUG) Log.d(TAG, "Round finished");
            } else {
                if (smartMove.getId() == status.playerIdDefense) {
                    // Code 5 is a transfer. The next player with cards becomes defender and mover.
                    // The old defender becomes both round starter and drawing start, and both
                    // defenders' responses are cleared.
                    if (smartMove.getResponseCode() == 5) {

                        showGameToast(smartMove, status);

                        smartMove.clearResponce();
                        int playerId__struggle = getPlayerIdTargetTranslated(status.playerIdDefense);

                        final PlayerSmart nextDefense = (PlayerSmart)mSmartsMap.get(playerId__struggle);
                        nextDefense.clearResponce();

                        status.playerIdBeginDrawing =  status.playerIdDefense;
                        status.playerIdBeginRound =  status.playerIdDefense;
                        status.playerIdMove =  playerId__struggle;
                        status.playerIdDefense =  playerId__struggle;

                        pushFazeToStack(LEAD_FID);
                        return;
                    } else if (smartMove.getResponseCode() == 1) {
                        showGameToast(smartMove, status);
                        status.playerIdMove = status.playerIdBeginDrawing;
                        pushFazeToStack(LEAD_FID);
                        return;
                    } else {
                        // Equal pile sizes mean every attack card is covered. Control goes back to
                        // the drawing start, and every attacker holding cards has its response
                        // cleared so it is asked again.
                        if (attackHomeSmart.getCardsSize() == defenseHomeSmart.getCardsSize()) {
                            status.playerIdMove = status.playerIdBeginDrawing;

                            for (Smart smart1 : mSmartsMap.values()) {
                                if (smart1.getName() == Smart.SMART_NAME_PLAYER && smart1.getId() != status.playerIdDefense && smart1.getCardsSize() != 0) {
                                    PlayerSmart psmart = (PlayerSmart)smart1;
                                    psmart.clearResponce();
                                }
                            }
                            pushFazeToStack(LEAD_FID);
                            return;
                        }
                    }
                } else {

                    // Code 1: this attacker is done, so the next eligible attacker takes over.
                    if (smartMove.getResponseCode() == 1) {
                        setNextAttackSmart(smartMove.getId());

                        pushFazeToStack(LEAD_FID);
                        return;
                    } else if (smartMove.getResponseCode() == 3) {
                        if (smartMove.getCardsSize() == 0) {
                            playerResponse(smartMove.getId(), 1);
                        } else {
                            smartMove.clearResponce();
                        }
                        status.playerIdMove = status.playerIdDefense;
                        pushFazeToStack(LEAD_FID);

                        return;
                    } else if (smartMove.getResponseCode() == 4) {
                        if(attackHomeSmart.getCardsSize() == defenseHomeSmart.getCardsSize() + smartDefense.getCardsSize()) {
                            playerResponse(smartMove.getId(), 1);
                            status.playerIdMove = status.playerIdDefense;

                            pushFazeToStack(LEAD_FID);

                            return;
                        } else
                            smartMove.setResponseReady(false);
                    }
                }



                mGameListener.showDirectionMove(mPlayerSmartsId, status);
                mGameListener.showTypeYourMove(status.playerIdMove, getId(), status.playerIdMove == status.playerIdDefense ? false : true, status.canTranslated);

                // A human mover opens both UI gates with the lead phase as the follow-up. If not
                // yet ready, the button code is picked and run returns without pushing anything.
                // The game thread then idles until move() or startNextFazeScreenMenu queues the
                // lead phase. A ready human falls through to doDefense or doAttack to apply the
                // response.
                if (!smartMove.isSmartControl()) {
                    if (App.i().DEBUG) Log.v(TAG, "FLead Run 10");

                    mNextFazeMove = new GameManager.FazeItem(LEAD_FID);
                    mNextOnUiAction = mNextFazeMove;

                    if (!smartMove.isResponseReady()) {
                        if (App.i().DEBUG) Log.v(TAG, "FLead Run 10.2");
                        int displayMenuItem;

                        if (smartMove.getId() == smartDefense.getId()) {
                            displayMenuItem = 15;
                            refreshScreenMenuButton(displayMenuItem);
                            if (App.i().DEBUG) Log.v(TAG, "FLead Run 11");
                        } else {
                            // An attacker with no card it may add is answered automatically: 4
                            // becomes 3, anything else becomes 1. The lead phase runs again
                            // without waiting. A multiplayer server skips this.
                            if (!smartMove.isAvailableToAttackCards() && !mpServer) {
                                if(smartMove.getResponseCode() == 4) {
                                    playerResponse(smartMove.getId(), 3);
                                } else {
                                    playerResponse(smartMove.getId(), 1);

                                    if (App.i().DEBUG) Log.v(TAG, "FLead Run 12.2");
                                }
                                pushFazeToStack(LEAD_FID);

                                if (App.i().DEBUG) Log.v(TAG, "FLead Run 12");
                                return;

                            } else if (attackHomeSmart.getCardsSize() > 0) {
                                // Button 14 when the defender has already chosen to take, 13
                                // otherwise. With an empty attack pile the button is left
                                // unchanged.
                                if (smartDefense.getResponseCode() == 1) {
                                    displayMenuItem = 14;
                                    refreshScreenMenuButton(displayMenuItem);
                                } else {
                                    displayMenuItem = 13;
                                    refreshScreenMenuButton(displayMenuItem);
                                }
                            }
                        }
                        mNextFazeMove = new GameManager.FazeItem(LEAD_FID);
                        mNextOnUiAction = mNextFazeMove;
                        showGameToast(smartMove, status);


                        // Records on the last logged move which button code was shown after it.
                        DurakMove move = (DurakMove) mMoveLog.getLastMove();
                        if(move != null) {
                            if(mHumanMoved) {
                                move.setFutureScreenMenuButtonCode(mScreenMenuButtonCode);
                            }
                        }

                        if (App.i().DEBUG) Log.v(TAG, "FLead Run 13");
                        return;
                    } else {
                        // A ready human's choice is consumed now, so the next pass prompts afresh.
                        showGameToast(null);
                        smartMove.setResponseReady(false);
                        if (App.i().DEBUG) Log.v(TAG, "FLead Run 14");
                    }
                } else {

                    // A smart-controlled mover always sets button 16 before deciding.
                    int displayMenuItem = 16;
                    refreshScreenMenuButton(displayMenuItem);

                    DurakMove move = (DurakMove) mMoveLog.getLastMove();
                    if(move != null) {
                        if(mHumanMoved) {
                            move.setFutureScreenMenuButtonCode(mScreenMenuButtonCode);
                        }
                    }

                    if (App.i().DEBUG) Log.v(TAG, "FLead Run 15");
                }

                if(smartMove.getId() == status.playerIdDefense) {
                    doDefense();
                } else {
                    doAttack();
                }
                if (App.i().DEBUG) Log.d(TAG, "FLead Run return");
            }
        }

        /**
         * A computer attacker leads only while there is room: min(maxDefenseHomeCards, defense
         * pile + defender hand) must exceed the attack pile. For example, min(6, 2+1)=3 against 3
         * attacks leaves no room, so it passes with code 1. A human's card was already animated by
         * move(). Here only the response code is set: 4 allows another card (multi-card mode,
         * offline, with room), and 3 ends the turn.
         */
        public void doAttack() {
            if (App.i().DEBUG) Log.d(TAG, "FLead Attack");
            DurakStatus status = mReferee.getStatus();
            PlayerSmart smartMove = (PlayerSmart)mSmartsMap.get(status.playerIdMove);
            Smart defenseHomeSmart = mSmartsMap.get(mDefenseHomeSmartId);
            Smart attackHomeSmart = mSmartsMap.get(mAttackHomeSmartId);
            PlayerSmart smartDefense = (PlayerSmart)mSmartsMap.get(status.playerIdDefense);
            Card card = null;
            if(smartMove.isSmartControl()) {
                if(Math.min(maxDefenseHomeCards, defenseHomeSmart.getCardsSize() + smartDefense.getCardsSize())  > attackHomeSmart.getCardsSize()) {
                    card = smartMove.leadAttack();
                }

                if (card != null) {
                    moveCard(card, smartMove.getId(), mAttackHomeSmartId);
                    // The target is reset so a stale pile id cannot steer the next move of this
                    // card.
                    card.setTargetWhose(0);
                } else {
                    playerResponse(smartMove.getId(), 1);
                }
            } else {
                card = smartMove.getResponceCard();
                smartMove.setResponceCard(null);

                final int code = smartMove.getResponseCode();
                if(card == null) {
                    // No card with code 0 is a plain pass; no card with code 4 means the attacker
                    // stops adding.
                    if(code == 0) {
                        playerResponse(smartMove.getId(), 1);
                        pushFazeToStack(LEAD_FID);
                        return;
                    } else if(code == 4) {
                        playerResponse(smartMove.getId(), 3);
                        pushFazeToStack(LEAD_FID);
                        return;
                    }

                } else {
                    card.setTargetWhose(0);
                }

                if (!mGameConfig.isSingleMove() && !isMPGame()
                        && Math.min(maxDefenseHomeCards, defenseHomeSmart.getCardsSize() + smartDefense.getCardsSize())  > attackHomeSmart.getCardsSize()) {
                    playerResponse(smartMove.getId(), 4);
                } else {
                    playerResponse(smartMove.getId(), 3);
                }
            }
            pushFazeToStack(LEAD_FID);
        }

        /**
         * A computer defender's card goes to the attack pile when its response is 5 and to the
         * defense pile otherwise. A human's card already carries the target set in move(). A card
         * aimed at the attack pile counts as a transfer (code 5). No card means the defender takes
         * (code 1).
         */
        public void doDefense() {
            if (App.i().DEBUG) Log.d(TAG, "FLead Defense");

            DurakStatus status = mReferee.getStatus();
            PlayerSmart smartMove = (PlayerSmart)mSmartsMap.get(status.playerIdMove);
            Card card;
            if (smartMove.isSmartControl()) {
                card = smartMove.leadDefense();
            } else {
                card = smartMove.getResponceCard();
            }
            smartMove.setResponceCard(null);
            if(card != null) {
                if (smartMove.isSmartControl()) {
                    int targetId;
                    if(smartMove.getResponseCode() == 5) {
                        targetId = mAttackHomeSmartId;
                    } else {
                        targetId = mDefenseHomeSmartId;
                    }
                    card.setTargetWhose(targetId);
                    moveCard(card, smartMove.getId(), targetId);
                }

                if (card.getTargetWhose() == mAttackHomeSmartId) {
                    if (App.i().DEBUG) Log.d(TAG, "is Translated");
                    playerResponse(smartMove.getId(), 5);
                    smartMove.setResponceCard(null);
                }

                card.setTargetWhose(0);
                pushFazeToStack(LEAD_FID);
            } else {
                playerResponse(smartMove.getId(), 1);
                pushFazeToStack(LEAD_FID);
            }
        }



        private boolean checkFinishRound() {
            // finalSmartCount starts at 1 for the defender and adds each other player with code 1.
            // With 4 players and all 3 attackers done, 4 >= 4. The round ends on any of these: the
            // defense pile reaches the cap; all attackers are done with the mover not the
            // defender; all are done with drawing started at the defender; the defender took and
            // the attack pile reached the cap; or the defender has no cards.
            if (App.i().DEBUG) Log.d(TAG, "FLead checkFinishRound");

            int finalSmartCount = 1;
            for (Smart smart : mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_PLAYER && smart.getId() != status.playerIdDefense) {
                    final PlayerSmart psmart = (PlayerSmart) smart;
                    if (psmart.getResponseCode() == 1) {
                        finalSmartCount++;
                    }
                }
            }

            final PlayerSmart smartDefense = (PlayerSmart) mSmartsMap.get(status.playerIdDefense);
            final int maxDefenseCards = Math.min(maxDefenseHomeCards, defenseHomeSmart.getCardsSize() + smartDefense.getCardsSize());

            if (App.i().DEBUG) Log.d(TAG, "maxDefenseCards=" + maxDefenseCards);

            final boolean condition1 = defenseHomeSmart.getCardsSize() == maxDefenseCards;
            final boolean condition2 = finalSmartCount >= getPlayersSize() && smartMove.getId() != status.playerIdDefense;
            final boolean condition3 = finalSmartCount >= getPlayersSize() && status.playerIdBeginDrawing == status.playerIdDefense;
            final boolean condition4 = smartDefense.getResponseCode() == 1 && attackHomeSmart.getCardsSize() == maxDefenseCards;
            final boolean condition5 = smartDefense.getCardsSize() == 0 ? true : false;

            if (!(condition1 || condition2 || condition3 || condition4 || condition5)) {
                return false;
            }


            if (App.i().DEBUG) Log.d("DurakGameManager", "Конец раунда  condition1=" + condition1 + " condition2=" + condition2 + " condition3=" + condition3 + " condition4=" + condition4 + " condition5=" + condition5);



            // From here the round is over and the button returns to 16.
            refreshScreenMenuButton(16);

            // The round dialog is shown only if the config asks for it and the local player still
            // holds cards. It is skipped when the local player is the defender who chose to take.
            // With the dialog, the deal phase is tied to it through putDialogFaze instead of being
            // pushed.
            if(mGameConfig.showDialogueRoundCompleted() && mSmartsMap.get(manualControlSmartId).getCardsSize() != 0 && (!smartDefense.isManualControl() || smartDefense.getResponseCode() != 1)) {
                final DurakGameDialog.DialogRoundFinish dialog;
                dialog = new DurakGameDialog.DialogRoundFinish();
                dialog.smartId = status.playerIdDefense;
                dialog.take = smartDefense.getResponseCode() == 1 ? true : false;
                showGameDialog(dialog);

                putDialogFaze(-1, DEAL_FID);
            } else {
                pushFazeToStack(DEAL_FID);
            }

            // Clearing the log and the human-move flag stops undo from reaching into a finished
            // round.
            mMoveLog.removeAllMoves();

            mGameListener.setEnableUndoRedo(false, false);

            mHumanMoved = false;

            return true;
        }

        /**
         * A transfer needs all of: the config allows it; a next player with cards exists and is
         * not the defender; nothing is covered yet; the defender is the mover; and the attack pile
         * is both smaller than that player's hand and under 4. With 2 attacks, a next player
         * holding 3 may receive the transfer, but one holding 2 may not.
         */
        private boolean canTranslated() {

            boolean canTranslated = false;
            final boolean condition1 = mGameConfig.isTranslated();
            if(!condition1) {
                if (App.i().DEBUG) Log.d(TAG, "canTranslated 1 false");
            } else  {
                final int playerId__itTarget = getPlayerIdTargetTranslated(status.playerIdDefense);

                if(playerId__itTarget ==  0) {
                    if (App.i().DEBUG) Log.d(TAG, "canTranslated 2 false");
                } else {
                    final boolean condition3 = playerId__itTarget != status.playerIdDefense;
                    if (!condition3){
                        if (App.i().DEBUG) Log.d(TAG, "canTranslated 3 false");
                    } else {
                        final boolean condition4 = defenseHomeSmart.getCardsSize() == 0;
                        if (!condition4){
                            if (App.i().DEBUG) Log.d(TAG, "canTranslated 4 false");
                        } else {
                            final boolean condition5 = smartMove.getId() == status.playerIdDefense;
                            if (!condition5){
                                if (App.i().DEBUG) Log.d(TAG, "canTranslated 5 false");
                            } else {
                                final Smart tmpDefense = mSmartsMap.get(playerId__itTarget);
                                final boolean condition6 = attackHomeSmart.getCardsSize() < tmpDefense.getCardsSize();
                                if (!condition6){
                                    if (App.i().DEBUG) Log.d(TAG, "canTranslated 6 false");
                                } else {
                                    final boolean condition7 = attackHomeSmart.getCardsSize() < 4;
                                    if (!condition7){
                                        if (App.i().DEBUG) Log.d(TAG, "canTranslated 7 false");
                                    } else {
                                        if (App.i().DEBUG) Log.d(TAG, "canTranslated all true");
                                        canTranslated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return canTranslated;
        }

        // Next player with cards after the defender, or 0 if there is none
        private int getPlayerIdTargetTranslated(int playerIdDefense) {

            // Examines at most playersSize ids. The defender itself can come up last;
            // canTranslated rejects that case.
            int playerId__struggle = playerIdDefense;
            PlayerSmart nextDefense;
            int count = getPlayersSize();

            while(true) {
                playerId__struggle = Util.getNextPlayerId(playerId__struggle, getPlayersSize());
                nextDefense = (PlayerSmart)mSmartsMap.get(playerId__struggle);
                if(count == 0) {
                    playerId__struggle = 0;
                    break;
                }
                count--;

                if (nextDefense.getCardsSize() != 0) {
                    break;
                }
            }

            return playerId__struggle;
        }
    }

    private final class FDeal extends Faze {

        @Override
        public boolean isInvisible() {
            return false;
        }

        @Override
        public int getId() {
            return DEAL_FID;
        }

        @Override
        public void run() {
            final int timeAnimate = mGameConfig.getAnimationMove();
            final DurakStatus status = mReferee.getStatus();
            mGameListener.showTypeYourMove(status.playerIdMove, getId(), false, false);
            showGameToast(null);

            final PlayerSmart smartDefense = (PlayerSmart)mSmartsMap.get(status.playerIdDefense);
            final boolean needAux = smartDefense.getResponseCode() == 1;

            // The defender takes the table cards, otherwise they go to the trash
            final Smart targetUtilSmart;
            if(needAux) {
                targetUtilSmart = smartDefense;
            } else {
                targetUtilSmart = mTrashSmart;
            }

            final RelocateData relocateData = new RelocateData();
            final Smart defenseHomeSmart = mSmartsMap.get(mDefenseHomeSmartId);
            final Smart attackHomeSmart = mSmartsMap.get(mAttackHomeSmartId);
            final Smart[] homeSmarts = new Smart[] {defenseHomeSmart, attackHomeSmart};

            for(Smart srcSmart : homeSmarts) {
                for(Card card : srcSmart.getCards()) {
                    card.setAttr(128, needAux);
                    final RelocateItem item = new RelocateItem();
                    item.srcSmartId = srcSmart.getId();
                    item.targetSmartId = targetUtilSmart.getId();
                    item.cards = new ArrayList<Card>(1);
                    item.cards.add(card);
                    relocateData.relocateItems.add(item);
                }
            }

            relocateData.rotationDirection = 2;
            relocateData.zOrdering = 0;
            relocateData.startOffset = -1;
            relocateCardViews(relocateData, timeAnimate, true);

            // Draw order: the round starter, the other attackers, then the defender
            final ArrayList<PlayerSmart> targetSmarts = new ArrayList<PlayerSmart>();
            targetSmarts.add((PlayerSmart)mSmartsMap.get(status.playerIdBeginRound));
            // With the defender excluded and empty hands not skipped, the walk returns to the
            // round starter after visiting each attacker once.
            int smartId = getNextAttackSmartId(status.playerIdBeginRound, status.playerIdDefense, false);
            while(smartId != status.playerIdBeginRound) {
                targetSmarts.add((PlayerSmart)mSmartsMap.get(smartId));
                smartId = getNextAttackSmartId(smartId, status.playerIdDefense, false);
            }

            targetSmarts.add(smartDefense);

            // Works on a copy, so cards can be removed as they are assigned while the deck smart
            // stays unchanged until the relocation.
            final ArrayList<Card> deckCards = new ArrayList<Card>(mDeckSmart.getCards());

            final RelocateData relocateData1 = new RelocateData();

            boolean needBreak = false;
            for(int i = 0; i < targetSmarts.size(); ++i) {
                final PlayerSmart targetSmart = targetSmarts.get(i);
                // Each hand is topped up to six from the end of the list. When the deck runs out,
                // every later player gets nothing. With 4 cards left and the starter needing 3,
                // the starter gets 3, the next player 1, and the defender 0.
                int count = 6 - targetSmart.getCardsSize();
                while (count > 0) {
                    if (deckCards.size() == 0) {
                        needBreak = true;
                        break;
                    }
                    final Card card = deckCards.get(deckCards.size() - 1);
                    deckCards.remove(card);
                    final RelocateItem item = new RelocateItem();
                    item.srcSmartId = mDeckSmart.getId();
                    item.targetSmartId = targetSmart.getId();
                    item.cards = new ArrayList<Card>(1);
                    item.cards.add(card);
                    relocateData1.relocateItems.add(item);
                    count--;
                }
                if(needBreak) {
                    break;
                }
            }

            mGameListener.setDeckCount(deckCards.size());

            relocateData1.startOffset = -1;
            relocateCardViews(relocateData1, timeAnimate, false);

            // The game can end only once the deck is empty. Fewer than two players holding cards
            // ends it: none is a draw (id 0), and one gives that player's id as playerIdDurak.
            if (mDeckSmart.getCardsSize() == 0) {
                int count = 0;
                int playerIdDurak = 0;
                for (Smart smart : mSmartsMap.values()) {
                    if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                        if (smart.getCardsSize() > 0) {
                            count++;
                            playerIdDurak = smart.getId();
                        }
                    }
                }
                if (count < 2) {
                    if (count == 0) {
                        playerIdDurak = 0;

                        if (App.i().DEBUG) Log.d(TAG, "End game draw");
                    }

                    // Every player gets both game totals incremented. The winning counter goes up
                    // only for the id held in playerIdDurak, and not at all on a draw.
                    for (Smart smart : mSmartsMap.values()) {
                        if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                            RateManager.Rate rate = mRm.getRate(smart.getId(), null);
                            if (rate == null) {
                                rate = new RateManager.Rate(smart.getId());
                                mRm.putRate(rate);
                            }
                            ++rate.totalGame;
                            ++rate.totalGameAlt;

                            if (playerIdDurak != 0) {
                                if (smart.getId() == playerIdDurak) {
                                    ++rate.winning;
                                }
                            }
                        }
                    }

                    // Statistics are saved locally only offline.
                    if (!isMPGame()) {
                        mRm.save();
                    }

                    setGameInProgress(false);

                    checkForAccomplishments(-1, -1);

                    mGameListener.gameOver(playerIdDurak);
                    // Kept so the next deal's FDealing can pick the starter relative to this
                    // player.
                    status.playerIdLastDurak = playerIdDurak;

                    onFinishGame();

                    return;
                }
            }

            // After a take, the player after the defender with cards starts and the defender is
            // skipped. Otherwise the defender starts if it still holds cards, else the next player
            // with cards does. The new defender is the next player with cards after the starter.
            if(smartDefense.getResponseCode() == 1){
                status.playerIdBeginRound = getNextAttackSmartId(smartDefense.getId(), smartDefense.getId(), true);
                status.playerIdDefense = getNextAttackSmartId(status.playerIdBeginRound, 0, true);
            } else  {
                status.playerIdBeginRound = smartDefense.getCardsSize() > 0 ? smartDefense.getId() : getNextAttackSmartId(smartDefense.getId(), 0, true);
                status.playerIdDefense = getNextAttackSmartId(status.playerIdBeginRound, 0, true);
            }

            for(Smart smart : mSmartsMap.values()) {
                if(smart.getName() == Smart.SMART_NAME_PLAYER) {
                    final PlayerSmart psmart = (PlayerSmart)smart;
                    psmart.clearResponce();
                }
            }

            status.playerIdBeginDrawing =  status.playerIdBeginRound;
            status.playerIdMove =  status.playerIdBeginRound;
            // A new round number also lifts the five-card cap from round 0.
            status.numRound++;

            final ArrayList<Integer> smartsId = new ArrayList<Integer>(mSmartsMap.keySet());

            mGameListener.showDirectionMove(smartsId, status);

            pushFazeToStack(LEAD_FID);
            if (App.i().DEBUG) Log.d(TAG, "end FDeal");
        }

        /**
         * Steps from playerId to the next id, skipping playerIdDefense (0 excludes nobody) and,
         * when the flag is set, players without cards.
         */
        private int getNextAttackSmartId(int playerId, int playerIdDefense, boolean skeepPlayerBlank) {
            final int playersSize = getPlayersSize();
            int dozer = Util.getNextPlayerId(playerId, playersSize);
            Smart nextSmart = mSmartsMap.get(dozer);
            while(dozer == playerIdDefense || (skeepPlayerBlank && nextSmart.getCardsSize() == 0)) {
                dozer = Util.getNextPlayerId(dozer, playersSize);
                nextSmart = mSmartsMap.get(dozer);
            }
            return dozer;
        }
    }

    private final class FSortedCards extends Faze {

        @Override
        public int getId() {
            return SORTED_CARDS_FID;
        }

        @Override
        public void run() {
            final PlayerSmart smartPlayer = (PlayerSmart)mSmartsMap.get(manualControlSmartId);
            smartPlayer.renewCardsCollection();
            final ArrayList<Smart> smarts = new ArrayList<Smart>(1);
            smarts.add(smartPlayer);
            mGameListener.refreshCardContainer(smarts);
        }
    }

    private final class FRedealing extends Faze {

        @Override
        public boolean isInvisible() {
            return false;
        }

        @Override
        public int getId() {
            return REDEALING_FID;
        }

        @Override
        public void run() {
            pushFazeToStack(SORTED_CARDS_FID);
            pushFazeToStack(LEAD_FID);
        }
    }

    private final class FDealing extends Faze {
        /**
         * Passed to shuffle; true only for start type 2.
         */
        boolean restart;

        private FDealing(boolean _restart) {
            restart = _restart;
        }

        @Override
        public boolean isInvisible() {
            return false;
        }

        @Override
        public int getId() {
            return 105;
        }

        @Override
        public void run() {
            final Cards packOfCards = getPackOfCards();
            packOfCards.release();

            for (Smart smart : mSmartsMap.values()) {
                smart.removeAllCards();
            }

            final List<Card> cards = packOfCards.toList();

            shuffle(restart, cards);

            mDeckSmart.removeAllCards();
            mDeckSmart.addCards(cards);

            mAnimateAction.setAnimate(0);
            mAnimateAction.setEndAnimate(false);
            mGameListener.fillCardCont(new ArrayList<Smart>(mSmartsMap.values()), mAnimateAction);
            // Blocks the game thread until the fill animation reports its end.
            mAnimateAction.pause();

            dealing();

            final DurakStatus status = mReferee.getStatus();
            status.suitTrump = mDeckSmart.getFirstCard().getSuit();

            final ArrayList<Card> playerCards = new ArrayList<Card>();
            for (Smart smart : mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                    playerCards.addAll(smart.getCards());
                }
            }

            // The first game starts with the holder of the lowest trump
            if (status.playerIdLastDurak == 0) {
                // With no previous loser, the holder of the lowest trump starts, or of the lowest
                // card when no one has a trump.
                Card minCard = Util.getTrumpCardMin(playerCards, status.suitTrump);
                if (minCard == null) {
                    minCard = Util.getCardMin(playerCards, false, status.suitTrump);
                }
                status.playerIdBeginRound = minCard.getWhose();
            } else {
                // Otherwise the starter is the player before the last loser in learn mode and the
                // player after it in the other mode.
                if (mGameConfig.isDurakLearn()) {
                    status.playerIdBeginRound = Util.getPrevPlayerId(status.playerIdLastDurak, getPlayersSize());
                } else {
                    status.playerIdBeginRound = Util.getNextPlayerId(status.playerIdLastDurak, getPlayersSize());
                }
            }

            status.playerIdMove = status.playerIdBeginRound;
            status.playerIdBeginDrawing =  status.playerIdBeginRound;

            // The defender is always the player after the starter here; empty hands cannot occur
            // right after a deal.
            status.playerIdDefense = Util.getNextPlayerId(status.playerIdBeginDrawing, getPlayersSize());
            status.numMove = 0;
            status.numRound = 0;

            for (Smart smart : mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                    final PlayerSmart psmart = (PlayerSmart) smart;
                    psmart.clearResponce();
                }
            }

            mGameListener.setPlayerBar(mPlayerSmartsId, status);
            mGameListener.showDirectionMove(mPlayerSmartsId, status);
            mGameListener.setDeclaringTrump(status);

            mGameListener.setDeckCount(mDeckSmart.getCardsSize());

            mMoveLog.removeAllMoves();

            mGameListener.setEnableUndoRedo(false, false);

            mHumanMoved = false;

            pushFazeToStack(REDEALING_FID);
        }

        // Deals six cards to every player from the top of the deck; the bottom card is the trump
        private void dealing() {
            // Walks the smarts round-robin and gives a card only to players, one at a time from
            // the end of the list, until playersSize*6 cards are out. With 4 players, 24 cards
            // leave and 12 of 36 remain. The local player's cards are turned face up. The
            // remaining list replaces the deck's contents, and the first deck card is face up and
            // flagged 1024 as the trump.
            final ArrayList<Card> vectorCards = new ArrayList<Card>(mDeckSmart.getCards());
            final ArrayList<Smart> vectorSmarts = new ArrayList<Smart>(mSmartsMap.values());
            Card card;

            int ixSmart = 0;
            int ixCard = vectorCards.size() - 1;

            int count = getPlayersSize() * 6;
            while (count > 0) {
                Smart smart = vectorSmarts.get(ixSmart);
                if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                    card = vectorCards.get(ixCard);
                    smart.addCard(card);
                    count--;

                    if(smart.getId() == manualControlSmartId) {
                        card.setAttr(Card.FLAG_FACE, true);
                    }
                    vectorCards.remove(ixCard);
                    ixCard--;
                }
                ixSmart++;
                if (ixSmart >= vectorSmarts.size()) {
                    ixSmart = 0;
                }
            }
            Card cardTrump = mDeckSmart.getFirstCard();
            cardTrump.setAttr(1024, true);
            cardTrump.setAttr(Card.FLAG_FACE, true);

            mDeckSmart.removeAllCards();
            mDeckSmart.getCards().addAll(vectorCards);

            mAnimateAction.setAnimate(0);
            mAnimateAction.setEndAnimate(false);
            mGameListener.fillCardCont(new ArrayList<Smart>(mSmartsMap.values()), mAnimateAction);
            mAnimateAction.pause();
        }
    }

    /**
     * Set by init on load, onStart and onDestroy; FRefreshCardCont consumes it so the containers
     * are filled once per rebuild.
     */
    private boolean needFillCardCont;

    private final class FRefreshCardCont extends Faze {

        @Override
        public int getId() {
            return 106;
        }

        @Override
        public void run() {
            if (App.i().DEBUG) Log.v(TAG, "FRefreshCardCont run");
            if(needFillCardCont) {
                needFillCardCont = false;
                final GameManager.AnimateAction aa = new GameManager.AnimateAction(DurakGameManager.this);
                mGameListener.fillCardCont(new ArrayList<Smart>(mSmartsMap.values()), aa);
                aa.pause();
            }

            if(!isMpClient()) {
                if (mDeckSmart != null && mDeckSmart.getCards() != null) {
                    mGameListener.setDeckCount(mDeckSmart.getCardsSize());
                } else {
                    mGameListener.setDeckCount(0);
                }

                mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());

                final DurakStatus status = mReferee.getStatus();
                mGameListener.showTypeYourMove(status.playerIdMove, getRunningVisibleFazeId(), status.playerIdMove == status.playerIdDefense ? false : true, status.canTranslated);
                mGameListener.setPlayerBar(mPlayerSmartsId, status);
                mGameListener.showGameDialog(gameDialog);
                mGameListener.showGameToast(gameToast);
                mGameListener.showDirectionMove(mPlayerSmartsId, status);
                refreshScreenMenuButton(mScreenMenuButtonCode);
                mGameListener.setDeclaringTrump(status);
            }
        }
    }

    private final class FPrepare extends Faze {
        private int typeStart;

        @Override
        public boolean isInvisible() {
            return false;
        }

        @Override
        public int getId() {
            return 104;
        }

        private FPrepare(int type) {
            super();
            typeStart = type;
        }

        @Override
        public void run() {
            if (App.i().DEBUG) Log.v(TAG, "FPrepare run");

            manualControlSmartId = 1;
            mpClient = false;

            mScreenMenuButtonCode = 16;
            int playerId__lastDurak = 0;
            if (typeStart == 1 && mReferee != null) {
                final DurakStatus status = mReferee.getStatus();
                playerId__lastDurak = status.playerIdLastDurak;
            }

            mReferee = new Referee(DurakGameManager.this, mGameConfig);
            mReferee.getStatus().playerIdLastDurak = playerId__lastDurak;

            mMoveLog = new MoveLog();


            createSmarts();
            initSmarts();



            mpServer = mGameListener.prepareRemoteClient();
            if (mpServer) {
                mGameListener.prepareRemoteProfiles();
            }

            mAnimateAction.setBanAnimate(false);

            mHumanMoved = false;

            setGameInProgress(true);

            // Types 0 and 2 start from a clean log and a released referee.
            if (typeStart == 0 || typeStart == 2) {
                mMoveLog.removeAllMoves();
                mReferee.release();
            }

            final DurakStatus status = mReferee.getStatus();
            if (typeStart == 0) {
                final MTRandom mtRandom = new MTRandom();
                // Only a brand-new game draws the dealer, by Utilites.rnd between 1 and the player
                // count.
                status.playerIdDealing = Utilites.rnd(mtRandom, 1, getPlayersSize());
            }

            mGameListener.initViews(true);

            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());


            mGameListener.setPlayerBar(mPlayerSmartsId, status);

            refreshScreenMenuButton(mScreenMenuButtonCode);

            showGameDialog(null);
            showGameToast(null);

            onPrepareGame();

            mGameListener.onSystemMessage(new Form(getId(), status));
        }
    }
}
