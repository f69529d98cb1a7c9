/*
 * Runs one FreeCell-style solitaire deal from setup to win. It builds seventeen smarts keyed by
 * id: 1-8 are columns, 9-12 home, 13-16 store and 17 the deck. Work is queued as numbered fazes on
 * stackFaze and run by the superclass game thread. A player move goes through move(), which logs a
 * Move and queues an FMove, optionally followed by an auto move. FMove recounts the cards outside
 * the home smarts and ends the game at zero. Statistics record a win in initGameOver and a loss
 * when FPrepare discards a game still in progress.
 */
package ru.belnotra.atlas.android.game.freecell;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.GameDialogList;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.android.game.solitaire.Referee;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Faze;
import ru.belnotra.cardsdk.game.FazeMove;
import ru.belnotra.cardsdk.game.FazeUndoRedo;
import ru.belnotra.cardsdk.game.GameListener;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;

public final class FreeCellGameManager extends GameManager
{
    private static final long serialVersionUID = 10L;

    private static final String TAG = "FreeCellGameManager";

    public static final int AUTO_MOVE_FID = 1;

    public static final int AUTO_MOVE_ALL_FID = 2;

    public static final int COLUMN_SIZE = 8;

    /**
     * Smarts keyed by the ids that createSmarts assigns. This map is serialized with the manager,
     * while the transient fields are rebuilt in init.
     */
    private HashMap<Integer, Smart> mSmartsMap;

    /**
     * Only the eight column smarts, in id order; FDealing uses them as its round-robin dealing
     * targets.
     */
    private ArrayList<FreeCellSmart> mColumnSmartsList;

    /**
     * Transient, so after deserialization initSmarts sets it again from map entry 17.
     */
    private transient FreeCellSmart mNewDeckSmart;

    /**
     * Replaced with an empty log by every FPrepare, so undo history never crosses deals.
     */
    private MoveLog mMoveLog;

    private transient AnimateAction mAnimateAction;

    /**
     * Set once FMove has offered the auto-move-all dialog, so the offer appears at most once per
     * deal; FPrepare clears it.
     */
    private boolean mAutoMoveRequest = false;

    private transient FreeCellConfig mGameConfig;

    private transient FreeCellGameListener mGameListener;

    private transient Statistic mStatistic;

    /**
     * Wires the config, the listener and the animate action, registers the fazes that carry no
     * data, then restores a saved game or builds fresh smarts.
     */
    @Override
    public void init(GameScreenController gameScreenController, boolean exists)
    {
        Log.v(TAG, "init");

        super.init(gameScreenController, exists);

        mGameConfig = (FreeCellConfig) gameScreenController.getGameConfig();
        gameCustom = gameScreenController.getGameCustom();
        mGameListener = (FreeCellGameListener) gameScreenController;

        mAnimateAction = new AnimateAction(this);

        // These fazes are registered once; the ids in getFazeFromList's switch are instead created
        // fresh on each request because they carry data.
        putFazeToList(new FAutoMove());
        putFazeToList(new Undo());
        putFazeToList(new Redo());
        putFazeToList(new FAutoMoveAll());
        putFazeToList(new FRefreshCardCont());

        // Restoring a deserialized game needs the pack, the log and the smarts' runtime state
        // rebuilt. Any failure drops the saved game, and clearing exists sends control into the
        // fresh-start block below.
        if (isGameInProgress() && exists)
        {
            try
            {
                getPackOfCards().init(mGameConfig);
                mMoveLog.init();
                initSmarts();
            }
            catch (Throwable t)
            {
                exists = false;
                setGameInProgress(false);
                Log.e(TAG, "init error ", t);
            }
        }

        // Runs both for a new game and after a failed restore.
        if (!isGameInProgress() || !exists)
        {
            createSmarts();
            initSmarts();
        }

        // A null result from the config starts the statistics from new Statistic(0).
        mStatistic = (Statistic) mGameConfig.loadStatistic();
        if (mStatistic == null) mStatistic = new Statistic(0);
    }

    /**
     * Reinitializes every smart with its id, this manager, its column index and its name. The id
     * order must match createSmarts exactly, because each map entry is cast to the type expected
     * at that id.
     */
    private void initSmarts()
    {
        boolean isError;
        boolean rebuilt = false;

        // On failure the smarts are created anew and initialization is retried
        do
        {
            isError = false;

            try
            {
                int column = 0;

                int id = 1;
                FreeCellSmart smart;
                for (int i = 0; i < COLUMN_SIZE; ++i)
                {
                    smart = (FreeCellSmart) mSmartsMap.get(id);
                    smart.init(id, this);
                    smart.initOrigCard();
                    smart.setColumn(column++);
                    smart.setName(Smart.SMART_NAME_COLUMN);
                    smart.getBlankCard().setAttr(Card.FLAG_VIS, true);
                    id++;
                }

                column = 0;
                HomeSmart fsmart;
                for (int i = 0; i < 4; ++i)
                {
                    fsmart = (HomeSmart) mSmartsMap.get(id);
                    fsmart.init(id, this);
                    fsmart.initOrigCard();
                    fsmart.setColumn(column++);
                    fsmart.setName(Smart.SMART_NAME_HOME);
                    fsmart.getBlankCard().setAttr(Card.FLAG_VIS, true);
                    id++;
                }

                column = 0;
                StoreSmart csmart;
                for (int i = 0; i < 4; ++i)
                {
                    csmart = (StoreSmart) mSmartsMap.get(id);
                    csmart.init(id, this);
                    csmart.initOrigCard();
                    csmart.setColumn(column++);
                    csmart.setName(Smart.SMART_NAME_STORE);
                    csmart.getBlankCard().setAttr(Card.FLAG_VIS, true);
                    id++;
                }

                // Only the deck smart gets initAutoMoveCards; later code asks it alone for
                // createAutoMoveCards.
                mNewDeckSmart = (FreeCellSmart) mSmartsMap.get(id);
                mNewDeckSmart.init(id, this);
                mNewDeckSmart.initOrigCard();
                mNewDeckSmart.initAutoMoveCards();
                mNewDeckSmart.setColumn(0);
                mNewDeckSmart.setName(Smart.SMART_NAME_NEWDECK);
            }
            catch (Throwable t)
            {
                // Retries at most once. The first failure rebuilds the map and loops again; a
                // second failure is only logged and leaves the smarts as far as initialization
                // got.
                if (!rebuilt)
                {
                    rebuilt = true;
                    isError = true;
                    createSmarts();
                }
                else Log.e(TAG, "initSmarts error ", t);
            }
        } while (isError);
    }

    /**
     * Creates new, uninitialized smarts with ids 1 to 17. initSmarts must run before they are
     * used.
     */
    @SuppressLint("UseSparseArrays")
    private void createSmarts()
    {
        mSmartsMap = new HashMap<Integer, Smart>();

        mColumnSmartsList = new ArrayList<FreeCellSmart>(COLUMN_SIZE);

        int id = 1;
        FreeCellSmart smart;

        for (int i = 0; i < COLUMN_SIZE; ++i)
        {
            smart = new FreeCellSmart();
            mSmartsMap.put(id, smart);
            mColumnSmartsList.add(smart);
            id++;
        }

        HomeSmart fsmart;
        for (int i = 0; i < 4; ++i)
        {
            fsmart = new HomeSmart();
            mSmartsMap.put(id, fsmart);
            id++;
        }

        StoreSmart csmart;
        for (int i = 0; i < 4; ++i)
        {
            csmart = new StoreSmart();
            mSmartsMap.put(id, csmart);
            id++;
        }

        // A DeckSmart is stored in the FreeCellSmart-typed field and map slot 17.
        mNewDeckSmart = new DeckSmart();
        mSmartsMap.put(id, mNewDeckSmart);
    }

    public Statistic getStatistic()
    {
        return mStatistic;
    }

    @Override
    public GameConfig getGameConfig()
    {
        return mGameConfig;
    }

    @Override
    public GameListener getGameListener()
    {
        return mGameListener;
    }

    /**
     * Ids 104, 105 and 109 get a new faze on every call because each carries data: dealing needs a
     * Boolean restart flag (the cast requires it) and 109 needs the Move. Any other id is left to
     * the superclass.
     */
    @Override
    public Faze getFazeFromList(int id, Serializable data)
    {
        Faze faze = null;

        switch (id)
        {
            case 104:
                faze = new FPrepare();
                break;
            case 105:
                faze = new FDealing((Boolean) data);
                break;
            case 109:
                faze = new FMove((Move) data);
                break;
            default:
                faze = super.getFazeFromList(id, data);
                break;
        }

        return faze;
    }

    /**
     * Locks the screen and bans animation until FPrepare lifts the ban. It then queues prepare,
     * deal, an optional auto move and an unlock. These are pushed while holding the stackFaze lock
     * and only then is the game thread notified.
     */
    @Override
    public void startGame(int id)
    {
        Log.v(TAG, "startGame");

        runLockGameScreen();
        mAnimateAction.setBanAnimate(true);

        stackFaze.clear();

        synchronized (stackFaze)
        {
            pushFazeToStack(104);
            // Only id 2 deals with restart set to true, which is passed on to shuffle; onStart
            // uses id 0.
            pushFazeToStack(105, id == 2);
            if (mGameConfig.isAutoMove()) pushFazeToStack(AUTO_MOVE_FID);
            pushFazeUnlockGameScreen();
            notifyGameThread();
        }

        super.startGameThread();
    }

    /**
     * A game already in progress only needs the thread woken; otherwise a fresh deal starts.
     */
    @Override
    public void onStart()
    {
        if (App.i().DEBUG) Log.v(TAG, "onStart");
        super.onStart();

        if (isGameInProgress()) notifyGameThread();
        else startGame(0);

        super.startGameThread();
    }

    /**
     * Queues faze 106 (FRefreshCardCont) so the views are refilled from the current smart
     * contents.
     */
    @Override
    public void onResume()
    {
        if (App.i().DEBUG) Log.v(TAG, "onResume");
        super.startGameThread();
        pushFazeToStack(106);
        notifyGameThread();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        if (App.i().DEBUG) Log.v(TAG, "onPause");
        super.onPause();
    }

    /**
     * The game is saved through the config whenever the game thread finishes.
     */
    @Override
    protected void onFinallyGameThread()
    {
        if (App.i().DEBUG) Log.v(TAG, "onFinallyGameThread");
        mGameConfig.saveGame(this);
        super.onFinallyGameThread();
    }

    /**
     * Resets the manager for a new deal: a new 52-card pack, an empty move log and reinitialized
     * smarts. A game abandoned while in progress is counted as a loss.
     */
    private final class FPrepare extends Faze
    {
        @Override
        public int getId()
        {
            return 104;
        }

        @Override
        public void run()
        {
            setPackOfCards(
                    new PackOfCards(52, Referee.weightCards, mGameConfig
                            .getDesignDeck(), 0));
            mMoveLog = new MoveLog();

            initSmarts();

            // calculateStatistic checks isGameInProgress itself, so it has to run before the flag
            // is cleared below.
            if (isGameInProgress())
            {
                calculateStatistic();
                mGameConfig.saveStatistic(mStatistic);
            }

            setGameInProgress(false);

            mAnimateAction.setBanAnimate(false);

            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog
                    .isAvailableRedo());
            mGameListener.setRemainsCards(52);

            mAutoMoveRequest = false;

            onPrepareGame();
        }

        /**
         * The loss field works as a losing streak. On the first game ever it is incremented. Later
         * it becomes old plus one after a previous loss, or resets to 1 after a previous win; for
         * example, loss 3 with last result won becomes 1.
         */
        private void calculateStatistic()
        {
            if (isGameInProgress())
            {
                mStatistic.setTotalGame(mStatistic.getTotalGame() + 1);
                if (mStatistic.getTotalGame() == 1)
                {
                    mStatistic.setLoss(mStatistic.getLoss() + 1);
                }
                else
                {
                    mStatistic
                            .setLoss(!mStatistic.isLastResult() ? mStatistic
                                    .getLoss() + 1 : 1);
                    mStatistic.setLastResult(false);
                }
            }
        }
    }

    /**
     * Gathers the whole pack into the deck smart, shuffles it, fills the card containers from that
     * state, then deals it to the columns.
     */
    private final class FDealing extends Faze
    {
        boolean restart = false;

        private FDealing(boolean restart)
        {
            this.restart = restart;
        }

        @Override
        public int getId()
        {
            return 105;
        }

        @Override
        public void run()
        {
            Cards cards = getPackOfCards();
            cards.release();

            // Every smart is emptied first, so no card from the previous deal stays behind.
            for (Smart smart : mSmartsMap.values()) smart.removeAllCards();

            List<Card> list = cards.toList();
            shuffle(restart, list);
            mNewDeckSmart.removeAllCards();
            mNewDeckSmart.addCards(list);

            mAnimateAction.setAnimate(0);
            mAnimateAction.setEndAnimate(false);

            // The containers are filled while the deck still holds all the cards; the dealing
            // relocations below then move the views out of it.
            mGameListener.fillCardCont(mSmartsMap.values(), mAnimateAction);

            mAnimateAction.pause();

            dealing();
        }

        /**
         * Deals from the end of the deck copy, round-robin over the eight columns, each card face
         * up. With 52 cards that is 6 full rounds plus 4, so columns 1-4 get 7 cards and columns
         * 5-8 get 6.
         */
        private void dealing()
        {
            int animation = mGameConfig.getAnimationDealing();
            ArrayList<Card> vectorCards = new ArrayList<Card>(mNewDeckSmart
                    .getCards());
            ArrayList<Smart> smarts = new ArrayList<Smart>(mColumnSmartsList);
            int ixSmart = 0;
            Smart smart;
            Card card;
            int ixCard = vectorCards.size() - 1;
            RelocateData relocateData = new RelocateData();

            while (!vectorCards.isEmpty())
            {
                smart = smarts.get(ixSmart);
                card = vectorCards.get(ixCard);
                card.setAttr(Card.FLAG_FACE, true);
                // ixCard always equals the last index because it falls in step with the list size,
                // so each removal takes the tail.
                vectorCards.remove(ixCard);

                ixSmart++;
                ixCard--;

                if (ixSmart >= smarts.size()) ixSmart = 0;

                RelocateItem relocateItem = new RelocateItem();
                relocateItem.cards = new ArrayList<Card>(1);
                relocateItem.cards.add(card);
                relocateItem.srcSmartId = mNewDeckSmart.getId();
                relocateItem.targetSmartId = smart.getId();
                relocateData.relocateItems.add(relocateItem);
            }

            // All 52 relocations go to relocateCardViews together as one RelocateData using the
            // dealing animation.
            relocateCardViews(relocateData, animation, true);
        }
    }

    /**
     * Asks the deck smart for auto-move cards with argument 1 and logs each as its own single-card
     * Move, from the card's whose to its targetWhose. Each move runs inline through an FMove with
     * faster set, which halves the animation.
     */
    private final class FAutoMove extends Faze
    {
        @Override
        public int getId()
        {
            return AUTO_MOVE_FID;
        }

        @Override
        public void run()
        {
            List<Card> cards = mNewDeckSmart.createAutoMoveCards(1);
            if (cards == null || cards.size() == 0) return;

            ArrayList<Card> srcCards = new ArrayList<Card>(1);
            // The placeholder Card only reserves slot 0 so that set(0, card) works on each pass.
            srcCards.add(new Card());
            int srcWhose;
            int targetWhose;
            Move move;
            Card card;

            for (int i = 0; i < cards.size(); ++i)
            {
                card = cards.get(i);
                srcCards.set(0, card);
                srcWhose = card.getWhose();
                targetWhose = card.getTargetWhose();
                move = new Move(srcWhose, targetWhose, srcCards);
                mMoveLog.add(move);
                FMove faze = new FMove(move);
                faze.faster = true;
                faze.run();
            }
        }
    }

    /**
     * Id 106 is queued by onResume. It refreshes the counters and undo/redo state, then refills
     * the containers using its own paused AnimateAction rather than the shared one.
     */
    private final class FRefreshCardCont extends Faze
    {
        @Override
        public int getId()
        {
            return 106;
        }

        @Override
        public void run()
        {
            resumeLockScreen();

            mGameListener.setRemainsCards(calculateRemainsCards());
            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog
                    .isAvailableRedo());

            AnimateAction action = new AnimateAction(FreeCellGameManager.this);
            mGameListener.fillCardCont(mSmartsMap.values(), action);
            action.pause();
        }
    }

    /**
     * Moves every auto-movable card at once, updates the remaining count and declares the game won
     * if only home smarts still hold cards.
     */
    private final class FAutoMoveAll extends Faze
    {
        /**
         * FMove fills this in before showing the dialog; when it is still null, run asks the deck
         * smart with argument 0.
         */
        transient List<Card> cards;

        @Override
        public int getId()
        {
            return AUTO_MOVE_ALL_FID;
        }

        @Override
        public void run()
        {
            if (cards == null) cards = mNewDeckSmart
                    .createAutoMoveCards(0);

            int remainsCards = calculateRemainsCards();

            RelocateData rdata = new RelocateData();
            RelocateItem ritem;
            Card card;
            for (int i = 0; i < cards.size(); ++i)
            {
                card = cards.get(i);

                Smart srcSmart = mSmartsMap.get(card.getWhose());
                Smart targetSmart = mSmartsMap.get(card.getTargetWhose());

                ritem = new RelocateItem();
                ritem.cards = new ArrayList<Card>(1);
                ritem.cards.add(card);
                ritem.srcSmartId = srcSmart.getId();
                ritem.targetSmartId = targetSmart.getId();

                rdata.relocateItems.add(ritem);

                // Each listed card lowers the displayed count by one; for example, 10 remaining
                // with 4 cards shows 6.
                remainsCards--;
            }

            mGameListener.setRemainsCards(remainsCards);

            // Uses half the configured move animation, the same speed FAutoMove gets through
            // faster.
            relocateCardViews(rdata, mGameConfig.getAnimationMove() / 2, true);

            boolean flag = true;
            for (Smart smart : mSmartsMap.values())
            {
                // Home smarts are skipped; any card left in a column, store or deck smart means
                // the game is not yet won.
                if (smart.getName() == Smart.SMART_NAME_HOME) continue;

                if (smart.getCardsSize() > 0)
                {
                    flag = false;
                    break;
                }
            }

            if (flag) initGameOver();
        }
    }

    /**
     * Plays a single logged Move, or an undo or redo, on the views. It then recounts the remaining
     * cards and either ends the game or may offer to move everything automatically.
     */
    private final class FMove extends FazeMove
    {
        public FMove(Move move)
        {
            super(move);
        }

        @Override
        public GameManager getGameManager()
        {
            return FreeCellGameManager.this;
        }

        @Override
        public void run()
        {
            mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());

            int animate = mGameConfig.getAnimationMove();
            // faster is set by FAutoMove; for example, a configured 300 becomes 150.
            if (faster) animate /= 2;

            ArrayList<RelocateData> rdatas = createRelocateDatas();
            for (RelocateData rdata : rdatas)
            {
                rdata.startOffset = 0;
                relocateCardViews(rdata, animate, true);
            }

            // Same count as calculateRemainsCards: 52 minus the cards in home smarts, so 40 cards
            // home leaves 12.
            int remainsCards = 52;
            Smart smart;
            for (Iterator<Smart> i = mSmartsMap.values().iterator(); i.hasNext();)
            {
                smart = i.next();
                if (smart.getName() == Smart.SMART_NAME_HOME) remainsCards -= smart.getCardsSize();
            }

            mGameListener.setRemainsCards(remainsCards);

            if (remainsCards <= 0) initGameOver();
            else if (!mAutoMoveRequest && !mGameConfig.isAutoMove())
            {
                List<Card> cards = mNewDeckSmart.createAutoMoveCards(0);
                if (cards == null || cards.size() == 0) return;

                Log.v(TAG, "requestAutoMove");
                mAutoMoveRequest = true;
                GameDialogList.DialogAutoMoveAll dialog = new GameDialogList.DialogAutoMoveAll();
                // The precomputed cards are handed to the faze so FAutoMoveAll does not have to
                // compute them again.
                FAutoMoveAll faze = (FAutoMoveAll) getFazeFromList(AUTO_MOVE_ALL_FID, null);
                faze.cards = cards;

                // Maps the dialog's two results to fazes: -2 to faze 102 and -1 to the
                // auto-move-all faze.
                putDialogFaze(-2, 102);
                putDialogFaze(-1, AUTO_MOVE_ALL_FID);

                mGameListener.showGameDialog(dialog);
            }
        }
    }

    /**
     * 52 minus the cards held by home smarts; when this reaches 0, FMove calls initGameOver.
     */
    private int calculateRemainsCards()
    {
        int remainsCards = 52;
        Smart smart;
        for (Iterator<Smart> i = mSmartsMap.values().iterator(); i.hasNext();)
        {
            smart = i.next();
            if (smart.getName() == Smart.SMART_NAME_HOME) remainsCards -= smart.getCardsSize();
        }

        return remainsCards;
    }

    /**
     * Steps back through the log without adding a new entry. A move with id 1 is treated as a
     * MoveLog and reversed by getBackMoveCont. Otherwise a Move is built from target back to
     * source with the reversed cards, and it plays through FMove.
     */
    private final class Undo extends FazeUndoRedo
    {
        @Override
        public int getId()
        {
            return 107;
        }

        @Override
        public GameManager getGameManager()
        {
            return FreeCellGameManager.this;
        }

        @Override
        public void run()
        {
            Move move = mMoveLog.getPrevMove();
            if (move == null) return;

            Move backMove;
            if (move.getId() == 1) backMove = getBackMoveCont((MoveLog) move);
            else backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), move
                        .getRevesrCards(getPackOfCards()));
            // The bitwise complement flips zOrdering for the reverse move; for example, 0 becomes
            // -1 and 5 becomes -6.
            backMove.zOrdering = ~move.zOrdering;

            FMove faze = new FMove(backMove);
            faze.run();
        }
    }

    /**
     * Replays the next logged move unchanged through FMove; a null move means nothing is left to
     * redo.
     */
    private final class Redo extends FazeUndoRedo
    {
        @Override
        public int getId()
        {
            return 108;
        }

        @Override
        public GameManager getGameManager()
        {
            return FreeCellGameManager.this;
        }

        @Override
        public void run()
        {
            Move move = mMoveLog.getNextMove();
            if (move == null) return;

            FMove faze = new FMove(move);
            faze.run();
        }
    }

    /**
     * Queues 108 for redo or 107 for undo, followed by the unlock faze, under the stackFaze lock.
     */
    @Override
    public void onUndoRedo(boolean redo)
    {
        runLockGameScreen();
        synchronized (stackFaze)
        {
            pushFazeToStack(redo ? 108 : 107);
            pushFazeUnlockGameScreen();
            notifyGameThread();
        }
    }

    /**
     * A target whose of 0 means no target was chosen. The home smarts are searched for the first
     * one that accepts srcCards: an empty smart is asked with null, otherwise with its last card.
     * The chosen id is written back into targetCards. A non-zero whose is passed to that smart
     * directly. The method returns null when no home smart accepts.
     */
    @Override
    public List<Card> getCardsAvailableForMove(Card srcCards, Card targetCards)
    {
        Smart smart;
        List<Card> cards;
        int whose = targetCards.getWhose();

        if (whose == 0)
        {
            for (Iterator<Smart> i = mSmartsMap.values().iterator(); i.hasNext();)
            {
                smart = i.next();
                if (smart.getName() != Smart.SMART_NAME_HOME) continue;

                if (smart.getCardsSize() == 0) cards = smart.getCardsAvailableForImp(
                        srcCards, null);
                else cards = smart.getCardsAvailableForImp(srcCards, smart
                            .getLastCard());
                if (cards != null && cards.size() > 0)
                {
                    targetCards.setWhose(smart.getId());
                    return cards;
                }
            }
        }
        else
        {
            smart = mSmartsMap.get(whose);
            cards = smart.getCardsAvailableForImp(srcCards, targetCards);
            return cards;
        }

        return null;
    }

    /**
     * The first move marks the game in progress, so a later abandoned deal counts as a loss in
     * FPrepare. The move is logged before its faze is queued, so FMove sees the updated undo
     * state. An auto move follows unless the cards leave a home smart or the config disables it.
     */
    @Override
    public void move(int srcSmartId, int targetSmartId, List<Card> cards,
            boolean banAnimate)
    {
        runLockGameScreen();

        if (!isGameInProgress()) setGameInProgress(true);

        boolean auto_move = mSmartsMap.get(srcSmartId).getName() != Smart.SMART_NAME_HOME;
        auto_move = auto_move && mGameConfig.isAutoMove();

        Move move = new Move(srcSmartId, targetSmartId, cards);
        mMoveLog.add(move);

        synchronized (stackFaze)
        {
            pushFazeToStack(109, move);
            if (auto_move) pushFazeToStack(AUTO_MOVE_FID);
            pushFazeUnlockGameScreen();
            notifyGameThread();
        }
    }

    /**
     * Clears pending fazes so nothing queued runs after the win. It records and saves the win,
     * then notifies the listener. Clearing the in-progress flag keeps the next FPrepare from also
     * counting a loss.
     */
    private void initGameOver()
    {
        stackFaze.clear();

        calculateStatistic(mStatistic);
        mGameConfig.saveStatistic(mStatistic);

        checkForAccomplishments(-1, -1);

        mGameListener.gameOver(mStatistic);
        setGameInProgress(false);
        onFinishGame();
    }

    /**
     * Profit works as a winning streak. On the first game ever it gains one. Later it becomes old
     * plus one after a win, or resets to 1 after a loss; for example, profit 2 after a win becomes
     * 3.
     */
    private void calculateStatistic(Statistic statistic)
    {
        statistic.setTotalGame(statistic.getTotalGame() + 1);
        statistic.setWinning(statistic.getWinning() + 1);
        if (statistic.getTotalGame() == 1)
        {
            statistic.setProfit(statistic.getProfit() + 1);
        }
        else
        {
            statistic.setProfit(statistic.isLastResult() ? statistic.getProfit() + 1 : 1);
        }
        statistic.setLastResult(true);
    }

    @Override
    public MoveLog getMoveLog()
    {
        return mMoveLog;
    }

    @Override
    public HashMap<Integer, Smart> getSmartsMap()
    {
        return mSmartsMap;
    }
}
