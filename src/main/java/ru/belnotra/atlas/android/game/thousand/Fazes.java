/*
 * Drives a round of the card game as a chain of Faze objects. The constructor hands fifteen of
 * them to ThousandPlayMechanics through putFazeToList, and getFaze builds GameOver, Dealing and
 * FMove on demand, the last two from the data it is given. Each run() reads the shared
 * ThousandStatus from mPm.mReferee, moves card views between smarts with RelocateData, and reports
 * a Form through onSystemMessage. It then names what comes next, either with pushFazeToStack or by
 * binding dialog results -1, -2 and -3 with putDialogFaze before a dialog is shown. The usual path
 * is Dealing, Redealing, TenderWidow repeated until two passes, WidowOpen, WidowMove, DownCard and
 * MoveDownCards. Then Lead runs for each card and Calc after every third, with MoveTrick returning
 * to Lead until Calc ends the deal with a new Dealing or a game over, while scores are kept in
 * mPm.mScoresheet by round and player id.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.thousand.PresetGamesFragment;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivityController;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Faze;
import ru.belnotra.cardsdk.game.FazeMove;
import ru.belnotra.cardsdk.game.Form;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.GameUtil;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Holds no game state of its own. The four fields below are set once in the constructor, and every
 * inner faze reads and changes state through mPm, so all fazes of one Fazes instance act on the
 * same mechanics object.
 */
public final class Fazes {
    private static final String TAG = "Fazes";
    
    /**
     * Ids returned by the inner fazes' getId and passed to pushFazeToStack, putDialogFaze and
     * FazeItem to name a step. The ids 105, 107, 108 and 109 are written inline instead: Dealing,
     * Undo and Redo return 105, 107 and 108, and getFaze turns 109 into an FMove.
     */
    public static final int DOWN_CARDS_FID = 1;
    public static final int TENDER_WIDOW_FID = 2;
    public static final int LEAD_FID = 3;
    public static final int CALC_FID = 4;
    public static final int REDEALING_FID = 5;
    public static final int MOVE_DOWN_CARDS_FID = 6;
    public static final int ASSIGN_FID = 7;
    public static final int MOVE_TRICK_FID = 8;
    public static final int WIDOW_OPEN_FID = 9;
    public static final int CANCEL_DOWN_CARDS_FID = 10;
    public static final int ALL_MY_FID = 11;
    public static final int SHOW_DIALOG_ASSIGN_FID = 12;
    public static final int GAME_OVER_FID = 13;
    public static final int WIDOW_MOVE_FID = 14;
    
    /**
     * Values put in Form.fazeBit, a field separate from the faze id, so they may repeat faze id
     * values. BIT_REDEALING1 to 4 mark which redeal check produced a message: WidowOpen's weight
     * check, Redealing's hand-weight check, WidowOpen's nines check, and retake6.
     */
    public static final int BIT_REDEALING1 = 1;
    public static final int BIT_REDEALING2 = 2;
    public static final int BIT_REDEALING3 = 3;
    public static final int BIT_REDEALING4 = 4;
            
    /**
     * Calc's fazeBit tags: 1 a scored trick, 2 game over, 3 a round closed after assign, 4 the
     * round-finish dialog, 5 and 6 the fines2 and fines9 resets in tipper, 7 the fines5 reset, 8
     * the four-rounds-at-880 check, 9 two or more players at 880, and 10 the loss applied to the
     * players after one who just reached 880.
     */
    public static final int BIT_CALC1 = 5;
    public static final int BIT_CALC2 = 6;
    public static final int BIT_CALC3 = 7;
    public static final int BIT_CALC4 = 8;
    public static final int BIT_CALC5 = 9;
    public static final int BIT_CALC6 = 10;
    public static final int BIT_CALC7 = 11;
    public static final int BIT_CALC8 = 12;
    public static final int BIT_CALC9 = 13;
    public static final int BIT_CALC10 = 14;
    
    /**
     * Transient, so default Java serialization skips them. All four are assigned in the
     * constructor and never reassigned in this class.
     */
    private transient ThousandPlayMechanics mPm;
    private transient ThousandGameListener mGameListener;
    private transient ThousandConfig mGameConfig;
    private transient Agreement mAgreement;
   
    /**
     * gsc must be a ThousandActivityController whose getGameConfig returns a ThousandConfig;
     * otherwise the casts below throw ClassCastException.
     */
    public Fazes(GameScreenController gsc, ThousandPlayMechanics pm) {
        mPm = pm;
        // Kept under the ThousandGameListener type, which every faze uses for dialogs, form
        // messages and view updates.
        mGameListener = (ThousandActivityController)gsc;
        
        // Each faze here is created once per Fazes instance. GameOver, Dealing and FMove are not
        // registered and come from getFaze instead.
        mPm.putFazeToList(new Assign());
        mPm.putFazeToList(new Calc());
        mPm.putFazeToList(new Lead());
        mPm.putFazeToList(new MoveTrick());
        mPm.putFazeToList(new Redealing());
        mPm.putFazeToList(new TenderWidow());
        mPm.putFazeToList(new WidowOpen());
        mPm.putFazeToList(new WidowMove());
        mPm.putFazeToList(new DownCard());
        mPm.putFazeToList(new MoveDownCards());
        mPm.putFazeToList(new CancelDownCards());
        mPm.putFazeToList(new AllMy());
        mPm.putFazeToList(new ShowDialogAssign());
        mPm.putFazeToList(new Undo());
        mPm.putFazeToList(new Redo());
        
        // mGameConfig supplies the animation duration used by every relocation and the
        // isDialogTrickFinish switch read by Calc. mAgreement holds the rule switches and numbers
        // that the fazes read with getBool, getInt and the key helpers.
        mGameConfig = (ThousandConfig)gsc.getGameConfig();
        mAgreement = pm.getAgreement();
        
    }
    
    /**
     * Builds the fazes that are not registered. Any id other than the three cases returns the faze
     * argument unchanged, so a null faze with an unknown id yields null. For 105, a null data
     * deals with restart false; any other data is cast to Boolean and unboxed. For 109, data is
     * cast to Move. A wrong type in either case throws ClassCastException.
     */
    public Faze getFaze(Faze faze, int fazeId, Serializable data) {
        switch (fazeId) {
            case GAME_OVER_FID:
                faze = new GameOver();
                break;
            case 105:
                if (data == null) {
                    faze = new Dealing(false);
                } else {
                    faze = new Dealing((Boolean)data);
                }
                break;
            case 109:
                faze = new FMove((Move)data);
                break;
            default:
                break;
        }
        return faze;
    }
    
    /**
     * Runs when the mover, who TenderWidow made the widow winner, must give away two cards, one to
     * each home pile outside the mover's column. A human or remote mover is shown a dialog or left
     * with DOWN_CARDS_FID as the awaited move. A smart-controlled mover picks the cards with
     * downCard(), they are sent out at random, and DialogDownCardsFinish reports the result.
     */
    private final class DownCard extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return DOWN_CARDS_FID;
        }
        
        @Override
        public void run() {   
            
            
            mPm.clearNextFaze();  
            
            int animation = mGameConfig.getAnimationMove();       
            ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            PlayerSmart smartMove = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);
            
            // value is the face flag applied to the cards passed on. It is true unless limits3 is
            // on, in which case the cards are set face down.
            boolean value;
            {
                value = true;
                if (mAgreement.getBool(R.string.config_key_thousand_limits3)) {
                    value = false;
                }
            }
            
            // Human and remote movers place cards themselves; only smart-controlled movers reach
            // the automatic branch further down.
            if (smartMove.isManualControl() || smartMove.isRemoteControl()) {
                if (!value) {
                    // With limits3 on, each non-empty home pile outside the mover's column that
                    // holds a card with the face flag set is relocated onto itself as a whole
                    // pile.
                    RelocateData relocateData = new RelocateData(1);
                    
                    for (Smart smart : mPm.mSmartsMap.values()) {
                        if (smart.getName() == Smart.SMART_NAME_HOME &&
                                smart.getColumn() != smartMove.getColumn() &&
                                smart.getCardsSize() != 0) {
                            
                            for (Card card : smart.getCards()) {
                                // break ends the card scan at the first card that qualifies, so
                                // each pile adds one item at most.
                                if (card.isAttr(Card.FLAG_FACE) != value) {
                                    RelocateItem item = new RelocateItem();
                                    item.srcSmartId = smart.getId();
                                    item.targetSmartId = item.srcSmartId;
                                    item.cards = new ArrayList<Card>(smart.getCards());
                                    relocateData.relocateItems.add(item);
                                    break;
                                }
                            }
                        }
                    }        
                    relocateData.startOffset = 0;
                    mPm.relocateCardViews(relocateData, animation, false);
                }
                
                
                // cond2 rules out assigning in a gold round unless painting6 is on; outside gold
                // rounds it stays true.
                boolean cond2 = true;
                {
                    if (!mAgreement.getBool(R.string.config_key_thousand_painting6) &&
                            status.isGoldRound) {
                        
                        cond2 = false;
                    }
                }
                
                // cond3 is the agreement manager's isAssign answer for the mover.
                boolean cond3 = mPm.getAgreementManager()
                    .isAssign(status.playerIdMove);
                
                // cond4 matters only when isBarrel reports true for the previous round index,
                // which is -1 in round 0. In that case painting5 decides; otherwise cond4 stays
                // true.
                boolean cond4 = true;
                {
                    if (mPm.getAgreementManager()
                        .isBarrel(status.numRound - 1)) {
                        cond4 = mAgreement.getBool(R.string.config_key_thousand_painting5);
                    }
                }
                
                // assign needs all three conditions. For example, a gold round with painting6 off
                // leaves assign false whatever cond3 and cond4 say. The result is offered either
                // in the dialog below or through the SHOW_DIALOG_ASSIGN_FID action.
                boolean assign = false;
                {
                    if (cond2 && cond3 && cond4) {
                        assign = true;
                    }
                }
                
                // With exactly 8 cards in the mover's hand, the dialog below is shown at once. Any
                // other count leaves the mover to act, with DOWN_CARDS_FID stored as the awaited
                // move.
                if (smartMove.getCardsSize() == 8) {
                    mPm.refreshScreenMenuButton(2);
                    
                    // очищаем журнал ходов
                    mPm.mMoveLog.removeAllMoves();
                    // Set straight after the log is emptied, so the buttons are taken from the
                    // emptied log.
                    mGameListener.setEnableUndoRedo(
                        mPm.mMoveLog.isAvailableUndo(), 
                        mPm.mMoveLog.isAvailableRedo());
                    
                    int maxWordTemp = smartMove.getMaxWord();
                                
                    // Dialog results are bound before the dialog is shown: -1 leads to
                    // MOVE_DOWN_CARDS_FID, -3 to ASSIGN_FID and -2 to CANCEL_DOWN_CARDS_FID.
                    mPm.putDialogFaze(-1, MOVE_DOWN_CARDS_FID);
                    mPm.putDialogFaze(-3, ASSIGN_FID);
                    mPm.putDialogFaze(-2, CANCEL_DOWN_CARDS_FID);

                    ThousandGameDialog.DialogAfteDownCards data = 
                            new ThousandGameDialog.DialogAfteDownCards();
                    mPm.gameDialog = data;
                    data.smartId = status.playerIdMove;
                    data.currentTenderValue = status.valueTender;
                    data.maxTenderValue = maxWordTemp;
                    // step is 0 in a gold round and 5 otherwise. The dialog also receives the
                    // current tender value and the mover's getMaxWord as its current and maximum
                    // values.
                    data.step = status.isGoldRound ? 
                        0 :
                        5;
                    data.isAssign = assign;
                    mGameListener.showGameDialog(data);
                } else {
                    // When assigning is allowed, the menu is refreshed with 1 and mFazeUiAction
                    // holds SHOW_DIALOG_ASSIGN_FID; that faze later clears the stack and asks for
                    // confirmation. Otherwise the menu gets 2, as in the other branches.
                    if (assign) {
                        mPm.refreshScreenMenuButton(1);
                        mPm.mFazeUiAction = new GameManager.FazeItem(SHOW_DIALOG_ASSIGN_FID);
                    } else {
                        mPm.refreshScreenMenuButton(2);
                    }
                    
                    mGameListener.clearSendDataCash();
                    
                    // The form reports this faze and the current status with the mover entered at
                    // 0. No faze is pushed in this branch, so the run ends and waits for the
                    // mover's cards.
                    Form form = new Form(getId(), status);
                    form.values.put(status.playerIdMove, 0);
                    mGameListener.onSystemMessage(form);
                    mPm.mFazeMove = new GameManager.FazeItem(DOWN_CARDS_FID);
                    
                    mGameListener.showTypeYourMove(status.playerIdMove, getId());
                    Log.d(TAG, "FDownCard  run() 2 mFazeMove=" + mPm.mFazeMove);
                }
            } else {                
                // Smart-controlled mover: the menu is set to 2 and the two cards come from
                // downCard().
                mGameListener.showTypeYourMove(status.playerIdMove, getId());
                mPm.refreshScreenMenuButton(2);
                RelocateData relocateData = new RelocateData();
                List<Card> downCards = smartMove.downCard();
                // A result other than exactly two cards, including null, moves nothing. A
                // DialogAssign with value 0 is shown with -1 bound to ASSIGN_FID, and the run
                // returns.
                if (downCards == null || downCards.size() != 2) {
                    ThousandGameDialog.DialogAssign data = 
                            new ThousandGameDialog.DialogAssign();
                    mPm.gameDialog = data;
                    data.smartId = status.playerIdMove;
                    data.value = 0;
                    
                    mPm.putDialogFaze(-1, ASSIGN_FID);
                    
                    mGameListener.showGameDialog(data);
                    
                    return;
                }

                // The form is sent before any card moves, with the mover entered at 0.
                final Form form = new Form(getId(), status);
                form.values.put(status.playerIdMove, 0);

                mGameListener.onSystemMessage(form);

                // Each home pile outside the mover's column takes one card, at an index drawn by
                // Utilites.rnd between 0 and the remaining size minus 1. The picked card is
                // removed, so with two cards the second pile gets whichever is left. The loop
                // breaks once the list is empty, so any further piles get nothing.
                for (Smart smart : mPm.mSmartsMap.values()) {
                    if (smart.getName() == Smart.SMART_NAME_HOME &&
                            smart.getColumn() != smartMove.getColumn()) {

                        int ir = Utilites.rnd(new Random(), 
                                0, downCards.size() - 1);
                        Log.d(TAG, "Rnd down cards ir=" + ir);
                        Card card = downCards.get(ir);
                        // The face flag from limits3 is set on the card itself before its
                        // relocation item is built.
                        card.setAttr(Card.FLAG_FACE, value);
                        downCards.remove(ir);
                        
                        RelocateItem item = new RelocateItem();
                        item.cards = new ArrayList<Card>(1);
                        item.cards.add(card);
                        item.srcSmartId = smartMove.getId();
                        item.targetSmartId = smart.getId();
                        relocateData.relocateItems.add(item);
                        
                        if (downCards.size() == 0) {
                            break;
                        }
                    }
                }
                
                mPm.relocateCardViews(relocateData, animation, true);
                
                // Only -1 is bound for the finish dialog, and it leads to MOVE_DOWN_CARDS_FID.
                mPm.putDialogFaze(-1, MOVE_DOWN_CARDS_FID);

                // Outside a gold round, stake() replaces the tender value; in a gold round the
                // existing value is kept. Either way the mover's own tender value is set to the
                // status one, which the dialog reports as newStake.
                if (!status.isGoldRound) {
                    status.valueTender = smartMove.stake();
                }
                smartMove.setValueTender(status.valueTender);

                ThousandGameDialog.DialogDownCardsFinish data = 
                        new ThousandGameDialog.DialogDownCardsFinish();
                mPm.gameDialog = data;
                data.smartId = status.playerIdMove;
                data.newStake = status.valueTender;
                data.isGoldRound = status.isGoldRound;

                mGameListener.showGameDialog(data);
            }   
        }
    }
    
    /**
     * Moves the cards of every home pile into the mover's hand, then checks retake6. The blank
     * view of each home pile is made visible, except for the pile bound to the mover.
     */
    private final class WidowMove extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return WIDOW_MOVE_FID;
        }
        
        @Override
        public void run() {   
            final int animation = mGameConfig.getAnimationMove();            
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            final PlayerSmart targetSmart = 
                (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);
            
            RelocateData relocateData = new RelocateData();
            
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME) {
                    int id = smart.getId();
                    
                    boolean vis = (targetSmart.getBindHomeId() != id);
                    mGameListener.setVisibleBlankView(targetSmart.getId(), id, vis);
                    
                    RelocateItem item = new RelocateItem();
                    item.srcSmartId = id;
                    item.targetSmartId = targetSmart.getId();
                    item.cards = new ArrayList<Card>(smart.getCards());
                    relocateData.relocateItems.add(item);
                }
            }
            
            mPm.relocateCardViews(relocateData, animation, true);
            
            // retake6 is called with false, so only the retake6 rule can trigger here. If it shows
            // a redeal dialog, -1 starts a new deal through id 105 and -2 goes on to
            // DOWN_CARDS_FID. Otherwise DOWN_CARDS_FID is pushed directly.
            if (retake6(false, getId())) {
                mPm.putDialogFaze(-1, 105);
                mPm.putDialogFaze(-2, 
                        Fazes.DOWN_CARDS_FID);
            } else {
                mPm.pushFazeToStack(Fazes.DOWN_CARDS_FID);
            }
        }
    }
    
    /**
     * Completes the give-away. A human or remote widow winner's answer becomes the tender value,
     * each non-empty home pile goes to the player smart in its column, and the trick counters are
     * reset. Play then moves to LEAD_FID unless retake6 interrupts.
     */
    private final class MoveDownCards extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return MOVE_DOWN_CARDS_FID;
        }
        
        @Override
        public void run() {   
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            {
                 // Only human or remote winners answer through getHumanResponse. Resetting it to
                 // -1 afterwards matters because TenderWidow treats a response of -1 or less as no
                 // answer yet.
                 final PlayerSmart win = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdWinWidow);
                 if (win.isManualControl() || win.isRemoteControl()) {
                     status.valueTender = win.getHumanResponse();
                     win.setValueTender(status.valueTender);
                     win.setHumanResponse(-1);
                     
                     mGameListener.showPlayerTenderValue(win.getId(), status.valueTender, 
                             status.isGoldRound);
                 }
            }

            final Form form = new Form(getId(), status);
            form.values.put(status.playerIdWinWidow, 0);

            mGameListener.onSystemMessage(form);

            final int animation = mGameConfig.getAnimationMove();
            
            RelocateData relocateData = new RelocateData();
            
            // The blank view is hidden for every home pile, including empty ones, before empty
            // piles are skipped.
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME) {
                    mGameListener.setVisibleBlankView(0, 
                            smart.getId(), false);
                    if (smart.getCardsSize() == 0) {
                        continue;
                    }
                    
                    // The pile's cards go to every player smart whose column matches the pile's
                    // column.
                    for (Smart win : mPm.mSmartsMap.values()) {
                        if ((win.getName() == Smart.SMART_NAME_PLAYER) &&
                                (win.getColumn() == smart.getColumn())) {
                            
                            RelocateItem item = new RelocateItem();
                            item.srcSmartId = smart.getId();
                            item.targetSmartId = win.getId();
                            item.cards = new ArrayList<Card>(smart.getCards());
                            
                            relocateData.relocateItems.add(item); 
                        }
                    }
                }
            }
            
            mPm.relocateCardViews(relocateData, animation, true);
            
            // The move log is emptied and both undo and redo are disabled, so the card play that
            // follows starts with an empty log.
            mPm.mMoveLog.removeAllMoves();           
            mGameListener.setEnableUndoRedo(false, false);
            
            // Lead reads numCardDrawing as the card count of the current trick: it checks for 0
            // before the first card and for more than 2 when the trick is full. That is why both
            // counters restart from 0 here.
            status.numCardDrawing = 0;
            status.numMove = 0;
            
            // Same retake6 handling as in WidowMove, but both the -2 result and the direct path
            // lead to LEAD_FID.
            if (retake6(false, getId())) {
                mPm.putDialogFaze(-1, 105);
                mPm.putDialogFaze(-2, 
                        Fazes.LEAD_FID);
            } else {
                mPm.pushFazeToStack(Fazes.LEAD_FID);
            }
        }
    }
    
    /**
     * Returns the cards placed so far: every non-empty home pile is moved back into the mover's
     * hand and DOWN_CARDS_FID runs again. The move log is cleared and undo and redo are disabled
     * first.
     */
    private final class CancelDownCards extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return CANCEL_DOWN_CARDS_FID;
        }
        
        @Override
        public void run() {
            mPm.mMoveLog.removeAllMoves();          
            mGameListener.setEnableUndoRedo(false, false);
            
            
            final int animation = mGameConfig.getAnimationMove();
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            final PlayerSmart targetPlayer = 
                    (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);
            
            RelocateData relocateData = new RelocateData();
            
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME) {
                    if (smart.getCardsSize() == 0) {
                        continue;
                    }
                    final RelocateItem item = new RelocateItem();
                    item.srcSmartId = smart.getId();
                    item.targetSmartId = targetPlayer.getId();
                    item.cards = new ArrayList<Card>(smart.getCards());
                    
                    relocateData.relocateItems.add(item);
                    
                }
            }
            
            mPm.relocateCardViews(relocateData, animation, true);
            
            mPm.pushFazeToStack(Fazes.DOWN_CARDS_FID);
        }
    }
                
    /**
     * Handles one bidding turn per run. Apart from the end of bidding and the dialog path, which
     * returns to wait for an answer, it pushes itself again after moving status.playerIdMove to
     * the next player. Cases are tried in order: a forced first tender, the end after more than
     * one pass, skipping a player who has passed, and finally asking the player.
     */
    private final class TenderWidow extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return TENDER_WIDOW_FID;
        }
        
        @Override
        public void run() {
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            // The turn is announced before any branch, including the end-of-bidding branch.
            mGameListener.showTypeYourMove(status.playerIdMove, getId());
            PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);
            // первое взятие НЕ ПАСС
            if (status.playerIdWinWidow == 0) {
                // No widow winner is recorded yet, so the mover opens at 120 in a gold round or
                // 100 otherwise, without being asked, and becomes playerIdWinWidow.
                status.playerIdWinWidow = status.playerIdMove;
                status.valueTender = status.isGoldRound ? 
                        120 :
                        100;
                player.setValueTender(status.valueTender);
    
                mGameListener.showPlayerTenderValue(status.playerIdWinWidow, 
                        status.valueTender, 
                        status.isGoldRound);

                // The form is built from a copy whose playerIdWinWidow is 0, while the live status
                // keeps the new winner.
                ThousandStatus statusTmp = new ThousandStatus(status);
                statusTmp.playerIdWinWidow = 0;
                Form form = new Form(getId(), statusTmp);
                form.values.put(status.playerIdMove, 0);
    
                mGameListener.onSystemMessage(form);
                mPm.pushFazeToStack(Fazes.TENDER_WIDOW_FID);
                // numMove rises on every turn handed on, including turns of skipped players.
                ++status.numMove;
                status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
            } else if (status.countPass > 1) {
                // countPass above 1 ends the bidding. The winner becomes mover,
                // playerIdBeginDrawing and playerIdBeginRound in one step. Later phases depend on
                // this: Assign flags playerIdMove, while Calc reads that flag through
                // playerIdBeginRound.
                status.playerIdMove = status.playerIdWinWidow;
                status.playerIdBeginDrawing = status.playerIdWinWidow;
                status.playerIdBeginRound = status.playerIdWinWidow;
                mPm.pushFazeToStack(Fazes.WIDOW_OPEN_FID);
            } else if (player.getValueTender() == 0) {
                // A tender value of 0 marks a player who already answered with a pass. Dealing
                // starts every player at -1, so 0 comes from an earlier turn in this bidding, and
                // the player is skipped.
                mPm.pushFazeToStack(Fazes.TENDER_WIDOW_FID);
                ++status.numMove;
                status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
            } else {
                // widow() is called for every remaining player, but its answer is kept only for
                // smart-controlled players and in gold rounds. For a human outside a gold round,
                // the human's response replaces it.
                int rc = player.widow(status.valueTender);
                if (!player.isSmartControl() && !status.isGoldRound) {                
                    // A response of -1 or less means the human has not answered yet. If the tender
                    // value has reached getMaxWordLimitations, the player passes automatically;
                    // otherwise the tender dialog is shown and the run returns to wait.
                    if (player.getHumanResponse() <= -1) {
                        int maxWord = player.getMaxWordLimitations();
                        // Example: a tender value of 150 and a limit of 150 make the player pass
                        // without a dialog. The pass is counted in countPass and reported with 0.
                        if (status.valueTender >= maxWord) {                        
                            player.setValueTender(0);
                            ++status.countPass;
                            
                            mGameListener.showPlayerTenderValue(player.getId(), 0, 
                                    status.isGoldRound);

                            ThousandStatus statusTmp = new ThousandStatus(status);
                            statusTmp.valueTender = 0;
                            Form form = new Form(getId(), statusTmp);
                            form.values.put(player.getId(), 0);
                            mGameListener.onSystemMessage(form);

                            mPm.pushFazeToStack(Fazes.TENDER_WIDOW_FID);
                            ++status.numMove;
                            status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);

                            return;
                        } 
                        // With limits5 on and a limit above the current value, the dialog can go
                        // only one step up: a tender value of 110 and a limit of 150 give a
                        // maximum of 115.
                        boolean limit5 = mAgreement.getBool(R.string.config_key_thousand_limits5);
                        if (limit5 && maxWord > status.valueTender) {
                            maxWord = status.valueTender + 5;
                        }

                        ThousandGameDialog.DialogTenderWidow dialog = new ThousandGameDialog.DialogTenderWidow();
                        mPm.gameDialog = dialog;
                        dialog.smartId = player.getId();
                        dialog.currentTenderValue = status.valueTender;
                        dialog.maxTenderValue = maxWord;
                        dialog.step = 5;
                        // All three dialog results lead back to this faze. Its next run finds the
                        // answer in getHumanResponse and reaches the code after this block.
                        mPm.putDialogFaze(-1, Fazes.TENDER_WIDOW_FID);
                        mPm.putDialogFaze(-3, Fazes.TENDER_WIDOW_FID);
                        mPm.putDialogFaze(-2, Fazes.TENDER_WIDOW_FID);
                        mGameListener.showGameDialog(dialog);

                        return;
                    } 
                    // The answer is consumed and reset to -1, so this player's next turn asks
                    // again.
                    rc = player.getHumanResponse();
                    player.setHumanResponse(-1);
                }

                // In a gold round every answer becomes 0. After the forced opening each other
                // player therefore passes, and countPass grows with each turn.
                if (status.isGoldRound) {
                    rc = 0;
                }
                // A positive answer becomes the new tender value, and its player becomes the widow
                // winner. An answer of 0 or less counts as a pass.
                if (rc > 0) {
                    status.playerIdWinWidow = player.getId();
                    status.valueTender = rc;
                } else {
                    ++status.countPass;
                }

                // The player keeps the answer as their own tender value; the skip branch checks
                // this value on later turns.
                player.setValueTender(rc);
                
                mGameListener.showPlayerTenderValue(player.getId(), rc, 
                        status.isGoldRound);

                // The copy carries this player's answer as valueTender, so the form reports the
                // answer rather than the standing tender value.
                ThousandStatus statusTmp = new ThousandStatus(status);
                statusTmp.valueTender = rc;
                final Form form = new Form(getId(), statusTmp);
                form.values.put(player.getId(), 0);

                mGameListener.onSystemMessage(form);
               
                ++status.numMove;
                status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);

                mPm.pushFazeToStack(Fazes.TENDER_WIDOW_FID);

            }
        }
    }
        
    /**
     * Turns the home piles face up, then applies two optional redeal rules for the mover. If
     * neither rule offers a redeal, it shows DialogTenderFinish with -1 bound to WIDOW_MOVE_FID
     * and records the home cards in mLastTrick.
     */
    private final class WidowOpen extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return WIDOW_OPEN_FID;
        }
        
        @Override
        public void run() {
            // Each pile is relocated onto itself with toFace true and inversion false; startOffset
            // is set to 0 before the call.
            RelocateData relocateData = new RelocateData(1);
            
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME) {
                    RelocateItem item = new RelocateItem();
                    item.srcSmartId = smart.getId();
                    item.targetSmartId = item.srcSmartId;
                    item.cards = new ArrayList<Card>(smart.getCards());
                    item.inversion = false;
                    item.toFace = true;
                    relocateData.relocateItems.add(item);
                }
            }
            relocateData.startOffset = 0;
            mPm.relocateCardViews(relocateData, mGameConfig.getAnimationMove(), false);

            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            // flag lets the redeal checks below run. With retake5 on, they run only when the mover
            // is also playerIdBeginDrawing.
            boolean flag = false;
            {
                flag = true;
                if (mAgreement.getBool(R.string.config_key_thousand_retake5)) {
                    if (status.playerIdMove != status.playerIdBeginDrawing) {
                        flag = false;
                    }
                }
            }
            
            {
                // retake1 sums the weights of all home cards. If the sum is below the configured
                // minimum and player.redealing agrees, a redeal dialog is shown: -2 goes to
                // WIDOW_MOVE_FID and -1 to a new deal through 105. Example: a minimum of 14 and
                // home cards weighing 13 in all offer the redeal.
                int key = R.string.config_key_thousand_retake1;
                if (flag && mAgreement.getBool(key)) {
                    int value = 0;
                    for (Smart smart : mPm.mSmartsMap.values()) {
                        if (smart.getName() == Smart.SMART_NAME_HOME) {
                            for (Card card : smart.getCards()) {
                                value += card.getWeight();
                            }
                        }
                    }

                    PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);

                    // The minimum is read through a second key derived from the rule's key, and it
                    // is also passed to the dialog and the form.
                    String keyNumber = mAgreement.getKeyNumberStr(key);
                    int min = mAgreement.getInt(keyNumber);
                    if (value < min && player.redealing(key)) {
                        // скидываем карты на руки
                        mPm.putDialogFaze(-2, WIDOW_MOVE_FID);
                        mPm.putDialogFaze(-1, 105);
    
                        ThousandGameDialog.DialogRedealing data = new ThousandGameDialog.DialogRedealing();
                        mPm.gameDialog = data;
                        data.smartId = player.getId();
                        data.redealingId = key;
                        data.manual = !player.isSmartControl();
                        data.value = min;
                        mGameListener.showGameDialog(data);

                        // The form carries BIT_REDEALING1 with the minimum as the mover's value.
                        // Returning here skips the nines check, the finish dialog and
                        // fixingLastTrick.
                        Form form = new Form(getId(), status);
                        form.values.put(player.getId(), min);
                        form.fazeBit = Fazes.BIT_REDEALING1;
                        mGameListener.onSystemMessage(form);
                        return;
                    }
                }
            }
            
            {            
                // retake3 counts TYPE_NINE cards across the home piles. Two or more, with the
                // player's consent through redealing, give the same dialog bindings, tagged
                // BIT_REDEALING3 and with no minimum.
                int key = R.string.config_key_thousand_retake3;
                if (flag && mAgreement.getBool(key)) {
                    int value = 0;
                    for (Smart smart : mPm.mSmartsMap.values()) {
                        if (smart.getName() == Smart.SMART_NAME_HOME) {
                            for (Card card : smart.getCards()) {
                                value += card.getType() == Card.TYPE_NINE ? 1 : 0;
                            }
                        }
                    }
                    
                    PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);                
                    if (value > 1 && player.redealing(key)) {
                        // скидываем карты на руки
                        mPm.putDialogFaze(-2, WIDOW_MOVE_FID);
                        mPm.putDialogFaze(-1, 105);
    
                        ThousandGameDialog.DialogRedealing data = new ThousandGameDialog.DialogRedealing();
                        mPm.gameDialog = data;
                        data.smartId = player.getId();
                        data.redealingId = key;
                        data.manual = !player.isSmartControl();
                        mGameListener.showGameDialog(data);

                        Form form = new Form(getId(), status);
                        form.values.put(player.getId(), 0);
                        form.fazeBit = Fazes.BIT_REDEALING3;
                        mGameListener.onSystemMessage(form);
                        return;
                    }
                } 
            }
            
            PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);
            
            // Reached only when no redeal was offered. Only -1 is bound, and it leads to
            // WIDOW_MOVE_FID.
            ThousandGameDialog.DialogTenderFinish data = new ThousandGameDialog.DialogTenderFinish();
            mPm.gameDialog = data;
            data.smartId = status.playerIdMove;
            data.manual = !player.isSmartControl();
            
            mPm.putDialogFaze(-1, Fazes.WIDOW_MOVE_FID);
            
            mGameListener.showGameDialog(data); 
            
            // Called after the dialog is shown, while the home cards are still on their piles;
            // WidowMove moves them later.
            fixingLastTrick();
        }
        
        /**
         * Records the first card of each non-empty home pile as the last trick, with winner 0 and
         * trump 0.
         */
        void fixingLastTrick() {
            mPm.mLastTrick.smartIdWinTrick = 0;
            mPm.mLastTrick.suitTrump = 0;
            mPm.mLastTrick.listCardsId.clear();
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME && 
                        smart.getCardsSize() != 0) {
                    mPm.mLastTrick.listCardsId.add(Integer.valueOf(
                            smart.getFirstCard().getId()));
                }
            }
        }
    }

    
    /**
     * Counts TYPE_NINE cards in each player's hand. For the first hand with more than three whose
     * player agrees through redealing, it shows a redeal dialog, sends a BIT_REDEALING4 form under
     * fid, and returns true so that the caller binds the dialog results. The check runs when
     * retake6 is on, or when retake is true and retake4 is on; Redealing passes true, while
     * WidowMove and MoveDownCards pass false.
     */
    private boolean retake6(boolean retake, int fid) {
        {
            int key4 = R.string.config_key_thousand_retake4;
            int key6 = R.string.config_key_thousand_retake6;
            boolean execute = (retake && mAgreement.getBool(key4)) || mAgreement.getBool(key6);
                        
            if (execute) {
                int value = 0;
                // With retake5 on, only the round starter's hand is checked.
                boolean redealingOnly100 = mAgreement.getBool(
                        R.string.config_key_thousand_retake5);
                
                final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
                for (Smart smart : mPm.mSmartsMap.values()) {
                    if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                        PlayerSmart player = (PlayerSmart)smart;
                        
                        if (redealingOnly100 && (player.getId() != status.playerIdBeginRound)) {
                            if (App.i().DEBUG) {
                                Log.d(TAG, "FRedealing redealingOnly100");
                            }                            
                            continue;
                        }
                        
                        for (Card card : smart.getCards()) {
                            value += card.getType() == Card.TYPE_NINE ? 1 : 0;
                        }
                        
                        // Example: four nines in one hand give 4, which is above 3; three nines do
                        // not qualify.
                        if (value > 3) {
                            // redealing is asked with key6 only when it returns false for key4.
                            if (player.redealing(key4) || player.redealing(key6)) {
                                if (App.i().DEBUG) {
                                    Log.d(TAG, "redealing 4 nine on hands");
                                }
                                
                                // A smart-controlled player's hand is turned up through
                                // getOpenCardsData before the dialog; a human's hand is left as it
                                // is.
                                if (player.isSmartControl()) {
                                    // показать карты с руки
                                    RelocateData relocateData = 
                                        Util.getOpenCardsData(player);
                                    
                                    mPm.relocateCardViews(relocateData, 
                                            mGameConfig.getAnimationMove(), false);
                                }
                                
                                ThousandGameDialog.DialogRedealing data = new ThousandGameDialog.DialogRedealing();
                                mPm.gameDialog = data;
                                data.smartId = player.getId();
                                data.redealingId = key4;
                                data.manual = !player.isSmartControl();                        
                                mGameListener.showGameDialog(data);

                                Form form = new Form(fid, status);
                                form.values.put(player.getId(), 0);
                                form.fazeBit = Fazes.BIT_REDEALING4;
                                mGameListener.onSystemMessage(form);
                                return true;
                            }
                        }
                        // The count is reset for each player, so nines from different hands never
                        // add up.
                        value = 0;
                    }
                }                
            }            
        }
        
        return false;
    }
        
    /**
     * First faze after Dealing. It clears the bidding fields, then offers a redeal when a player's
     * hand weight is below the retake2 minimum or when retake6 fires. If neither happens, it
     * pushes TENDER_WIDOW_FID.
     */
    private final class Redealing extends Faze {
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
            // The bindings are made before any check, so a dialog from either check, including the
            // one inside retake6, leads to a new deal on -1 or to bidding on -2.
            mPm.putDialogFaze(-1, 105);
            mPm.putDialogFaze(-2, Fazes.TENDER_WIDOW_FID);
                        
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            // Resetting playerIdWinWidow to 0 makes TenderWidow's first turn the forced opening;
            // countPass restarts at 0.
            status.playerIdWinWidow = 0;
            status.valueTender = 0;
            status.countPass = 0;
            
            {
                boolean redealingOnly100 = mAgreement.getBool(
                        R.string.config_key_thousand_retake5);
                
                int key = R.string.config_key_thousand_retake2;
                if (mAgreement.getBool(key)) {
                    int value = 0;
                    
                    for (Smart smart : mPm.mSmartsMap.values()) {
                        if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                            PlayerSmart player = (PlayerSmart)smart;
                            
                            // With retake5 on, only the round starter's hand is checked.
                            if (redealingOnly100 && (player.getId()!= status.playerIdBeginRound)) {
                                if (App.i().DEBUG) {
                                    Log.d(TAG, "FRedealing redealingOnly100");
                                }                            
                                continue;
                            }
                            // Example: a minimum of 14 and a hand whose weights add up to 12 offer
                            // the redeal, provided player.redealing agrees. The form carries the
                            // minimum with BIT_REDEALING2.
                            for (Card card : smart.getCards()) {
                                value += card.getWeight();
                            }
                            
                            String keyNumber = mAgreement.getKeyNumberStr(key);
                            int min = mAgreement.getInt(keyNumber);
                            if (value < min && player.redealing(key)) {
                                if (player.isSmartControl()) {
                                    // показать карты с руки
                                    RelocateData relocateData = 
                                            Util.getOpenCardsData(player);

                                    mPm.relocateCardViews(relocateData, 
                                            mGameConfig.getAnimationMove(), false);
                                }
                                
                                ThousandGameDialog.DialogRedealing data = new ThousandGameDialog.DialogRedealing();
                                mPm.gameDialog = data;
                                data.smartId = player.getId();
                                data.redealingId = key;
                                data.manual = !player.isSmartControl();
                                data.value = min;
                                mGameListener.showGameDialog(data);

                                Form form = new Form(getId(), status);
                                form.values.put(player.getId(), min);
                                form.fazeBit = Fazes.BIT_REDEALING2;
                                mGameListener.onSystemMessage(form);
                                return;
                            }
                            // Reset for each player, so hand weights are never summed across
                            // players.
                            value = 0;
                        }
                    }
                }                
            }
            
            // A true result from retake6 means its dialog is up and the bindings made above decide
            // what follows.
            if (!retake6(true, getId())) {
                mPm.pushFazeToStack(Fazes.TENDER_WIDOW_FID);
            }
        }
    }
            
    /**
     * Moves the finished trick from the home piles to the trick pile bound to
     * playerIdBeginDrawing, whom Calc has just set to the trick winner, then returns to LEAD_FID.
     */
    private final class MoveTrick extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return MOVE_TRICK_FID;
        }
        
        @Override
        public void run() {
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();

            final int animation = mGameConfig.getAnimationMove();            

            PlayerSmart p = (PlayerSmart)mPm.mSmartsMap.get(
                    status.playerIdBeginDrawing);
            Smart win = (Smart)mPm.mSmartsMap.get(p.getBindTrickId());

            RelocateData relocateData = new RelocateData();

            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME &&
                        smart.getCardsSize() != 0) {

                    // setWhose is called on each pile's first card only, while the relocation item
                    // moves the whole pile.
                    smart.getFirstCard().setWhose(win.getId());

                    RelocateItem item = new RelocateItem();
                    item.srcSmartId = smart.getId();
                    item.targetSmartId = win.getId();
                    item.cards = new ArrayList<Card>(smart.getCards());

                    relocateData.relocateItems.add(item);
                }
            }
            mPm.relocateCardViews(relocateData, animation, true);

            mPm.pushFazeToStack(Fazes.LEAD_FID);
        }
    }
        
    /**
     * Plays one card per run. A smart-controlled mover's card is chosen and animated here; a
     * human's card is either awaited or already on the pile. After each card the trump check runs,
     * numCardDrawing and numMove rise, the turn passes on and LEAD_FID is pushed again. Once three
     * cards are down, CALC_FID takes over.
     */
    private final class Lead extends Faze {
        /**
         * Set at the start of run and read by chekTramp.
         */
        ThousandStatus status;

        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return LEAD_FID;
        }
        
        /**
         * Returns the points for declaring trump with the given card, or 0, and updates the trump
         * fields of status along the way. It applies only to the first card of a trick, when the
         * mover is playerIdBeginDrawing, and only when trumps1 is on or the first getVolCards
         * count for the mover is non-zero.
         */
        private int chekTramp(Card card) {
            int score = 0;

            if (card != null && status.playerIdBeginDrawing == status.playerIdMove) {
                Cards pOfC = mPm.getPackOfCards();

                String key = mAgreement.getKeyStr(R.string.config_key_thousand_trumps1);
                
                if ((!mAgreement.getBool(key) && 
                        pOfC.getVolCards(0, 
                                0, 
                                16, status.playerIdMove) != 0) || 
                        
                        mAgreement.getBool(key)
                        ) {
                    // A card of type 12 or 13 makes its suit trump when the mover's combined
                    // getVolCards count for types 13 and 12 in that suit is positive. The points
                    // are Util.getSuitWeight for that suit, and playerIdSetAceTrump is cleared.
                    int t = card.getType();
                    if (t == 12 || t == 13) {
                        int s = card.getSuit();
                        if (pOfC.getVolCards(13, s,
                                1, 
                                status.playerIdMove) + 
                                    pOfC.getVolCards(12, s,
                                            1, status.playerIdMove) > 0) {

                            score = Util.getSuitWeight(s);
                            status.suitTrump = card.getSuit();
                            status.playerIdSetTramp = status.playerIdMove;
                            status.playerIdSetAceTrump = 0;
                        }
                    }

                    // When the card is TYPE_ACE, the getVolCards count for type 14 is 3 and
                    // trumps3 is on, the score is 200 instead. The suit trump is cleared and the
                    // mover is recorded in playerIdSetAceTrump; this overrides the suit case above
                    // if both apply.
                    if (card.getType() == Card.TYPE_ACE &&
                            pOfC.getVolCards(14, 
                                    0,
                                        1, 
                                        status.playerIdMove) == 3 &&
                            mAgreement.getBool(R.string.config_key_thousand_trumps3)) {
                        
                        score = 200;
                        status.suitTrump = 0;
                        status.playerIdSetTramp = 0;
                        status.playerIdSetAceTrump = status.playerIdMove;

                    }
                }
            }
            return score;
        }
        
        @Override
        public void run() {
            status = (ThousandStatus)mPm.mReferee.getStatus();
            PlayerSmart smartMove = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);
            
            // Offered at most once per deal. It applies only before the first card of a trick,
            // when the mover holds more than one card, every home pile is empty, and mIgnoreAllMy
            // is still false; Dealing resets that flag.
            if (!mPm.mIgnoreAllMy && status.numCardDrawing == 0 && smartMove.getCardsSize() > 1) {
                int cardsCount = 0;
                for (Smart smart : mPm.mSmartsMap.values()) {
                    if (smart.getName() == Smart.SMART_NAME_HOME) {
                        cardsCount += smart.getCardsSize();
                    }
                }
                
                // проверяем на аллямои
                if (cardsCount == 0) {
                    // When checkMyAllTrick is true, the faze stack is cleared and mIgnoreAllMy is
                    // set. Then -1 leads to ALL_MY_FID and -2 back to LEAD_FID, whose next run
                    // skips this offer.
                    if (smartMove.checkMyAllTrick()) {
                        mGameListener.showTypeYourMove(status.playerIdMove, 0);
                        mPm.getStackFaze().clear();
                        mPm.mIgnoreAllMy = true;
                        final ThousandGameDialog.DialogAllMy data = new ThousandGameDialog.DialogAllMy();
                        mPm.gameDialog = data;
                        data.smartId = smartMove.getId();
                        data.smartControl = smartMove.isSmartControl();
                        
                        mPm.putDialogFaze(-1, 
                                Fazes.ALL_MY_FID);
                        mPm.putDialogFaze(-2, 
                                Fazes.LEAD_FID);
                        
                        mGameListener.showGameDialog(data);
                        Log.d(TAG, "Lead 4");
                        return;
                    }
                }
            }
            
            // numCardDrawing above 2 means three cards are down, which happens after three runs
            // starting from 0, so the trick goes to Calc.
            if (status.numCardDrawing > 2) {
                mPm.pushFazeToStack(Fazes.CALC_FID);
                Log.d(TAG, "Lead 3");
            } else {
                
                // The mover's bound home pile receives the played card, and only its blank view is
                // shown.
                Smart win = (Smart)mPm.mSmartsMap.get(smartMove.getBindHomeId());

                for (Smart smart : mPm.mSmartsMap.values()) {
                    if (smart.getName() == Smart.SMART_NAME_HOME) {
                        mGameListener.setVisibleBlankView(status.playerIdMove, 
                                smart.getId(), 
                                smart.getId() == smartMove.getBindHomeId());
                    }
                }
                
                if (!smartMove.isManualControl() && !smartMove.isRemoteControl()) {
                    mGameListener.showTypeYourMove(status.playerIdMove, getId());
                    // lead() picks the card, which is turned face up before the move is recorded.
                    final Card card = smartMove.lead();
                    
                    card.setAttr(Card.FLAG_FACE, true);
                    
                    Move move = new Move(smartMove.getId(), win.getId(), card);
                    // A copy of the status from before referee.move becomes the move's current
                    // status, and a copy from after FMove runs becomes its future status. Undo
                    // restores the first and Redo the second.
                    move.setCurrentStatus(new ThousandStatus(mPm.mReferee.getStatus()));
                    mPm.mReferee.move(smartMove.getId(), win.getId());
                    FMove fm = new FMove(move);
                    fm.run();
                    move.setFutureStatus(new ThousandStatus(mPm.mReferee.getStatus()));

                    // The trump check runs after the move, on the card just played. Any points go
                    // to the mover's score, are shown with showDeclaringTrump and are reported in
                    // a form.
                    int score = chekTramp(card);
                    if (score > 0) {
                        smartMove.setScore(smartMove.getScore() + score);
                        
                        mGameListener.showDeclaringTrump(mPm.mPlayerSmartsId, status);

                        final Form form = new Form(getId(), status);
                        form.values.put(smartMove.getId(), score);
                        mGameListener.onSystemMessage(form);
                    }

                    ++status.numCardDrawing;
                    ++status.numMove;
                    status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
                    mPm.pushFazeToStack(Fazes.LEAD_FID);
                    Log.d(TAG, "Lead 6");
                } else {
                    // For a human or remote mover, an empty bound pile means no card yet: LEAD_FID
                    // is stored as the awaited move and nothing is pushed. A card on the pile
                    // means it has been played, and it is checked and counted like a smart mover's
                    // card.
                    if (win.getCardsSize() == 0) {
                        mPm.mFazeMove = new GameManager.FazeItem(LEAD_FID);
                        mGameListener.showTypeYourMove(status.playerIdMove, getId());
                        Log.d(TAG, "Lead 5");
                    } else {
                        int score = chekTramp(win.getFirstCard());
                        if (score > 0) {
                            smartMove.setScore(smartMove.getScore() + score);
                            
                            mGameListener.showDeclaringTrump(mPm.mPlayerSmartsId, status);

                            Form form = new Form(getId(), status);
                            form.values.put(smartMove.getId(), score);
                            mGameListener.onSystemMessage(form);
                        }

                        ++status.numCardDrawing;
                        ++status.numMove;
                        status.playerIdMove = Util.getNextPlayerId(status.playerIdMove);
                        mPm.pushFazeToStack(Fazes.LEAD_FID);
                        Log.d(TAG, "Lead 2");
                    }
                }
            }
        }
    }
        
    /**
     * Scores after every trick and at the end of a deal. While cards remain, it credits the trick
     * winner and leads to MoveTrick. On the last trick, after an assign or after AllMy, it scores
     * the round for every player, applies the optional fines and 880 rules, rotates the dealer,
     * and then starts a new deal or ends the game.
     */
    private final class Calc extends Faze {
        ThousandStatus status;
        Cards pOfC;

        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return CALC_FID;
        }
        
        @Override
        public void run() {
            // Kept in fields because whsTrick, calTrick and the scoring helpers read them.
            pOfC = mPm.getPackOfCards();
            status = (ThousandStatus)mPm.mReferee.getStatus();

            // The flag Assign writes for this round. It is read for playerIdBeginRound; when set,
            // trick scoring is skipped and the round is settled at once.
            boolean assign = mPm.mScoresheet.getBool(status.numRound, status.playerIdBeginRound,
                    4, 
                    1);

            // After AllMy every card has already been scored, so both trick branches are skipped.
            if (!mPm.allMy) {
                if ((pOfC.getVolCards(
                        0, 
                        0, 
                        1, 
                        0) > 0) && !assign) {       // проверка на последний ход

                    // The trick value is the sum of the first-card weights on the home piles and
                    // is credited to the winner. The winner also leads the next trick, with
                    // numCardDrawing back at 0.
                    final int playerIdWinTrick = whsTrick();
                    final PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(playerIdWinTrick);
                    final int valueTrick = calTrick();
                    final int score = player.getScore() + valueTrick;
                    player.setScore(score);
                    status.playerIdMove = playerIdWinTrick;
                    status.playerIdBeginDrawing = playerIdWinTrick;
                    status.numCardDrawing = 0;
                    ++status.numMove;
                    // With isDialogTrickFinish on, a tap dialog is shown with -1 bound to
                    // MOVE_TRICK_FID; otherwise that faze is pushed directly.
                    if (mGameConfig.isDialogTrickFinish()) {
                        mPm.putDialogFaze(-1, MOVE_TRICK_FID);
                        mPm.mVisibleTapDialog = true;
                        mGameListener.showTapDialog();
                    } else {
                        mPm.pushFazeToStack(Fazes.MOVE_TRICK_FID);
                    }
                    final ArrayList<Integer> playersId = new ArrayList<Integer>(1);
                    playersId.add(playerIdWinTrick);
                    
                    mGameListener.setPlayerBar(playersId, status);
                    // The home piles still hold the trick here, and fixingLastTrick reads their
                    // first cards.
                    fixingLastTrick(playerIdWinTrick, status.suitTrump);

                    final Form form = new Form(getId(), status);
                    form.values.put(playerIdWinTrick, valueTrick);
                    form.fazeBit = Fazes.BIT_CALC1;
                    mGameListener.onSystemMessage(form);

                    return;
                } 
                // The count above found nothing. If a card for playerIdBeginDrawing is still
                // found, this is the final trick: it is scored and recorded but not moved, and the
                // round settlement below follows.
                if (!assign && pOfC.getCard(0, 
                        0, 
                        2, status.playerIdBeginDrawing) != null) {

                    final int playerIdWinTrick = whsTrick();
                    final PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(playerIdWinTrick);
                    final int valueTrick = calTrick();
                    final int score = player.getScore() + valueTrick;
                    player.setScore(score);

                    fixingLastTrick(playerIdWinTrick, status.suitTrump);

                    final Form form = new Form(getId(), status);
                    form.values.put(playerIdWinTrick, valueTrick);
                    form.fazeBit = Fazes.BIT_CALC1;
                    mGameListener.onSystemMessage(form);
                }
            }

            mGameListener.setPlayerBar(mPm.mPlayerSmartsId, status);

            // allMy is cleared here, once this run has used it.
            mPm.allMy = false;
            
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() != Smart.SMART_NAME_PLAYER) {
                    continue;
                }
                
                final PlayerSmart player = (PlayerSmart)smart;
                int playerId = smart.getId();

                // Every player's flag at indices 6, 1 records whether this round was a gold round.
                mPm.mScoresheet.setBool(status.numRound, playerId, 
                        6, 
                        1, status.isGoldRound);

                // Non-starters are scored as passing players and the starter as the player who
                // took the widow. Index 7 stores the starter's tender value, negated when the
                // result was negative: a failed 120 with a penalty gives -120.
                if (playerId != status.playerIdBeginRound) {
                    calculatePlayerPass(player);
                } else { // ходил
                    int rate = calculatePlayerPlay(player);
                    statisticsPlayerPlay(player);
                    
                    int offerRate = status.valueTender;
                    if (rate < 0) {
                        offerRate *= -1;
                    }
                    mPm.mScoresheet.setValue(status.numRound, playerId, 
                        7, offerRate);
                }
                // tipper runs after addScore has written the player's total for this round.
                tipper(playerId);
            }
                     
            // The game ends when the starter's total for this round is 1000 or more. addScore lets
            // a total past 880 stand only for a starter who was already flagged in the previous
            // round.
            if (mPm.mScoresheet.getValue(status.numRound, status.playerIdBeginRound, 
                    1) >= 1000) {
                doGameOver();             
            } else {        
                Form form;
                {
                    // limits1 looks for the first player whose total went from below 880 to
                    // exactly 880 this round. Each of the two players after that one who was at
                    // 880 both last round and this round loses it through loseBarrel with -120.
                    if (mAgreement.getBool(R.string.config_key_thousand_limits1)) {
                        int playerId = 0;
                        for (Smart smart : mPm.mSmartsMap.values()) {
                            if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                                playerId = ((PlayerSmart)smart).getId();
                                if (isJampToBarel(playerId)) {
                                    break;
                                }
                                playerId = 0;
                            }
                        }

                        if (playerId > 0) {
                            // prevId is reached by stepping forward twice from playerId.
                            int nextId = Util.getNextPlayerId(playerId);
                            int prevId = Util.getNextPlayerId(nextId);
                            if (isSittingOnBarrel(nextId)) {
                                loseBarrel(nextId, -120);
                                form = new Form(getId(), status);
                                form.fazeBit = Fazes.BIT_CALC10;
                                form.values.put(nextId, 0);
                                mGameListener.onSystemMessage(form);
                            }
                            if (isSittingOnBarrel(prevId)) {
                                loseBarrel(prevId, -120);
                                form = new Form(getId(), status);
                                form.fazeBit = Fazes.BIT_CALC10;
                                form.values.put(prevId, 0);
                                mGameListener.onSystemMessage(form);
                            }
                        }                    
                    }
                }
                
                {
                    // limits2: when two or more players are at exactly 880 this round, each of
                    // them is set back to 760 by jampAndLoseBarrel.
                    if (mAgreement.getBool(R.string.config_key_thousand_limits2)) {
                        ArrayList<Integer> playersId = new ArrayList<Integer>(3);
                        for (Smart smart : mPm.mSmartsMap.values()) {
                            if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                                int playerId = ((PlayerSmart)smart).getId();
                                if (mPm.mScoresheet.getValue(status.numRound, playerId, 
                                        1) == 880) {
                                    playersId.add(Integer.valueOf(playerId));
                                }
                            }
                        }

                        if (playersId.size() > 1) {
                            for (Integer playerId : playersId) {
                                jampAndLoseBarrel(playerId);
                                form = new Form(getId(), status);
                                form.fazeBit = Fazes.BIT_CALC9;
                                form.values.put(playerId, 0);
                                mGameListener.onSystemMessage(form);
                            }
                        }                
                    }                    
                }
                {
                    // Always applied: a player at 880 in this round and in the three before it
                    // loses it with -120.
                    for (Smart smart : mPm.mSmartsMap.values()) {
                        if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                            int playerId = ((PlayerSmart)smart).getId();
                            if (isThreeRoundOnBarrel(playerId)) {
                                loseBarrel(playerId, -120);
                                form = new Form(getId(), status);
                                form.fazeBit = Fazes.BIT_CALC8;
                                form.values.put(playerId, 0);
                                mGameListener.onSystemMessage(form);
                            }
                        }
                    }
                }
                
                {
                    // fines5: when a player's flags at indices 0, 4 sum to 3 or more, the total is
                    // set to 0 and fillBoll clears those flags. These flags are set by loseBarrel,
                    // by jampAndLoseBarrel and by a failed play from 880.
                    if (mAgreement.getBool(R.string.config_key_thousand_fines5)) {
                        for (Smart smart : mPm.mSmartsMap.values()) {
                            if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                                int playerId = ((PlayerSmart)smart).getId();
                                if (mPm.mScoresheet.calculateColumnSum(playerId, 
                                        0, 
                                        4) >= 3) {
                                    mPm.mScoresheet.setValue(status.numRound, 
                                            playerId, 1, 0);
                                    mPm.mScoresheet.fillBoll(playerId, 
                                            0, 
                                            4, false);
                                    
                                    form = new Form(getId(), status);
                                    form.fazeBit = Fazes.BIT_CALC7;
                                    form.values.put(playerId, 0);
                                    mGameListener.onSystemMessage(form);
                                }
                            }
                        }
                    }
                }
                
                {
                    // With dark1 on and a gold round, numGoldRound counts gold rounds. Once it
                    // passes 2 with dark2 on, gold rounds end if isPlayingGoldRound was set by a
                    // won gold round. Otherwise the count restarts and one round index is skipped
                    // with every total there set to 0, so addScore starts the next round from 0.
                    // Without dark2, gold rounds end after the third.
                    if (mAgreement.getBool(R.string.config_key_thousand_dark1)
                            && status.isGoldRound) {
                        ++status.numGoldRound;
                        if (mAgreement.getBool(R.string.config_key_thousand_dark2)) {
                            if (status.numGoldRound > 2) {
                                if (status.isPlayingGoldRound) {
                                    status.isGoldRound = false;
                                } else {
                                    status.numGoldRound = 0;
                                    ++status.numRound;

                                    for (Smart smart : mPm.mSmartsMap.values()) {
                                        if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                                            int playerId = smart.getId();
                                            mPm.mScoresheet.setValue(status.numRound, 
                                                    playerId, 1, 0);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (status.numGoldRound > 2) {
                                status.isGoldRound = false;
                            }
                        }
                    } 
                }

                // The dealer moves to the next player; Dealing copies playerIdDealing into
                // playerIdBeginRound and playerIdMove.
                status.numRound++;
                status.playerIdDealing = Util.getNextPlayerId(status.playerIdDealing);

                mGameListener.fillScoresheet(mPm.mPlayerSmartsId, mPm.mScoresheet);
                mGameListener.showTypeYourMove(status.playerIdMove, getId());
                {
                    // After an assign no dialog is shown and a new deal (105) is pushed at once.
                    // Otherwise DialogRoundFinish is shown with -1 bound to 105.
                    if (assign) {
                        form = new Form(getId(), status);
                        form.fazeBit = Fazes.BIT_CALC3;
                        form.values.put(status.playerIdBeginRound, 0);

                        mGameListener.onSystemMessage(form);

                        mPm.pushFazeToStack(105);
                    } else {
                        ThousandGameDialog.DialogRoundFinish data = new ThousandGameDialog.DialogRoundFinish();
                        mPm.gameDialog = data;
                        data.smartId = status.playerIdBeginRound;
                        PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdBeginRound);
                        final int playerScore = mPm.getAgreementManager()
                                .roundScorePlayerPlay(player.getScore());
                        // scored is true when roundScorePlayerPlay of the starter's score reaches
                        // the tender value.
                        data.scored = playerScore >= status.valueTender;

                        mPm.putDialogFaze(-1, 105);
                        mGameListener.showGameDialog(data);

                        form = new Form(getId(), status);
                        form.fazeBit = Fazes.BIT_CALC4;
                        int playerId = status.playerIdBeginRound;
                        // The form lists the scores of three players, starting with the starter
                        // and following getNextPlayerId.
                        for (int i = 0; i < 3; i++) {
                            player = (PlayerSmart)mPm.mSmartsMap.get(playerId);
                            form.values.append(playerId, player.getScore());
                            playerId = Util.getNextPlayerId(playerId);
                        }
                        mGameListener.onSystemMessage(form);
                    }
                }
            }            
        }
        
        /**
         * Scores the starter and returns the rate after adding it through addScore. Meeting the
         * tender earns the tender value, doubled in a gold round, which also sets
         * isPlayingGoldRound. Falling short costs getAssignValue(false), except in assigned rounds
         * where no penalty applies. Example: a tender of 120 and a rounded score of 130 give 120,
         * or 240 in a gold round.
         */
        private int calculatePlayerPlay(PlayerSmart player) {
            int playerId = player.getId();
            final int playerRound = mPm.getAgreementManager()
                    .roundScorePlayerPlay(player.getScore());
            Log.d(TAG, "playerScore=" + (playerRound));
            
            int rate = 0;
            
            if (status.valueTender > playerRound) {
                rate = 0;
                // Assigned round: a distribution2 of 0 gives no penalty (rate 0). A value of 2
                // penalises only once the flags at 4, 1 sum to 3 or more, calling removeAliveBool
                // on index 4 unless painting4 is on. Any other non-zero value always penalises.
                if (mPm.mScoresheet.getBool(status.numRound, playerId, 
                        4, 
                        1)) {
                    if (mPm.getAgreementManager().getDistribution2() != 0) {
                        boolean penalty = false;
                        
                        int assignCount = mPm.mScoresheet.calculateColumnSum(playerId, 
                                4, 
                                1);
                        
                        if (mPm.getAgreementManager().getDistribution2() == 2) {
                            if (assignCount >= 3) {
                                if (!mAgreement.getBool(R.string.config_key_thousand_painting4)) {
                                    mPm.mScoresheet.removeAliveBool(playerId, 
                                            4);
                                }
                                penalty = true;
                            }
                        } else {
                            penalty = true;
                        }
                        if (penalty) {
                            rate = getAssignValue(false) * -1;
                        }
                    }
                } else {
                    // Not assigned: a shortfall always costs the full value, for example -120 for
                    // a tender of 120, or -240 in a gold round.
                    rate = getAssignValue(false) * -1;
                }
                
                // A loss while last round's total was 880 removes that mark: removeAliveBool runs
                // on index 0, the flag at 0, 4 is set, and setBarrel(false) is called.
                if (rate < 0 && 
                    mPm.mScoresheet.getValue(status.numRound - 1, playerId, 
                            1) == 880) {
                    mPm.mScoresheet.removeAliveBool(playerId, 
                            0);
                    mPm.mScoresheet.setBool(status.numRound, playerId,
                            0, 
                            4, true);
                    
                    player.setBarrel(false);
                }                             
            } else {
                rate = status.valueTender;
                if (status.isGoldRound) {
                    rate = status.valueTender * 2;
                    status.isPlayingGoldRound = true;
                }
            }           
           
            addScore(playerId, rate);
            return rate;
        }
        
        /**
         * Updates the starter's accuracyOfOrders as 1000 times one minus the relative miss. It is
         * averaged with the stored value when that value is positive and replaces it otherwise.
         * Example: a tender of 120 and a score of 90 give (1 - 30/120) * 1000 = 750, so a stored
         * 850 becomes 800. A score above twice the tender gives a negative value, which the next
         * call replaces rather than averages.
         */
        private void statisticsPlayerPlay(PlayerSmart player) {
            PlayerSmart.Data data = player.getData();
            ++data.ownGameCount;
            
            float accuracyOfOrders = Math.abs(status.valueTender - player.getScore());
            accuracyOfOrders /= status.valueTender;
            accuracyOfOrders = 1F - accuracyOfOrders;
            accuracyOfOrders *= 1000F;
            
            Log.d(TAG, "accuracyOfOrders=" + data.accuracyOfOrders);
            
            if (data.accuracyOfOrders > 0) {
                data.accuracyOfOrders = (int) (((float)data.accuracyOfOrders + 
                        accuracyOfOrders) / 2F);             
            } else {
                data.accuracyOfOrders = (int) accuracyOfOrders;
            }
            Log.d(TAG, "accuracyOfOrders=" + data.accuracyOfOrders + 
                    " currentAccuracyOfOrders=" + accuracyOfOrders);
        }
        
        /**
         * Scores a player who did not take the widow and returns the rate after adding it through
         * addScore. The rate is the score rounded by Util.roundScore; a zero counts toward fines,
         * and the rate is doubled in a gold round unless the starter assigned.
         */
        private int calculatePlayerPass(PlayerSmart player) {
            int playerId = player.getId();
            boolean assign = mPm.mScoresheet.getBool(status.numRound, 
                    status.playerIdBeginRound, 
                    4, 
                    3);           
            
            // When the starter's flag at 4, 3 is set, this player's score is replaced by half of
            // getAssignValue(true), for example 60 with painting1 on outside a gold round.
            if (assign) {
                player.setScore(getAssignValue(true) / 2);
            }
        
            final int playerScore = Util.roundScore(player.getScore());
            
            int rate = playerScore;
            // A rounded score of 0, unless last round's total was 880, sets the flag at 2, 1. In a
            // gold round it also sets the flag at 3, 1, so such a round counts twice toward the
            // fines below.
            if (playerScore == 0 && 
                    mPm.mScoresheet.getValue(status.numRound - 1, playerId,
                    1) != 880) {
                
                mPm.mScoresheet.setBool(status.numRound, playerId, 
                        2, 
                        1, true);
                
                if (status.isGoldRound) {
                    mPm.mScoresheet.setBool(status.numRound, playerId, 
                            3, 
                            1, true);
                }
                
                // fines4 counts these flags over the whole sheet, while fines3 counts them only
                // for this round and the two before it. At 3 or more, three flags are removed and
                // the rate becomes -120. Example under fines3: a zero in three normal rounds in a
                // row makes 3 and costs 120.
                if (mAgreement.getBool(R.string.config_key_thousand_fines4)) {
                    int spolled = mPm.mScoresheet.calculateColumnSum(playerId, 
                            2, 
                            1);
                    
                    spolled += mPm.mScoresheet.calculateColumnSum(playerId, 
                            3, 
                            1);
                    
                    if (spolled >= 3) {
                        // The three flags are taken from index 2 first; the second call asks index
                        // 3 for 3 minus the first call's return value.
                        int rt = mPm.mScoresheet.removeAliveBool(playerId, 
                                2, 3);
                        
                        mPm.mScoresheet.removeAliveBool(playerId, 
                                3, 3 - rt);

                        rate = -120;
                    }
                    
                } else if (mAgreement.getBool(R.string.config_key_thousand_fines3)) {
                    int spolled = 0;
                    for (int r = status.numRound, i = 0; i < 3; r--, i++) {
                        spolled += mPm.mScoresheet.getBool(r, playerId,
                                2, 
                                1) ? 1 : 0;
                        spolled += mPm.mScoresheet.getBool(r, playerId,
                                3, 
                                1) ? 1 : 0;
                    }
                    if (spolled >= 3) {
                        int rt = mPm.mScoresheet.removeAliveBool(playerId, 
                                2, 3);
                        
                        mPm.mScoresheet.removeAliveBool(playerId, 
                                3, 3 - rt);

                        rate = -120;
                    }
                }
            }
           
           
            // Without assign, a gold round doubles whatever the rate is, fines included: 40
            // becomes 80 and -120 becomes -240.
            if (!assign) {
                if (status.isGoldRound) {
                    rate *= 2;
                }           
            }
        
            addScore(playerId, rate);
            return rate;
        }
        
        /**
         * With type true and painting1 on, the value is fixed at 120, or 240 in a gold round.
         * Otherwise it is the tender value, doubled in a gold round.
         */
        private int getAssignValue(boolean type) {
            int value;
            if (type && mAgreement.getBool(R.string.config_key_thousand_painting1)) {
                if (status.isGoldRound) {
                    value = 240;
                } else {
                    value = 120;
                }
            } else {
                if (status.isGoldRound) {
                    value = status.valueTender * 2;
                } else {
                    value = status.valueTender;
                }       
            }
            
            return value;
        }
        
        /**
         * True when the totals for this round and the three before it are all exactly 880, which
         * means four entries in a row.
         */
        private boolean isThreeRoundOnBarrel(int playerId) {
            return mPm.mScoresheet.getValue(status.numRound - 3, playerId, 
                    1) == 880 &&
                   mPm.mScoresheet.getValue(status.numRound - 2, playerId, 
                    1) == 880 &&
                   mPm.mScoresheet.getValue(status.numRound - 1, playerId, 
                    1) == 880 &&
                   mPm.mScoresheet.getValue(status.numRound, playerId, 
                    1) == 880;
                   
        }
        
        /**
         * Exactly 880 both last round and this round.
         */
        private boolean isSittingOnBarrel(int playerId) {
            return mPm.mScoresheet.getValue(status.numRound - 1, playerId, 
                    1) == 880 &&
                   mPm.mScoresheet.getValue(status.numRound, playerId, 
                    1) == 880;
        }
        
        /**
         * Below 880 last round and exactly 880 now, so the player reached it this round.
         */
        private boolean isJampToBarel(int playerId) {
            return mPm.mScoresheet.getValue(status.numRound - 1, playerId, 
                    1) < 880 &&
                   mPm.mScoresheet.getValue(status.numRound, playerId, 
                    1) == 880;
        }
        
        /**
         * Clears this round's flag at 0, 1, calls removeAliveBool on index 0, sets the flag at 0,
         * 4 and calls setBarrel(false), then applies value through addScore. addScore starts from
         * last round's total, so this overwrites the total written earlier this round: 880 last
         * round with -120 gives 760.
         */
        private void loseBarrel(int playerId, int value) {
            if (App.i().DEBUG) {
                Log.d(TAG, "loseBarrel");
            }
            
            mPm.mScoresheet.setBool(status.numRound, playerId, 
                    0, 
                    1, false);
            mPm.mScoresheet.removeAliveBool(playerId, 
                    0);
            mPm.mScoresheet.setBool(status.numRound, playerId, 
                    0, 
                    4, true);
            final PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(playerId);
            player.setBarrel(false);
            
            addScore(playerId, value);
        }
        
        /**
         * Sets the same marks as loseBarrel, but writes 760 as this round's total directly instead
         * of going through addScore.
         */
        private void jampAndLoseBarrel(int playerId) {            
            if (App.i().DEBUG) {
                Log.d(TAG, "jampAndLoseBarrel");
            }
            
            mPm.mScoresheet.setBool(status.numRound, playerId, 
                    0, 
                    1, false);
            mPm.mScoresheet.removeAliveBool(playerId, 
                    0); 
            mPm.mScoresheet.setBool(status.numRound, playerId, 
                    0, 
                    4, true);
            final PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(playerId);
            player.setBarrel(false);
            
            mPm.mScoresheet.setValue(status.numRound, playerId,
                    1, 760);
        }
        
        /**
         * Writes last round's total plus value as this round's total and returns that sum, not the
         * capped value. At 880 or more the total is capped at 880 and setBarrel(true) is called.
         * The exception is a round starter flagged at 0, 1 last round who reaches the game-over
         * score (1000, or 1001 with limits4); that score is then stored exactly. Examples: 700 +
         * 240 gives 880; a flagged starter at 880 winning 140 gets 1000, but winning 100 reaches
         * only 980 and stays at 880.
         */
        private int addScore(int playerId, int value) {
            int score = mPm.mScoresheet.getValue(status.numRound - 1, playerId, 
                    1) + value;
            
            mPm.mScoresheet.setValue(status.numRound, playerId, 
                    1, score);
                        
            if (score >= 880) {
                
                int gameOverScore = 1000;
                if (mAgreement.getBool(R.string.config_key_thousand_limits4)) {
                    gameOverScore = 1001;
                }
                
                if ((playerId == status.playerIdBeginRound) &&
                        mPm.mScoresheet.getBool(status.numRound - 1, playerId, 
                                0, 
                                1) && score >= gameOverScore) {
                    mPm.mScoresheet.setValue(status.numRound, playerId, 
                            1, gameOverScore);
                } else {
                    mPm.mScoresheet.setValue(status.numRound, playerId, 
                            1, 880);
                    mPm.mScoresheet.setBool(status.numRound, playerId, 
                            0, 
                            1, true);
                    
                    final PlayerSmart player = 
                            (PlayerSmart)mPm.mSmartsMap.get(playerId);
                    player.setBarrel(true);
                }
            }
            return score;
        }
        
        /**
         * Sums the weight of the first card on each non-empty home pile.
         */
        private int calTrick() {
            int value = 0;
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME &&
                        smart.getCardsSize() != 0) {
                    value += smart.getFirstCard().getWeight(); 
                 }
             }
            return value;
        }
        
        /**
         * Takes the led suit from the card getCard finds for playerIdBeginDrawing. The highest
         * trump wins when a trump is set and at least one is counted; otherwise the highest card
         * of the led suit wins. The winner is that card's getWhose, falling back to the leader
         * when no card is returned.
         */
        private int whsTrick() {
            int idPlayerWinTrick = status.playerIdBeginDrawing;
            Card card;

            int suit = pOfC.getCard(
                    0, 
                    0, 
                    2, 
                    status.playerIdBeginDrawing).getSuit();

            if (status.suitTrump > 0 && 
                    (pOfC.getVolCards(0, 
                            status.suitTrump, 
                            2, 
                            0) > 0)) {

                card = pOfC.getMaxWeightCard(status.suitTrump, 
                        2, 
                        0);
            } else {
                card = pOfC.getMaxWeightCard(suit, 
                        2, 
                        0);
            }

            if (card != null) {
                idPlayerWinTrick = card.getWhose();
            }
            return idPlayerWinTrick;
        }
        
        /**
         * Works like WidowOpen's version, but also records the trick winner and the trump suit.
         */
        void fixingLastTrick(int playerId, int tramp) {
            mPm.mLastTrick.smartIdWinTrick = playerId;
            mPm.mLastTrick.suitTrump = tramp;
            mPm.mLastTrick.listCardsId.clear();
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_HOME &&
                        smart.getCardsSize() != 0) {
                    mPm.mLastTrick.listCardsId.add(Integer.valueOf(
                            smart.getFirstCard().getId()));
                }
            }
        }
        
        /**
         * Settles ratings: each other player is charged 1000 minus their total, and the starter
         * receives the sum of those charges. Example: opponents at 600 and 450 are charged 400 and
         * 550, and the starter gains 950. The starter's rating field is set to the
         * accuracyOfOrders kept by statisticsPlayerPlay.
         */
        private void doGameOver() {
            int rate = 0;
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_PLAYER &&
                        smart.getId() != status.playerIdBeginRound) {
                    
                    int value = 1000 - 
                            mPm.mScoresheet.getValue(status.numRound, 
                                smart.getId(), 
                                1);
                    
                    rate += value;
                    final RateManager.Rate oldRate = 
                            mPm.mRm.getRate(smart.getId(), null);
                    int total = 0;
                    if (oldRate != null) {
                        total = oldRate.totalScore + (value * -1);
                    }
                    final RateManager.Rate rt = new RateManager.Rate(
                            smart.getId(), total, value * -1);
                    
                    mPm.mRm.putRate(rt);
                }
            }
                        
            final RateManager.Rate oldRate = 
                    mPm.mRm.getRate(status.playerIdBeginRound, null);
            int total = 0;
            if (oldRate == null) {
                total = 0;
            } else {
                total = oldRate.totalScore + rate;
            }
            final RateManager.Rate rt = 
                    new RateManager.Rate(status.playerIdBeginRound, total, rate);
            PlayerSmart player = (PlayerSmart)mPm.mSmartsMap.get(status.playerIdBeginRound);
            rt.rating = player.getData().accuracyOfOrders;
            mPm.mRm.putRate(rt);
            
            // Ratings are saved here only when isMPGame is false.
            if (!mPm.isMPGame()) {
                mPm.mRm.save();
            }
                        
            mGameListener.fillScoresheet(mPm.mPlayerSmartsId, mPm.mScoresheet);
            // The game is marked as no longer in progress and onFinishGame runs before -1 is bound
            // to GAME_OVER_FID and the final dialog is shown.
            mPm.setGameInProgress(false);
            mPm.onFinishGame();
            mPm.putDialogFaze(-1, GAME_OVER_FID);
            ThousandGameDialog.DialogRoundFinish data = new ThousandGameDialog.DialogRoundFinish();
            mPm.gameDialog = data;
            data.smartId = status.playerIdBeginRound;                        
            data.scored = mPm.getAgreementManager()
                    .roundScorePlayerPlay(player.getScore()) >= status.valueTender;
            mGameListener.showGameDialog(data);

            final Form form = new Form(getId(), status);
            form.fazeBit = Fazes.BIT_CALC2;
            form.values.put(status.playerIdBeginRound, 0);
            mGameListener.onSystemMessage(form);
        }
        
        /**
         * Resets a player's total to 0 when it equals a configured value. fines2 is checked first,
         * and if it fires, fines9 is skipped. Both set the flag at 5, 1 and send a form carrying
         * the value, tagged BIT_CALC5 or BIT_CALC6. Example: with 555 configured, a total of
         * exactly 555 becomes 0, while 560 is left alone.
         */
        void tipper(int playerId) {
            if (mAgreement.getBool(R.string.config_key_thousand_fines2)) {     // типер     
                String key = mAgreement.getKeyNumberStr(R.string.config_key_thousand_fines2);
                int value = mAgreement.getInt(key);
                if (mPm.mScoresheet.getValue(status.numRound, playerId, 1) == value) {
                    mPm.mScoresheet.setValue(status.numRound, playerId, 1, 0);
                    mPm.mScoresheet.setBool(status.numRound, playerId, 5, 
                            1, true);
                    final Form form = new Form(getId(), status);
                    form.fazeBit = Fazes.BIT_CALC5;
                    form.values.put(playerId, value);
                    mGameListener.onSystemMessage(form);                    
                    return;
                }
            }
            
            if (mAgreement.getBool(R.string.config_key_thousand_fines9)) {
                String key = mAgreement.getKeyNumberStr(R.string.config_key_thousand_fines9);
                int value = mAgreement.getInt(key);
                if (mPm.mScoresheet.getValue(status.numRound, playerId, 1) == value) {
                    mPm.mScoresheet.setValue(status.numRound, playerId, 1, 0);
                    mPm.mScoresheet.setBool(status.numRound, playerId, 5, 
                            1, true);
                    final Form form = new Form(getId(), status);
                    form.fazeBit = Fazes.BIT_CALC6;
                    form.values.put(playerId, value);
                    mGameListener.onSystemMessage(form);            
                }
            }
                        
        }
    }

    /**
     * Flags the mover as assigning for this round and moves to Calc. Calc reads the flag through
     * playerIdBeginRound, the same player after bidding, and settles the round without playing
     * tricks.
     */
    private final class Assign extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return ASSIGN_FID;
        }
        
        @Override
        public void run() {
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            mPm.mScoresheet.setBool(status.numRound, status.playerIdMove,
                    4,
                    1, true);
            mPm.pushFazeToStack(Fazes.CALC_FID);
        }
    }
    
    /**
     * Starts a deal: it empties every smart, shuffles the pack into the deck smart, deals, resets
     * the per-deal status and player fields, and pushes REDEALING_FID. restart is passed to
     * mPm.shuffle.
     */
    public final class Dealing extends Faze {
        boolean restart;
        
        public Dealing(boolean restart) {
            this.restart = restart;            
        }        
        
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return 105;
        }
        
        /**
         * Deals round robin over the smarts in mSmartsMap order, taking cards from the end of the
         * list. Player smarts take a card on every pass, home piles take one card in all, and
         * other smarts are skipped; the loop runs until the list is empty.
         */
        private void dealing() {
            ArrayList<Card> vectorCards = new ArrayList<Card>(mPm.mDeckSmart.getCards());
            ArrayList<Smart> smartsMap = new ArrayList<Smart>(mPm.mSmartsMap.values());
    
            // сдаем
            int ixSmart = 0;
            // ixCard always points at the last remaining card, so the deck is dealt from its end.
            int ixCard = vectorCards.size() - 1;
    
            while (vectorCards.isEmpty() == false) {
                Smart smart = smartsMap.get(ixSmart);
                
                if (smart.getName() == Smart.SMART_NAME_PLAYER ||
                    smart.getName() == Smart.SMART_NAME_HOME) {
    
                    // A home pile that already holds a card is passed over; cards are only ever
                    // added, so it never receives a second one.
                    if (smart.getName() == Smart.SMART_NAME_HOME &&
                            smart.getCardsSize() > 0) {
    
                        if (++ixSmart >= smartsMap.size()) {
                            ixSmart = 0;
                        }
                        continue;
                    }    
                    
                    Card card = vectorCards.get(ixCard);
                    
                    // Debug preset: this smart's card is taken from
                    // PresetGamesFragment.resultCards instead. The deck card at ixCard is still
                    // removed, so the loop still ends after one step per deck card.
                    if (App.i().DEBUG && PresetGamesFragment.resultCards != null) {
                        final List<Card> resultCards = 
                                PresetGamesFragment.resultCards.get(smart.getId());
                        
                        Log.d(TAG, "resultCards size = " +
                                resultCards.size() + " smartId=" + smart.getId());
                        card = resultCards.get(0);
                        resultCards.remove(0);
                    }
                    
                    smart.addCard(card);
                    
                    // Cards dealt to home piles are marked WIDOWCARD.
                    if (smart.getName() == Smart.SMART_NAME_HOME) {
                        card.setWhere(Card.WIDOWCARD);
                    }
                    
                    // Only cards dealt to the player smart with id 1 are turned face up.
                    if (smart.getName() == Smart.SMART_NAME_PLAYER && smart.getId() == 1) {
                        card.setAttr(Card.FLAG_FACE, true);
                    }
                    
                    // Removing the card at ixCard and then decrementing keeps ixCard on the new
                    // last element.
                    vectorCards.remove(ixCard);
                    --ixCard;
                    
                    if (++ixSmart >= smartsMap.size()) {
                        ixSmart = 0;
                    }
                    continue;
                }
                
                if (++ixSmart >= smartsMap.size()) {
                    ixSmart = 0;
                }
            }
            
            // Cleared after one deal, so a preset applies only once.
            PresetGamesFragment.resultCards = null;

            // The list is empty after the loop, so the deck smart ends up empty.
            mPm.mDeckSmart.removeAllCards();
            mPm.mDeckSmart.getCards().addAll(vectorCards);
            
            final GameManager.AnimateAction animateAction = new GameManager.AnimateAction(mPm);
            mGameListener.fillCardCont(new ArrayList<Smart>(
                    mPm.mSmartsMap.values()), animateAction);
            
            animateAction.pause();    
        }
        
        @Override
        public void run() {
            // The order matters: the pack is released and every smart emptied, the cards are
            // shuffled into the deck and shown, and only then dealt and shown again.
            mPm.refreshScreenMenuButton(2);
            
            final Cards pOfC = mPm.getPackOfCards();
            pOfC.release();
            for (Smart smart : mPm.mSmartsMap.values()) {
                smart.removeAllCards();
            }
            final List<Card> cards = pOfC.toList();

            mPm.shuffle(restart, cards);
            mPm.mDeckSmart.removeAllCards();
            mPm.mDeckSmart.addCards(cards);

            final GameManager.AnimateAction animateAction = new GameManager.AnimateAction(mPm);
            mGameListener.fillCardCont(new ArrayList<Smart>(
                    mPm.mSmartsMap.values()), animateAction);
            animateAction.pause();

            dealing();
            
            final ThousandStatus status = (ThousandStatus) mPm.mReferee.getStatus();
            // The dealer set by Calc's rotation starts the round and moves first.
            status.playerIdBeginRound = status.playerIdDealing;
            status.playerIdMove = status.playerIdBeginRound;
            status.playerIdSetAceTrump = 0;
            status.playerIdSetTramp = 0;
            status.playerIdWinWidow = 0;
            status.numMove = 0;
            status.suitTrump = 0;

            mPm.mIgnoreAllMy = false;
            mPm.allMy = false;

            mPm.mLastTrick.reset();
            
            // Only round 0 takes its gold round setting from dark1; later rounds keep whatever
            // Calc left.
            if (status.numRound == 0) {
                status.isGoldRound = mAgreement.getBool(R.string.config_key_thousand_dark1);
                status.isPlayingGoldRound = false;
            }
            
            for (Smart smart : mPm.mSmartsMap.values()) {
                if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                    PlayerSmart player = (PlayerSmart)smart;
                    player.setScore(0);
                    // -1 marks a player who has not bid yet, since TenderWidow treats 0 as a pass;
                    // a human response of -1 means no answer.
                    player.setValueTender(-1);
                    player.setHumanResponse(-1);
                }
            }

            mGameListener.setPlayerBar(mPm.mPlayerSmartsId, status);
            
            mGameListener.showTypeYourMove(status.playerIdBeginRound, getId());
            final Form form = new Form(getId(), status);
            mGameListener.onSystemMessage(form);

            mPm.pushFazeToStack(Fazes.REDEALING_FID);
        }
    }

    
    
    /**
     * Clears the faze stack and reports the round starter, the player doGameOver settled, together
     * with all player ids to gameOver.
     */
    private final class GameOver extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return GAME_OVER_FID;
        }
        
        @Override
        public void run() {
            mPm.getStackFaze().clear();
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            mGameListener.gameOver(status.playerIdBeginRound, 
                    mPm.mPlayerSmartsId);
        }
    }
    
    /**
     * Runs once checkMyAllTrick has succeeded for the mover. Every card still in a player's hand
     * is turned face up, and the mover is credited with the weight of all those cards. Suit
     * weights for each card Util.getSuitTrump accepts in the mover's hand and an optional bonus
     * are added. allMy then makes Calc skip trick scoring.
     */
    private final class AllMy extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return ALL_MY_FID;
        }
        
        @Override
        public void run() {
            final ThousandStatus status = (ThousandStatus) mPm.mReferee.getStatus();
            
            final PlayerSmart smartMove = 
                    (PlayerSmart)mPm.mSmartsMap.get(status.playerIdMove);

            RelocateData relocateData = new RelocateData(1);
            
            for (int playerId : mPm.mPlayerSmartsId) {
                Smart smart = (Smart) mPm.mSmartsMap.get(playerId);
                if (smart.getCardsSize() != 0) {
                    for (Card card : smart.getCards()) {
                        RelocateItem item = new RelocateItem();
                        item.srcSmartId = smart.getId();
                        item.targetSmartId = item.srcSmartId;
                        item.cards = new ArrayList<Card>(1);
                        item.cards.add(card);
                        item.inversion = false;
                        item.toFace = true;
                        relocateData.relocateItems.add(item);
                    }
                    // zOrdering is set to 3 once any player still holds cards.
                    relocateData.zOrdering = 3;
                }
            }
            
            relocateData.startOffset = 0;
            mPm.relocateCardViews(relocateData, mGameConfig.getAnimationMove(), false);
            
            int score = 0;
            for (Integer playerId : mPm.mPlayerSmartsId) {
                Smart smart = (Smart) mPm.mSmartsMap.get(playerId);
                if (smart.getId() == smartMove.getId()) {
                    // trumps3 bonus: four cards of type 14, together with fewer than 8 cards or at
                    // least one card of type 10, add Util.getMarAceWeight.
                    if (mAgreement.getBool(R.string.config_key_thousand_trumps3)) {
                        GameUtil.CardFilter filter = new GameUtil.CardFilter();
                        
                        filter.type = 14;
                        int aces = GameUtil.getVolCards(smartMove.getCards(), filter);
                                                
                        filter.type = 10;
                        int tens = GameUtil.getVolCards(smartMove.getCards(), filter);
                        
                        if (aces == 4 && 
                                (smartMove.getCardsSize() < 8 || 
                                    tens > 0)) {
                            score += Util.getMarAceWeight();
                        }                        
                    }
                }
                
                ArrayList<Card> cards = new ArrayList<Card>(smart.getCards());
                
                // The loop consumes a copy from the front, so getSuitTrump sees the current card
                // and those after it, but not the cards already counted.
                while (cards.size() > 0) {
                    Card card = cards.get(0);
                    score += card.getWeight();
                    
                    if (smart.getId() == smartMove.getId()) {
                        int suit = Util.getSuitTrump(cards, card);
                        if (suit > 0) {
                            int step = Util.getSuitWeight(suit);
                            score += step;
                        }
                    }
                    cards.remove(0);
                }                
            }
            // Weights from every player's hand go to the mover, not only the weights of the
            // mover's own cards.
            smartMove.setScore(smartMove.getScore() + score);
            
            final Form form = new Form(getId(), status);
            form.values.put(smartMove.getId(), score);

            mGameListener.onSystemMessage(form);             
            // allMy makes the next Calc skip both trick branches and settle the round; Calc clears
            // it again.
            mPm.allMy = true;
            
            mPm.pushFazeToStack(Fazes.CALC_FID);
        }
    }
    
    
    /**
     * Its id is the one DownCard stores in mFazeUiAction. It clears the next faze and the stack,
     * then asks for confirmation, with -1 going to ASSIGN_FID and -2 back to DOWN_CARDS_FID.
     */
    private final class ShowDialogAssign extends Faze {
        @Override
        public boolean isInvisible() {
            return false;
        }
        
        @Override
        public int getId() {
            return SHOW_DIALOG_ASSIGN_FID;
        }
        
        @Override
        public void run() {
            mPm.clearNextFaze();  
            mPm.getStackFaze().clear();
            final ThousandStatus status = (ThousandStatus)mPm.mReferee.getStatus();
            
            mGameListener.showTypeYourMove(status.playerIdMove, 0);

            mPm.putDialogFaze(-1, 
                    ASSIGN_FID);
            mPm.putDialogFaze(-2, 
                    DOWN_CARDS_FID);
            
            ThousandGameDialog.DialogDistributionConfirm data = new ThousandGameDialog.DialogDistributionConfirm();
            mPm.gameDialog = data;
            data.smartId = status.playerIdMove;
            mGameListener.showGameDialog(data);
        }
    }
    
    /**
     * Animates a recorded Move through createRelocateDatas. Lead, Undo and Redo call run()
     * directly, and getFaze builds it for id 109.
     */
    private final class FMove extends FazeMove {
        private FMove(Move m) {
            super(m);            
        }
        
        @Override
        public GameManager getGameManager() {
            return mPm;
        }
                
        @Override
        public void run() {
            // The undo and redo buttons follow the log on every animated move.
            mGameListener.setEnableUndoRedo(
                    mPm.mMoveLog.isAvailableUndo(), 
                    mPm.mMoveLog.isAvailableRedo());
            
            int animation = mGameConfig.getAnimationMove();
            // faster halves the duration, so 300 becomes 150; integer division drops any
            // remainder.
            if (faster) {
                animation /= 2;
            }
             
            ArrayList<RelocateData> data = createRelocateDatas();
        
            for (RelocateData relocateData : data) {
                relocateData.startOffset = 0;                
                mPm.relocateCardViews(relocateData, animation, true);
            }
        }
        
        
    }
    
    /**
     * During the give-away, Undo steps back one move. During card play, it keeps stepping back
     * until it has reversed a card move made by player 1, or until the log runs out. Each step
     * restores a copy of the move's current status and animates the reverse move.
     */
    public final class Undo extends Faze {
        @Override
        public int getId() {
            return 107;
        }
        
        @Override
        public void run() {           
            if (mPm.getRunningVisibleFazeId() == Fazes.DOWN_CARDS_FID) {
                Move move = mPm.mMoveLog.getPrevMove();
                if (move != null) {
                    
                    mPm.mReferee.setStatus(new ThousandStatus(
                            (ThousandStatus)move.getCurrentStatus()));
                    
                    // The reverse move swaps source and target and uses getRevesrCards.
                    Move m = new Move(
                            move.getTargetSmartId(), 
                            move.getSrcSmartId(), 
                            move.getRevesrCards(mPm.getPackOfCards()));
                    
                    FMove fMove = new FMove(m);                    
                    fMove.run();
                }
            } else if (mPm.getRunningVisibleFazeId() == Fazes.LEAD_FID) {
                Move move;
                ThousandSmart smart;
                boolean pass;  
                
                // откатываем ходы, пока не дойдем до хода игрока с id 1
                do {
                    // An empty log ends the undo even if player 1's move was not reached.
                    move = mPm.mMoveLog.getPrevMove();
                    if (move == null) {
                        return;
                    }
                    
                    final FMove fMove;
                    
                    // A MoveLog groups several moves. They are reversed in reverse order into a
                    // new log, and the group's starting status is restored.
                    if (move instanceof MoveLog) {
                        MoveLog moveLog = (MoveLog)move;
                        MoveLog reverseMoveLog = new MoveLog();
                        for (int ix = moveLog.size() - 1; ix > -1; ix--) {
                            Move m = moveLog.getMoveAt(ix);
                            Move reverseMove = new Move(
                                    m.getTargetSmartId(), 
                                    m.getSrcSmartId(),
                                    m.getRevesrCards(mPm.getPackOfCards()));
                            
                            reverseMoveLog.add(reverseMove);
                        }
                        
                        mPm.mReferee.setStatus(new ThousandStatus(
                            (ThousandStatus)moveLog.getCurrentStatus()));
                        
                        fMove = new FMove(reverseMoveLog);
                        
                    } else {
                        mPm.mReferee.setStatus(new ThousandStatus(
                                (ThousandStatus)move.getCurrentStatus()));

                        Move m = new Move(
                                move.getTargetSmartId(), 
                                move.getSrcSmartId(), 
                                move.getRevesrCards(mPm.getPackOfCards()));

                        fMove = new FMove(m);                    
                    }
                    
                    smart = (ThousandSmart)mPm.mSmartsMap.get(move.getSrcSmartId());
                    mGameListener.showTypeYourMove(smart.getId(), mPm.getRunningVisibleFazeId());

                    // A step that moved no cards counts as a pass: the score comes back from
                    // status.scoreSrc, a 0 tender is shown, nothing is animated, and the loop goes
                    // on whoever made it.
                    pass = move.getCards(mPm.getPackOfCards()).size() == 0;
                    final ThousandStatus status =
                            (ThousandStatus)mPm.mReferee.getStatus();
                    if (pass) {
                        smart.setScore(status.scoreSrc);
                        mGameListener.showPlayerTenderValue(
                            smart.getId(), 0, status.isGoldRound);
                    } else {
                        fMove.run(); 
                    }
                } while (pass || smart.getId() != 1);
            }
            
        }
    }
    
    /**
     * Mirrors Undo. During the give-away it replays one move. During card play it replays one
     * move, then keeps going while the next move is a pass or not player 1's, so it stops just
     * before player 1's next card move. Each step restores a copy of the move's future status.
     */
    public final class Redo extends Faze {
        @Override
        public int getId() {
            return 108;
        }
        
        @Override
        public void run() {
            if (mPm.getRunningVisibleFazeId() == Fazes.DOWN_CARDS_FID) {
                
                Move move = mPm.mMoveLog.getNextMove();
                if (move != null) {
                    
                    mPm.mReferee.setStatus(new ThousandStatus(
                            (ThousandStatus)move.getFutureStatus()));
                    
                    FMove fMove = new FMove(move);  
                    fMove.run();
                }
            } else if (mPm.getRunningVisibleFazeId() == Fazes.LEAD_FID) {
                Move move = mPm.mMoveLog.getNextMove();
                if (move != null) {
                    mPm.mReferee.setStatus(new ThousandStatus(
                            (ThousandStatus)move.getFutureStatus()));
                    FMove fMove = new FMove(move);
                    fMove.run();

                    ThousandSmart smart = null;
                    boolean pass = false;

                    // getNextMoveTest is used to look at the following move before the loop
                    // decides to take it with getNextMove.
                    move = mPm.mMoveLog.getNextMoveTest();
                    if (move != null) {
                        smart = (ThousandSmart)mPm.mSmartsMap.get(move.getSrcSmartId());
                        pass = move.getCards(mPm.getPackOfCards()).size() == 0;
                    }

                    // повторяем ходы, пока не дойдем до хода игрока с id 1
                    while (move != null && (pass || smart.getId() != 1)) {
                        // A null here ends the redo.
                        move = mPm.mMoveLog.getNextMove();
                        if (move == null) {
                            return;
                        }
                        
                        mPm.mReferee.setStatus(new ThousandStatus(
                                (ThousandStatus)move.getFutureStatus()));
                        FMove nextFMove = new FMove(move);
                        smart = (ThousandSmart)mPm.mSmartsMap.get(move.getSrcSmartId());
                        pass = move.getCards(mPm.getPackOfCards()).size() == 0;
                        
                        final ThousandStatus status =
                                (ThousandStatus)mPm.mReferee.getStatus();
                        
                        // A pass restores the score from scoreSrc and shows a 0 tender instead of
                        // animating.
                        if (pass) {
                            smart.setScore(status.scoreSrc);
                            mGameListener.showPlayerTenderValue(
                                smart.getId(), 0, status.isGoldRound);
                        } else {
                            nextFMove.run();
                        }
                        
                        move = mPm.mMoveLog.getNextMoveTest();
                        if (move != null) {
                            pass = move.getCards(mPm.getPackOfCards()).size() == 0;
                            smart = (ThousandSmart)mPm.mSmartsMap.get(move.getSrcSmartId());
                        }
                    }
                }
                
            }
        }
    }
}
