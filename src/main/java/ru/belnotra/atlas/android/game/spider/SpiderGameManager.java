/*
 * Runs a two-pack Spider solitaire game on a background game thread by queuing numbered phase
 * objects (Faze) that deal, move, draw from the deck, undo, redo and refresh the screen. UI calls
 * such as move, deckDraw and onUndoRedo lock the screen, push a phase id with its data onto
 * stackFaze under its lock, and wake the thread. The thread then runs each phase, which changes
 * the smarts (card holders) and tells the SpiderGameListener to animate, score and count moves.
 * Ten columns, eight home piles and one deck live in mSmartsMap and survive serialization.
 * Transient helpers are rebuilt in init, which must run before any phase.
 */
package ru.belnotra.atlas.android.game.spider;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.android.game.solitaire.Referee;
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
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;

/**
 * Score starts at 500 per game, drops by one for each ordinary move and rises by 100 for each run
 * sent home, so 500 after three plain moves and one completed run is 597.
 */
public final class SpiderGameManager extends GameManager
{
	private static final String TAG = "SpiderGameManager";
	private static final long serialVersionUID = 8L;
	/**
	 * Number of column smarts; they take ids 1 to 10, the eight homes take 11 to 18 and the deck
	 * takes 19.
	 */
	public static final int COLUMN_SIZE = 10;
	
	private transient GameConfig mGameConfig;
	private MoveLog mMoveLog;
	/**
	 * Keyed by smart id, which is the value Card.getWhose returns for the card's holder;
	 * serialized with the game, unlike the transient fields.
	 */
	private HashMap<Integer, Smart> mSmartsMap;
	/**
	 * The same ten column objects as ids 1 to 10 in mSmartsMap, in column order, so dealing and
	 * drawing can walk them round-robin.
	 */
	private ArrayList<SpiderSmart> mColumnSmartsList;
	
	private transient AnimateAction mAnimateAction;
	private transient StatisticList mStatisticList;
	
	private transient SpiderGameListener mGameListener;
	
	private int mCountMove;
	private int mScore;
	
	/**
	 * Transient, so initSmarts takes it back out of mSmartsMap after a load.
	 */
	private transient DeckSmart mDeckSmart;
	
	/**
	 * Reused by every getTargetCards call, so a caller must finish with the returned set before
	 * asking again.
	 */
	private transient TreeSet<Card> mLastsCardOfSmart;
	private transient LastsCardOfSmartComp mLastsCardOfSmartComp;
	
	private boolean mAutoMoveRequest = false;
	
	public static final int STAT_BEGINNER = 0;
	public static final int STAT_DILETTANT = 1;
	public static final int STAT_PROFESSIONAL = 2;
	
	public static final int WRONG_MOVE1_ID = 1;
	
	public static final int DRAW_DECK_FID = 1;
	
	/**
	 * Wires the transient helpers and registers the four phases that need no data; the rest are
	 * made on demand in getFazeFromList. On a load with a game in progress it rebuilds the loaded
	 * state, and if any step throws it falls back to a fresh, not-in-progress layout.
	 */
	@Override
	public void init(GameScreenController gameScreenController, boolean load)
	{
		Log.v(TAG, "init");
		super.init(gameScreenController, load);
		
		mGameConfig = gameScreenController.getGameConfig();
		mGameListener = (SpiderGameListener) gameScreenController;
		
		mAnimateAction = new AnimateAction(this);
		
		mLastsCardOfSmartComp = new LastsCardOfSmartComp();
		mLastsCardOfSmart = new TreeSet<Card>(mLastsCardOfSmartComp);
		
		putFazeToList(new Undo());
		putFazeToList(new Redo());
		putFazeToList(new FRefreshCardCont());
		putFazeToList(new FDrawDeck());
		
		if(isGameInProgress() && load)
		{
			try
			{
				getPackOfCards().init(mGameConfig);
				mMoveLog.init();
				initSmarts();
			}
			catch(Throwable e)
			{
				setGameInProgress(false);
				load = false;
				Log.e(TAG, "init error ", e);
			}
		}
		
		// Also reached after a failed load, since the catch cleared both flags.
		if(!isGameInProgress() || !load)
		{
			createSmarts();
			initSmarts();
		}
		
		// Statistics are indexed by difficulty level, so the three entries are added in the order
		// of the STAT_ constants.
		mStatisticList = (StatisticList)mGameConfig.loadStatistic();
		if(mStatisticList == null)
		{
			mStatisticList = new StatisticList();
			mStatisticList.add(new Statistic(STAT_BEGINNER));
			mStatisticList.add(new Statistic(STAT_DILETTANT));
			mStatisticList.add(new Statistic(STAT_PROFESSIONAL));
		}
		mStatisticList.setCurrentStatsId(mGameConfig.getDifficultyLevel());
	}
	
	/**
	 * Binds every smart in mSmartsMap to its id, column and role, using the same id order as
	 * createSmarts. If a lookup or cast fails, for example on a map from an incompatible save, it
	 * rebuilds the smarts once and retries; a second failure is only logged and ends the loop.
	 */
	private void initSmarts()
	{
		boolean error;
		boolean rebuilt = false;
		do
		{
			error = false;
			
			int i, id = 1;
			
			try
			{
				
				for(i = 0; i < COLUMN_SIZE; ++i)
				{
					SpiderSmart smart = (SpiderSmart)mSmartsMap.get(id);
					smart.init(id, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(Smart.SMART_NAME_COLUMN);
					smart.getBlankCard().setAttr(Card.FLAG_VIS, true);
					++id;
				}
				
				for(i = 0; i < 8; ++i)
				{
					
					HomeSmart smart = (HomeSmart)mSmartsMap.get(id);
					smart.init(id, this);
					smart.initOrigCard();
					smart.setColumn(i);
					smart.setName(Smart.SMART_NAME_HOME);
					++id;
				}
				
				mDeckSmart = (DeckSmart)mSmartsMap.get(id);
				mDeckSmart.init(id, this);
				mDeckSmart.initOrigCard();
				mDeckSmart.setColumn(0);
				mDeckSmart.setName(Smart.SMART_NAME_DECK);
				mDeckSmart.getBlankCard().setAttr(Card.FLAG_VIS, true);
				
			}
			catch(Throwable e)
			{
				if(!rebuilt)
				{
					rebuilt = true;
					error = true;
					
					// rebuild the smarts and try again
					createSmarts();
				}
				else
					Log.e(TAG, "initSmarts error ", e);
			}
			
		}
		while(error);
		
	}
	
	/**
	 * Builds empty smarts with ids 1 to 19 in column, home, deck order; initSmarts must follow
	 * before they are used.
	 */
	@SuppressLint("UseSparseArrays")
	private void createSmarts()
	{
		int i, id = 1;
		
		mSmartsMap = new HashMap<Integer, Smart>();
		mColumnSmartsList = new ArrayList<SpiderSmart>(COLUMN_SIZE);
		
		for(i = 0; i < COLUMN_SIZE; ++i)
		{
			SpiderSmart smart = new SpiderSmart();
			mSmartsMap.put(id, smart);
			mColumnSmartsList.add(smart);
			++id;
		}
		
		for(i = 0; i < 8; ++i)
		{
			
			HomeSmart smart = new HomeSmart();
			mSmartsMap.put(id, smart);
			++id;
		}
		
		mDeckSmart = new DeckSmart();
		mSmartsMap.put(id, mDeckSmart);
	}
	
	public StatisticList getStatisticList()
	{
		return mStatisticList;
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
	
	// Orders target cards: same suit as the source card first, then suit 0
	private class LastsCardOfSmartComp implements Comparator<Card>
	{
		Card srcCard;
		
		/**
		 * Weights a card 2 for sharing srcCard's suit plus 1 for suit 0. With source suit 2, a
		 * suit-2 card (weight 2) comes before a suit-0 card (weight 1). It never returns 0, so the
		 * TreeSet never drops a card as a duplicate.
		 */
		@Override
		public int compare(Card lhs, Card rhs)
		{
			int w1 = 0, w2 = 0;
			
			int lhsSuit = lhs.getSuit(), rhsSuit = rhs.getSuit(), srcSuit = srcCard.getSuit();
			
			w1 += lhsSuit == srcSuit ? 2 : 0;
			w1 += lhsSuit == 0 ? 1 : 0;
			
			w2 += rhsSuit == srcSuit ? 2 : 0;
			w2 += rhsSuit == 0 ? 1 : 0;
			
			return w1 > w2 ? -1 : 1;
		}
	}
	
	/**
	 * Builds the phases that carry data: 104 prepare, 105 dealing with a Boolean restart flag, 109
	 * a move with its Move. Any other id goes to the base list filled in init.
	 */
	@Override
	public Faze getFazeFromList(int id, Serializable obj)
	{
		Faze faze;
		
		switch(id)
		{
			case 104:
				faze = new FPrepare();
				break;
			case 105:
				faze = new FDealing((Boolean)obj);
				break;
			case 109:
				faze = new FMove((Move)obj);
				break;
			default:
				faze = super.getFazeFromList(id, obj);
		}
		
		return faze;
	}
	
	/**
	 * Clears pending phases, then queues prepare before dealing so the pack, move log and smarts
	 * exist before cards are dealt. Animation stays banned until FPrepare lifts it.
	 */
	@Override
	public void startGame(int what)
	{
		Log.v(TAG, "startGame");
		mAnimateAction.setBanAnimate(true);
		stackFaze.clear();
		synchronized(stackFaze)
		{
			pushFazeToStack(104);
			// Dealing's restart flag is true only for what == 2 and is passed on to shuffle.
			pushFazeToStack(105, Boolean.valueOf(what == 2));
			notifyGameThread();
		}
		super.startGameThread();
	}
	
	/**
	 * Resumes a saved game by waking the thread; with nothing in progress it starts a fresh deal.
	 */
	@Override
	public void onStart()
	{
		if(App.i().DEBUG)
			Log.v(TAG, "onStart");
		super.onStart();
		if(isGameInProgress())
			notifyGameThread();
		else
			startGame(0);
		super.startGameThread();
	}
	
	/**
	 * Queues phase 106 so that, once the thread runs, the card views, score, move count and
	 * undo/redo buttons are redrawn from the current state.
	 */
	@Override
	public void onResume()
	{
		if(App.i().DEBUG)
			Log.v(TAG, "onResume");
		super.startGameThread();
		pushFazeToStack(106);
		notifyGameThread();
		super.onResume();
	}
	
	/**
	 * Saves the whole manager through the game config whenever the game thread finishes.
	 */
	@Override
	protected void onFinallyGameThread()
	{
		if(App.i().DEBUG)
			Log.v(TAG, "onFinallyGameThread");
		mGameConfig.saveGame(this);
		super.onFinallyGameThread();
	}
	
	/**
	 * Queues phase 108 for redo or 107 for undo, followed by the unlock phase, so the screen stays
	 * locked until the reversal has run.
	 */
	@Override
	public void onUndoRedo(boolean isRedo)
	{
		runLockGameScreen();
		synchronized(stackFaze)
		{
			pushFazeToStack(isRedo ? 108 : 107);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}
	
	/**
	 * Asks the smart that owns targetCard which cards may move there. A target whose getWhose is 0
	 * belongs to no smart and yields null.
	 */
	@Override
	public List<Card> getCardsAvailableForMove(Card srcCard, Card targetCard)
	{
		
		int targetSmartId = targetCard.getWhose();
		
		List<Card> cardsAvailable;
		
		if(targetSmartId == 0)
			cardsAvailable = null;
		else
		{
			Smart targetSmart = mSmartsMap.get(targetSmartId);
			cardsAvailable = targetSmart.getCardsAvailableForImp(srcCard, targetCard);
		}
		
		return cardsAvailable;
		
	}
	
	/**
	 * Does nothing when the deck is empty. Otherwise the draw phase runs on the thread and may
	 * still refuse when a column is empty.
	 */
	public void deckDraw()
	{
		
		if(!isGameInProgress())
			setGameInProgress(true);
		
		if(mDeckSmart.getCardsSize() > 0)
		{
			runLockGameScreen();
			synchronized(stackFaze)
			{
				pushFazeToStack(DRAW_DECK_FID);
				pushFazeUnlockGameScreen();
				notifyGameThread();
			}
		}
	}
	
	/**
	 * Records the move in the move log before the phase runs it, so undo sees it at once. The move
	 * is wrapped in its own MoveLog so that follow-up actions can join the same undo step.
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> cards, boolean inBusy)
	{
		
		if(!isGameInProgress())
			setGameInProgress(true);
		
		runLockGameScreen();
		
		Move move;
		Smart mSmart = mSmartsMap.get(srcSmartId);
		if(mSmart.getName() == Smart.SMART_NAME_COLUMN)
		{
			// Index of the card left on top after the move. With 7 cards and 3 moved it is 3;
			// moving the whole column gives -1 and no flip.
			int ixLastCard = mSmart.getCardsSize() - cards.size() - 1;
			if(ixLastCard > -1)
			{
				
				Card lastCardSrc = ((List<Card>)mSmart.getCards()).get(ixLastCard);
				if(!lastCardSrc.isAttr(Card.FLAG_FACE))
				{
					// the move also turns over the card left on top of the source column
					MoveLog moveCont = new MoveLog();
					
					Move move1 = new Move(srcSmartId, targetSmartId, cards);
					
					ArrayList<Card> _cards2 = new ArrayList<Card>(1);
					_cards2.add(lastCardSrc);
					Move move2 = new Move(srcSmartId, srcSmartId, _cards2);
					
					moveCont.add(move1);
					moveCont.add(move2);
					
					// Both moves share one log entry, so a single undo reverses the flip and the
					// move together.
					mMoveLog.add(moveCont);
					
					synchronized(stackFaze)
					{
						pushFazeToStack(109, moveCont);
						pushFazeUnlockGameScreen();
						notifyGameThread();
					}
					
					return;
				}
			}
		}
		
		move = new Move(srcSmartId, targetSmartId, cards);
		
		MoveLog moveCont = new MoveLog();
		moveCont.add(move);
		
		mMoveLog.add(moveCont);
		
		synchronized(stackFaze)
		{
			pushFazeToStack(109, moveCont);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}
	
	/**
	 * Collects the top card of each column that carries a tag, ordered by the comparator for the
	 * given source card.
	 */
	@Override
	public Collection<Card> getTargetCards(Card srcCard)
	{
		Card mLastCard;
		
		mLastsCardOfSmart.clear();
		mLastsCardOfSmartComp.srcCard = srcCard;
		
		for(Smart smart : mSmartsMap.values())
			if(smart.getName() == Smart.SMART_NAME_COLUMN)
			{
				mLastCard = smart.getLastCard();
				if(mLastCard != null && mLastCard.getTag() != null)
					mLastsCardOfSmart.add(mLastCard);
			}
		
		return mLastsCardOfSmart;
	}
	
	@Override
	public HashMap<Integer, Smart> getSmartsMap()
	{
		return mSmartsMap;
	}
	
	@Override
	public MoveLog getMoveLog()
	{
		return mMoveLog;
	}
	
	/**
	 * Runs one logged Move or MoveLog: it relocates the card views, sends any completed runs home,
	 * updates score and count, and checks for a win. Undo, redo and deck draws call run directly
	 * on the game thread.
	 */
	private final class FMove extends FazeMove
	{
		
		public FMove(Move log)
		{
			super(log);
			needOpenCardBar = false;
		}
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public GameManager getGameManager()
		{
			return SpiderGameManager.this;
		}
		
		/**
		 * True when either end of the move is the deck or a home pile.
		 */
		@Override
		public boolean needOpenCardBar(int srcSmartId, int targetSmartId)
		{
			Smart srcSmart = mSmartsMap.get(srcSmartId), targetSmart = mSmartsMap.get(targetSmartId);
			
			return srcSmart.getName() == Smart.SMART_NAME_DECK || srcSmart.getName() == Smart.SMART_NAME_HOME || targetSmart.getName() == Smart.SMART_NAME_DECK
					|| targetSmart.getName() == Smart.SMART_NAME_HOME;
		}
		
		/**
		 * Undo/redo buttons are refreshed first, from the log state that move, draw, undo or redo
		 * has already updated.
		 */
		@Override
		public void run()
		{
			
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
			
			boolean isCardBar = false;
			int animation = mGameConfig.getAnimationMove();
			ArrayList<RelocateData> relocateDatas = createRelocateDatas();
			
			// The constructor clears needOpenCardBar; when it is set by run time, the card bar is
			// opened, and run pauses until its animation ends, before the cards move.
			if(needOpenCardBar)
			{
				isCardBar = true;
				AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
				mGameListener.openCardsBar(true, true, animateAction);
				animateAction.pause();
			}
			
			for(RelocateData relocData : relocateDatas)
				relocateCardViews(relocData, animation, true);
			
			Smart targetHomeSmart;
			// After the main relocation, each column is asked for a finished run to send home.
			for(SpiderSmart spiderSmart : mColumnSmartsList)
			{
				List<Card> cards = spiderSmart.getCardsForMoveHome();
				if(cards != null && cards.size() != 0)
				{
					
					Log.v(TAG, "is cards for moved home");
					
					targetHomeSmart = null;
					// Picks the empty home with the highest column. If none is empty,
					// targetHomeSmart stays null.
					for(Smart smart : mSmartsMap.values())
						if(smart.getName() == Smart.SMART_NAME_HOME && smart.getCardsSize() <= 0)
							if(targetHomeSmart == null)
								targetHomeSmart = smart;
							else if(smart.getColumn() > targetHomeSmart.getColumn())
								targetHomeSmart = smart;
					
					if(!isCardBar)
					{
						AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
						mGameListener.openCardsBar(true, true, animateAction);
						animateAction.pause();
						isCardBar = true;
					}
					
					mAnimateAction.setAnimate(animation);
					mAnimateAction.setBanAnimate(false);
					
					// The home transfer and any flip are appended to the move log's current entry,
					// so a single undo reverses both them and the move that caused them.
					MoveLog lastMoveLog = (MoveLog)mMoveLog.getCurrentMove();
					
					RelocateData _relocateData = new RelocateData();
					MoveLog movePack = new MoveLog();
					for(int i = 0; i < cards.size(); ++i)
					{
						
						Card card = cards.get(i);
						ArrayList<Card> cardV = new ArrayList<Card>(1);
						cardV.add(card);
						
						Smart srcSmart = mSmartsMap.get(card.getWhose());
						Move move = new Move(srcSmart.getId(), targetHomeSmart.getId(), cardV);
						movePack.add(move);
						
						mAnimateAction.setEndAnimate(false);
						
						RelocateItem relocateItem = new RelocateItem();
						relocateItem.cards = cardV;
						relocateItem.srcSmartId = srcSmart.getId();
						relocateItem.targetSmartId = targetHomeSmart.getId();
						_relocateData.relocateItems.add(relocateItem);
						
					}
					lastMoveLog.add(movePack);
					
					relocateCardViews(_relocateData, animation, true);
					
					Status preMove = new Status();
					Status moved = new Status();
					
					// Undo restores the score from the current status and redo from the future
					// status, so both stay right across the +100.
					lastMoveLog.setCurrentStatus(preMove);
					lastMoveLog.setFutureStatus(moved);
					
					preMove.score = mScore;
					mScore = mScore + 100;
					moved.score = mScore;
					
					mGameListener.setScore(mScore);
					
					// A face-down card left on top of the column is turned over with a self-move,
					// logged in the same entry.
					if(spiderSmart.getCardsSize() > 0)
					{
						Card card = spiderSmart.getLastCard();
						
						if(!card.isAttr(Card.FLAG_FACE))
						{
							ArrayList<Card> vCard = new ArrayList<Card>(1);
							vCard.add(card);
							Move move = new Move(spiderSmart.getId(), spiderSmart.getId(), vCard);
							lastMoveLog.add(move);
							RelocateData relocateData = new RelocateData(1);
							RelocateItem relocateItem = new RelocateItem();
							relocateItem.cards = vCard;
							relocateItem.srcSmartId = spiderSmart.getId();
							relocateItem.targetSmartId = spiderSmart.getId();
							relocateData.relocateItems.add(relocateItem);
							relocateCardViews(relocateData, animation, true);
						}
					}
				}
			}
			
			// Moves that used the card bar keep the score and move count unchanged; every other
			// move costs one point and adds one to the count.
			if(isCardBar)
			{
				AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
				mGameListener.openCardsBar(false, false, animateAction);
				animateAction.pause();
				
				mGameListener.setScore(mScore);
				mGameListener.setCountMove(mCountMove);
			}
			else
			{
				mGameListener.setScore(--mScore);
				mGameListener.setCountMove(++mCountMove);
			}
			
			// The game is won when every smart except the homes, the deck included, is empty.
			boolean checkDecision = true;
			
			for(Smart smart : mSmartsMap.values())
			{
				
				if(smart.getName() == Smart.SMART_NAME_HOME)
					continue;
				
				if(smart.getCardsSize() > 0)
				{
					checkDecision = false;
					break;
				}
				
			}
			
			if(checkDecision)
				initGameOver();
			else if(mAutoMoveRequest)
			{}
		}
		
		/**
		 * Records the win, saves the statistics, ends the game, and reports the top record score,
		 * or -1 if there are no records, for accomplishment checks.
		 */
		private void initGameOver()
		{
			
			Statistic stat = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());
			calculateStatistic(stat);
			mGameConfig.saveStatistic(mStatisticList);
			setGameInProgress(false);
			
			onFinishGame();
			
			int record = -1;
			if(stat.getRecordSize() > 0)
				record = stat.getRecordAt(0).getScore();
			
			checkForAccomplishments(stat.getId(), record);
			
			mGameListener.gameOver(stat);
		}
		
		/**
		 * The move count is stored as the current time.
		 */
		private void calculateStatistic(Statistic statistic)
		{
			statistic.setCurrentScore(mScore);
			statistic.setTotalScore(mScore);
			statistic.setCurrentTime(mCountMove);
			statistic.addRecord(mScore);
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			statistic.setWinning(statistic.getWinning() + 1);
			// Profit counts consecutive wins: it rises after a win and restarts at 1 after a loss.
			if(statistic.getTotalGame() == 1)
				statistic.setProfit(statistic.getProfit() + 1);
			else
			{
				statistic.setProfit(statistic.isLastResult() ? statistic.getProfit() + 1 : 1);
			}
			statistic.setLastResult(true);
		}
	}
	
	/**
	 * Resets every smart, shuffles the whole pack into the deck, shows it without animation, then
	 * deals the opening layout.
	 */
	private final class FDealing extends Faze
	{
		boolean restart;
		
		private FDealing(boolean _restart)
		{
			restart = _restart;
		}
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public int getId()
		{
			return 105;
		}
		
		@Override
		public void run()
		{
			
			Cards packOfCard = getPackOfCards();
			// Every smart is emptied before the deck is refilled, so no card ends up in two
			// holders.
			packOfCard.release();
			for(Smart smart : mSmartsMap.values())
				smart.removeAllCards();
			List<Card> cards = packOfCard.toList();
			shuffle(restart, cards);
			mDeckSmart.removeAllCards();
			mDeckSmart.addCards(cards);
			
			// The view fill is not animated, and the phase waits for it before dealing starts.
			mAnimateAction.setAnimate(0);
			mAnimateAction.setEndAnimate(false);
			mGameListener.fillCardCont(mSmartsMap.values(), mAnimateAction);
			
			mAnimateAction.pause();
			
			dealing();
		}
		
		/**
		 * Deals from the end of the deck list round-robin over the ten columns, queuing all
		 * relocations and playing them together. Columns 0 to 3 get six cards and 4 to 9 get five.
		 */
		private void dealing()
		{
			int animation = 0;
			
			List<Card> vectorCards = new ArrayList<Card>(mDeckSmart.getCards());
			List<Smart> vectorSmart = new ArrayList<Smart>(mColumnSmartsList);
			
			int ixCard, ixSmart = 0;
			
			// 54 cards are dealt to the columns, the last 10 face up
			int cardsColumn = 53;
			
			ixCard = vectorCards.size() - 1;
			
			AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			mGameListener.openCardsBar(true, true, animateAction);
			animateAction.pause();
			RelocateData _relocateData = new RelocateData();
			while(!vectorCards.isEmpty() && cardsColumn > -1)
			{
				Smart smart = vectorSmart.get(ixSmart);
				
				Card card = vectorCards.get(ixCard);
				card.setWhere(Card.HANDCARD);
				// Cards dealt with cardsColumn 9 down to 0 are positions 44 to 53, one per column
				// (44 % 10 = 4 … 53 % 10 = 3), so each column's last card lands face up.
				if(cardsColumn < 10)
					card.setAttr(Card.FLAG_FACE, true);
				vectorCards.remove(ixCard);
				
				--ixCard;
				++ixSmart;
				--cardsColumn;
				if(ixSmart >= vectorSmart.size())
					ixSmart = 0;
				
				{
					RelocateItem relocateItem = new RelocateItem();
					relocateItem.cards = new ArrayList<Card>(1);
					relocateItem.cards.add(card);
					relocateItem.srcSmartId = mDeckSmart.getId();
					relocateItem.targetSmartId = smart.getId();
					_relocateData.relocateItems.add(relocateItem);
				}
			}
			
			relocateCardViews(_relocateData, animation, true);
			
			animateAction = new AnimateAction(SpiderGameManager.this);
			mGameListener.openCardsBar(false, false, animateAction);
			animateAction.pause();
		}
	}
	
	/**
	 * Deals one face-up card from the deck onto each of the ten columns as one undoable move pack,
	 * but refuses with a wrong-move message while any column is empty.
	 */
	private final class FDrawDeck extends Faze
	{
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public int getId()
		{
			return DRAW_DECK_FID;
		}
		
		@Override
		public void run()
		{
			
			for(SpiderSmart spiderSmart : mColumnSmartsList)
			{
				Collection<Card> cards = spiderSmart.getCards();
				if(cards == null || cards.size() == 0)
				{
					mGameListener.showWrongMove(WRONG_MOVE1_ID);
					return;
				}
			}
			
			List<Card> cards = (List<Card>)mDeckSmart.getCards();
			
			ArrayList<Smart> smarts = new ArrayList<Smart>(mColumnSmartsList);
			
			int ixSmart = 0;
			
			// Counts down from 9, so at most ten cards are dealt per draw.
			int cardsColumn = COLUMN_SIZE - 1;
			
			// The single pack of deck moves sits inside moveCont, so FMove can append home
			// transfers to the same log entry and undo reverses them all at once.
			MoveLog moveCont = new MoveLog();
			MoveLog movePack = new MoveLog();
			moveCont.add(movePack);
			
			int ixCard = cards.size() - 1;
			while(!cards.isEmpty() && cardsColumn > -1)
			{
				Smart smart = smarts.get(ixSmart);
				
				Card card = cards.get(ixCard);
				card.setAttr(Card.FLAG_FACE, true);
				ArrayList<Card> _cards = new ArrayList<Card>();
				_cards.add(card);
				Move move = new Move(mDeckSmart.getId(), smart.getId(), _cards);
				movePack.add(move);
				
				--ixCard;
				++ixSmart;
				--cardsColumn;
				if(ixSmart >= smarts.size())
					ixSmart = 0;
				
			}
			
			mMoveLog.add(moveCont);
			
			FMove fMove = new FMove(moveCont);
			fMove.run();
		}
		
	}
	
	/**
	 * Starts a new game with a fresh pack, empty move log, re-bound smarts, score 500 and zero
	 * moves. The pack's suit count comes from the difficulty level.
	 */
	private final class FPrepare extends Faze
	{
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public int getId()
		{
			return 104;
		}
		
		@Override
		public void run()
		{
			
			setPackOfCards(new PackOfCards(52, 2, getSuitSize(), Referee.weightCards, mGameConfig.getDesignDeck(), 0));
			
			mMoveLog = new MoveLog();
			
			initSmarts();
			
			mScore = 500;
			mCountMove = 0;
			// Abandoning a game still in progress counts as a loss for the current difficulty.
			if(isGameInProgress())
			{
				calculateStatistic();
				mGameConfig.saveStatistic(mStatisticList);
			}
			setGameInProgress(false);
			
			mAnimateAction.setBanAnimate(false);
			
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
			mGameListener.setScore(mScore);
			mGameListener.setCountMove(mCountMove);
			
			mStatisticList.setCurrentStatsId(mGameConfig.getDifficultyLevel());
			mAutoMoveRequest = false;
			onPrepareGame();
		}
		
		/**
		 * Loss behaves like profit: it rises when the last result was a loss and restarts at 1
		 * after a win.
		 */
		private void calculateStatistic()
		{
			Statistic statistic = mStatisticList.getStatisticAt(mStatisticList.getCurrentStatsId());
			statistic.setTotalGame(statistic.getTotalGame() + 1);
			if(statistic.getTotalGame() == 1)
				statistic.setLoss(statistic.getLoss() + 1);
			else
			{
				statistic.setLoss(!statistic.isLastResult() ? statistic.getLoss() + 1 : 1);
				statistic.setLastResult(false);
			}
		}
	}
	
	/**
	 * Beginner plays one suit, dilettante two, and any other level four.
	 */
	public int getSuitSize()
	{
		int suitSize;
		
		switch(mGameConfig.getDifficultyLevel())
		{
			case STAT_BEGINNER:
				suitSize = 1;
				break;
			case STAT_DILETTANT:
				suitSize = 2;
				break;
			default:
				suitSize = 4;
		}
		
		return suitSize;
	}
	
	/**
	 * Steps the move log back one entry, restores the score saved before that entry, and replays
	 * the reverse through FMove.
	 */
	private final class Undo extends FazeUndoRedo
	{
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public int getId()
		{
			return 107;
		}
		
		@Override
		public GameManager getGameManager()
		{
			return SpiderGameManager.this;
		}
		
		@Override
		public void run()
		{
			Move move = mMoveLog.getPrevMove();
			if(move != null)
			{
				
				Status status = move.getCurrentStatus();
				if(status != null)
					mScore = status.score;
				
				Move backMove;
				// Entries with id 1 are compound MoveLogs reversed by getBackMoveCont; a plain
				// Move is reversed by swapping source and target.
				if(move.getId() == 1)
					backMove = getBackMoveCont((MoveLog)move);
				else
				{
					List<Card> revesrCards = move.getRevesrCards(getPackOfCards());
					backMove = new Move(move.getTargetSmartId(), move.getSrcSmartId(), revesrCards);
				}
				
				FMove fMove = new FMove(backMove);
				fMove.run();
			}
		}
	}
	
	/**
	 * Steps the move log forward, restores the score saved after that entry, and replays it
	 * unchanged through FMove.
	 */
	private final class Redo extends FazeUndoRedo
	{
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public int getId()
		{
			return 108;
		}
		
		@Override
		public GameManager getGameManager()
		{
			return SpiderGameManager.this;
		}
		
		@Override
		public void run()
		{
			
			Move move = mMoveLog.getNextMove();
			if(move != null)
			{
				Status status = move.getFutureStatus();
				if(status != null)
					mScore = status.score;
				
				FMove fMove = new FMove(move);
				fMove.run();
			}
		}
	}
	
	/**
	 * Phase 106: re-locks the screen, republishes score, move count and undo/redo state, and
	 * redraws every card container, waiting for the redraw to finish.
	 */
	private final class FRefreshCardCont extends Faze
	{
		
		@Override
		public boolean isInvisible()
		{
			return false;
		}
		
		@Override
		public int getId()
		{
			return 106;
		}
		
		@Override
		public void run()
		{
			
			resumeLockScreen();
			
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
			mGameListener.setScore(mScore);
			mGameListener.setCountMove(mCountMove);
			
			AnimateAction animateAction = new AnimateAction(SpiderGameManager.this);
			
			mGameListener.fillCardCont(mSmartsMap.values(), animateAction);
			
			animateAction.pause();
		}
	}
	
}
