/*
 * Runs a three-player card game in which players lay cards from their hands onto four suit piles.
 * The game is split into numbered phases that are pushed onto a shared phase stack for the game
 * thread. init builds or restores the smarts: three players, four home piles and a deck. startGame
 * queues preparation and dealing. After the deal, lead and calculation phases alternate until a
 * player's hand runs out. The human's moves arrive through move, while computer players pick cards
 * inside FLead; every logged move carries the referee status from before and after it, so Undo and
 * Redo can rewind and replay whole turns.
 */
package ru.belnotra.atlas.android.game.nine;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.Faze;
import ru.belnotra.cardsdk.game.FazeMove;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Move;
import ru.belnotra.cardsdk.game.MoveLog;
import ru.belnotra.cardsdk.game.MultiPlayerGameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.Utilites;

public final class NineGameManager extends MultiPlayerGameManager {

	private static final String TAG = "NineGameManager";

	private static final long serialVersionUID = 12L;

	/**
	 * Of the fields declared here, only the referee, smart map, move log, human-moved flag and
	 * round winner are serialized; init rebuilds every transient one after a load.
	 */
	private transient GameManager.AnimateAction mAnimateAction;

	/**
	 * Keyed by column index 0 to 2, not by smart id, so referee values from getPlayerMove are
	 * looked up here as columns.
	 */
	private transient HashMap<Integer, NineSmart> mSmartsList;

	private transient DeckSmart mDeckSmart;

	/**
	 * Player smart ids 1 to 3 in column order, handed to the player bar.
	 */
	private transient ArrayList<Integer> mPlayerSmartsId;

	private transient NineConfig mGameConfig;

	private transient NineCustom mGameCustom;

	private transient NineGameListener mGameListener;

	private Referee mReferee;

	/**
	 * Layout fixed by createSmarts: id 1 is the human's SouthSmart, 2 and 3 are computer players,
	 * 4 to 7 are home piles and 8 is the deck.
	 */
	private HashMap<Integer, Smart> mSmartsMap;

	private MoveLog mMoveLog;

	private transient RateManager mRm;

	/**
	 * Stays false after a deal until the human makes a move. Until then, computer moves and passes
	 * from FLead are not logged, so undo cannot reach before the human's first move of the deal.
	 */
	private boolean mHumanMoved;

	/**
	 * Id of the player who emptied their hand this round, or 0 while the round is running; passed
	 * to gameOver.
	 */
	private int mRoundWonSmart;

	public static final int PLAYERS_SIZE = 3;

	/**
	 * Phase ids for lead, calculation and total score, numbered 1, 2 and 3. The other phases use
	 * the literals 104 to 109.
	 */
	public static final int LEAD_FID = 1;

	public static final int CALCULATION_FID = LEAD_FID + 1;

	public static final int CALCULATE_TOTAL_SCORE_FID = CALCULATION_FID + 1;

	public NineGameManager() {
		Log.v(TAG, "NineGameManager");
	}

	/**
	 * Registers the phases that take no data, then tries to restore a loaded game. If any restore
	 * step throws, the game is marked not in progress and load is cleared, which sends control
	 * into the fresh-setup branch below. The rate manager is set up last, for three players, in
	 * both cases.
	 */
	@Override
	@SuppressLint("UseSparseArrays")
	public void init(final GameScreenController gsc, boolean load) {
		Log.v(TAG, "init");
		super.init(gsc, load);

		mGameConfig = (NineConfig) gsc.getGameConfig();
		mGameCustom = (NineCustom) gsc.getGameCustom();
		mGameListener = (NineGameListener) gsc;

		putFazeToList(new Undo());
		putFazeToList(new Redo());
		putFazeToList(new FRefreshCardCont());
		putFazeToList(new FLead());
		putFazeToList(new FCalculation());
		putFazeToList(new FCalculateTotalScore());

		mAnimateAction = new AnimateAction(this);
		mSmartsList = new HashMap<Integer, NineSmart>(PLAYERS_SIZE);

		// The human is smart 1: dealing starts at this id and turns only its cards face up, and
		// undo, redo and FLead treat id 1 as the human.
		manualControlSmartId = 1;

		mRm = new RateManager(gsc);

		if (isGameInProgress() && load) {
			try {
				// These objects come from deserialization, so restoring depends on them having
				// been saved with the game.
				mReferee.init(this, mGameCustom);
				getPackOfCards().init(mGameConfig);
				mMoveLog.init();
				initSmarts();
			} catch (Throwable t) {
				setGameInProgress(false);
				load = false;
				Log.e(TAG, "init error ", t);
			}
		}

		if (!isGameInProgress() || !load) {
			// 24 * 3 / 2 gives 36 cards, which is 12 for each of the three players at the dealing
			// size set in initSmarts.
			setPackOfCards(new PackOfCards(24 * 3 / 2, Referee.weightCards,
					mGameConfig.getDesignDeck(), 0));
			createSmarts();
			initSmarts();
		}

		mRm.init(LEAD_FID, PLAYERS_SIZE);
		mRm.load();
	}

	/**
	 * Binds each smart in mSmartsMap to its id, the pack, a column and a name, relying on the id
	 * layout from createSmarts. If anything throws, for example a cast on a loaded map of another
	 * shape, the map is rebuilt once and the loop runs again; a second failure is only logged and
	 * ends the loop.
	 */
	private void initSmarts() {
		boolean error;
		boolean rebuilt = false;
		do {
			error = false;
			try {
				mSmartsList.clear();
				mPlayerSmartsId = new ArrayList<Integer>();

				int id = 1;
				int dealingMaxCardSize = 12;
				NineSmart smart;
				for (int i = 0; i < PLAYERS_SIZE; i++) {
					smart = (NineSmart) mSmartsMap.get(id);
					smart.init(id, this);
					getPackOfCards().copyCardInto(smart);
					smart.setColumn(i);
					smart.setName(Smart.SMART_NAME_PLAYER);
					smart.setDealingMaxCardSize(dealingMaxCardSize);
					mSmartsList.put(Integer.valueOf(i), smart);
					mPlayerSmartsId.add(Integer.valueOf(id));
					id++;
				}

				HomeSmart homeSmart;
				// Home columns 0 to 3 get these suits in this order. Each blank card is visible
				// with value 0, and FLead finds a card's home by comparing it with these blanks.
				int blankCardSuits[] = new int[] { 1, 3, 2, 4 };
				for (int i = 0; i < 4; i++) {
					homeSmart = (HomeSmart) mSmartsMap.get(id);
					homeSmart.init(id, this);
					getPackOfCards().copyCardInto(homeSmart);
					homeSmart.setColumn(i);
					homeSmart.setName(Smart.SMART_NAME_HOME);
					Card card = new Card(0, blankCardSuits[i], 0);
					card.setAttr(Card.FLAG_BLANK, true);
					card.setAttr(Card.FLAG_VIS, true);
					card.setComparator(new HomeSmart.BlankCardComparator());
					homeSmart.setBlankCard(card);
					id++;
				}

				// Re-read from the map so the field and map entry 8 are the same object after a
				// load or rebuild.
				mDeckSmart = (DeckSmart) mSmartsMap.get(id);
				mDeckSmart.init(id, this);
				getPackOfCards().copyCardInto(mDeckSmart);
				mDeckSmart.setColumn(0);
				mDeckSmart.setName(Smart.SMART_NAME_DECK);
			} catch (Throwable e) {
				// rebuild the smarts and try again
				if (rebuilt) {
					Log.e(TAG, "initSmarts error ", e);
				} else {
					error = true;
					rebuilt = true;
					createSmarts();
				}
			}
		} while (error);
	}

	/**
	 * Ids run 1 to 3 for players, 4 to 7 for homes, and the deck takes the id left after both
	 * loops: 1 + 3 + 4 = 8.
	 */
	@SuppressLint("UseSparseArrays")
	private void createSmarts() {
		mSmartsMap = new HashMap<Integer, Smart>();
		int id = 1;
		NineSmart smart;
		for (int i = 0; i < PLAYERS_SIZE; i++) {
			if (id == 1)
				smart = new SouthSmart();
			else
				smart = new NineSmart();
			mSmartsMap.put(Integer.valueOf(id), smart);
			id++;
		}
		for (int i = 0; i < 4; i++) {
			HomeSmart homeSmart = new HomeSmart();
			mSmartsMap.put(Integer.valueOf(id), homeSmart);
			id++;
		}
		mDeckSmart = new DeckSmart();
		mSmartsMap.put(Integer.valueOf(id), mDeckSmart);
	}

	@Override
	public NineGameListener getGameListener() {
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

	/**
	 * Phases that carry data are built fresh on each call. 105 unboxes its data, so it needs a
	 * non-null Boolean, and 109 needs a Move. Any other id falls back to the phases registered
	 * with putFazeToList.
	 */
	@Override
	public Faze getFazeFromList(int fazeId, Serializable data) {
		Faze faze;
		switch (fazeId) {
			case 104: {
				faze = new FPrepare();
				break;
			}
			case 105: {
				faze = new FDealing((Boolean) data);
				break;
			}
			case 109: {
				faze = new FMove((Move) data);
				break;
			}
			default:
				faze = super.getFazeFromList(fazeId, data);
				break;
		}
		return faze;
	}

	/**
	 * Locks the screen and bans animation until FPrepare lifts the ban. Then prepare and dealing
	 * are queued; typeStart 2 sets the restart flag that dealing passes to shuffle.
	 */
	@Override
	public void startGame(int typeStart) {
		Log.v(TAG, "startGame");

		runLockGameScreen();
		mAnimateAction.setBanAnimate(true);

		stackFaze.clear();
		synchronized (stackFaze) {
			pushFazeToStack(104);
			pushFazeToStack(105, Boolean.valueOf(typeStart == 2));
			notifyGameThread();
		}

		super.startGameThread();
	}

	@Override
	public void onStart() {
		if (App.i().DEBUG)
			Log.v(TAG, "onStart");

		super.onStart();
		// A running game is redrawn through the refresh phase; otherwise a new game starts.
		if (isGameInProgress()) {
			pushFazeToStack(106, Boolean.TRUE);
			notifyGameThread();
		} else {
			startGame(0);
		}
		super.startGameThread();
	}

	@Override
	public void onResume() {
		super.startGameThread();
		// After a pause, the refresh phase is put at the top of the stack so the card containers
		// are redrawn.
		if (isPause()) {
			synchronized (stackFaze) {
				insertToTopFaze(106);
				notifyGameThread();
			}
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (App.i().DEBUG)
			Log.v(TAG, "onPause");

		super.onPause();
	}

	private final class FPrepare extends Faze {

		@Override
		public int getId() {
			return 104;
		}

		@Override
		public void run() {
			// Fresh referee and move log for a new game; every player's score then starts at the
			// configured credit.
			mReferee = new Referee().init(NineGameManager.this, mGameCustom);
			mMoveLog = new MoveLog();
			initSmarts();
			mAnimateAction.setBanAnimate(false);
			mRoundWonSmart = 0;
			mHumanMoved = false;
			setGameInProgress(true);

			int credit = mGameConfig.getCredit();
			for (NineSmart smart : mSmartsList.values()) {
				smart.setScore(credit);
			}

			mMoveLog.removeAllMoves();
			mReferee.release();
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(),
					mMoveLog.isAvailableRedo());
			mGameListener.setPlayerBar(mPlayerSmartsId,
					mReferee.getStatus());
			gameDialog = null;
			mGameListener.showGameDialog(null);
			onPrepareGame();
		}
	}

	private final class FRefreshCardCont extends Faze {

		@Override
		public int getId() {
			return 106;
		}

		@Override
		public void run() {
			resumeLockScreen();
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(),
					mMoveLog.isAvailableRedo());

			// A separate AnimateAction is used so that pausing on the fill does not disturb the
			// shared mAnimateAction.
			AnimateAction animateAction = new AnimateAction(NineGameManager.this);
			mGameListener.fillCardCont(mSmartsMap.values(), animateAction);
			// wait until the fill animation has finished
			animateAction.pause();

			// getPlayerMove is a column index, so the current mover comes from mSmartsList.
			NineSmart smartMove = mSmartsList.get(mReferee.getStatus()
					.getPlayerMove());
			mGameListener.showTypeYourMove(smartMove.getId(),
					getRunningVisibleFazeId());
			mGameListener.setPlayerBar(mPlayerSmartsId,
					mReferee.getStatus());
			mGameListener.showGameDialog(gameDialog);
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
		}

		/**
		 * Walks the log backwards, reversing each move by swapping source and target with reversed
		 * cards; a grouped MoveLog entry is reversed in reverse order. A pass has no cards, so
		 * only the player's score is restored from scoreSrc. The loop stops after the first card
		 * move by smart 1. Example: the log holds human plays, player 2 passes, player 3 plays;
		 * one undo reverses player 3, restores player 2's score, then reverses the human move and
		 * stops.
		 */
		public void undo() {
			mGameListener
					.showTypeYourMove(1,
							0);

			NineSmart smart;
			boolean oldMoveIsPass;
			do {
				Move move = mMoveLog.getPrevMove();
				if (null == move)
					return;

				FMove fMove;
				if (move instanceof MoveLog) {
					MoveLog moveCont = (MoveLog) move;
					MoveLog backMoveCont = new MoveLog();
					for (int i = moveCont.size() - 1; i > -1; i--) {
						Move backMove = moveCont.getMoveAt(i);
						Move backMove2 = new Move(backMove
								.getTargetSmartId(), backMove
								.getSrcSmartId(), backMove
								.getRevesrCards(getPackOfCards()));
						backMoveCont.add(backMove2);
					}
					// Undo restores the status from before the move, while redo uses the status
					// from after it.
					mReferee.setStatus(new NineStatus(
							(NineStatus) moveCont.getCurrentStatus()));
					fMove = new FMove(backMoveCont);
				} else {
					mReferee
							.setStatus(new NineStatus(
									(NineStatus) move
											.getCurrentStatus()));
					Move backMove = new Move(move.getTargetSmartId(), move
							.getSrcSmartId(), move
							.getRevesrCards(getPackOfCards()));
					fMove = new FMove(backMove);
				}

				smart = (NineSmart) mSmartsMap.get(move
						.getSrcSmartId());
				oldMoveIsPass = move.getCards(getPackOfCards())
						.size() == 0;
				if (oldMoveIsPass) {
					smart.setScore(mReferee.getStatus().getScoreSrc());
					mGameListener.showPass(smart, mReferee
							.getStatus().score, true);
				} else {
					fMove.run();
				}
			} while (oldMoveIsPass || smart.getId() != 1);

			mGameListener.showTypeYourMove(
					1, 1); // You
		}
	}

	private final class Redo extends Faze {

		@Override
		public int getId() {
			return 108;
		}

		@Override
		public void run() {
			redo();
		}

		/**
		 * Replays the next move, then peeks ahead with getNextMoveTest and keeps replaying while
		 * the upcoming move is a pass or comes from a computer player. It stops just before the
		 * human's next card move, mirroring undo.
		 */
		public void redo() {
			Move move = mMoveLog.getNextMove();
			if (null != move) {
				mGameListener.showTypeYourMove(1,
						0); // You
				mReferee
						.setStatus(new NineStatus(
								(NineStatus) move
								.getFutureStatus()));
				FMove fMove = new FMove(move);
				fMove.run();

				move = mMoveLog.getNextMoveTest();
				boolean nextMoveIsPass = false;
				NineSmart smart = null;
				if (null != move) {
					smart = (NineSmart) mSmartsMap.get(move.getSrcSmartId());
					nextMoveIsPass = move.getCards(getPackOfCards())
							.size() == 0;
				}

				while (null != move
						&& (nextMoveIsPass || smart.getId() != 1)) {
					move = mMoveLog.getNextMove();
					if (null == move)
						return;

					mReferee.setStatus(new NineStatus((NineStatus) move
							.getFutureStatus()));
					FMove fMove1 = new FMove(move);
					smart = (NineSmart) mSmartsMap.get(move.getSrcSmartId());
					nextMoveIsPass = move.getCards(getPackOfCards())
							.size() == 0;
					if (nextMoveIsPass) {
						smart.setScore(mReferee.getStatus().getScoreSrc());
						mGameListener.showPass(smart, mReferee.getStatus().score,
								true);
					} else {
						fMove1.run();
					}
					move = mMoveLog.getNextMoveTest();

					if (null != move) {
						nextMoveIsPass = move.getCards(getPackOfCards())
								.size() == 0;
						smart = (NineSmart) mSmartsMap.get(move.getSrcSmartId());
					}
				}
				mGameListener.showTypeYourMove(1, 1); // You
			}
		}
	}

	@Override
	public void onUndoRedo(boolean redo) {
		runLockGameScreen();
		synchronized (stackFaze) {
			// The undo or redo phase is queued first and the unlock after it.
			pushFazeToStack(redo ? 108 : 107);
			pushFazeUnlockGameScreen();
			notifyGameThread();
		}
	}

	private final class FLead extends Faze {

		@Override
		public int getId() {
			return LEAD_FID;
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		/**
		 * A set low bit in lead's result means the player passes. The pass is logged as a move
		 * with no cards and target 0, with scoreSrc recorded before and after addScore so undo and
		 * redo can restore the score. Otherwise the human gets an unlocked screen and answers
		 * through move, while a computer player's card goes to the home whose blank card compares
		 * equal.
		 */
		@Override
		public void run() {

			NineSmart smartMove = mSmartsList.get(mReferee.getStatus()
					.getPlayerMove());
			final int result = smartMove.lead(NineGameManager.this);
			if ((result & 1) != 0) {
				Move move = new Move(smartMove.getId(), 0, new ArrayList<Card>(0));
				NineStatus nineCurrentStatus = new NineStatus(mReferee.getStatus());
				nineCurrentStatus.setScoreSrc(smartMove.getScore());
				move.setCurrentStatus(nineCurrentStatus);
				boolean isAdd = mReferee.addScore(smartMove);
				NineStatus nineFutureStatus = new NineStatus(mReferee.getStatus());
				nineFutureStatus.setScoreSrc(smartMove.getScore());
				move.setFutureStatus(nineFutureStatus);
				if (mHumanMoved)
					mMoveLog.add(move);

				mGameListener.showPass(smartMove, mReferee.getStatus().score,
						isAdd);

				pushFazeToStack(NineGameManager.CALCULATION_FID);
				return;
			}

			mGameListener.showTypeYourMove(smartMove.getId(),
					getId());
			boolean isHumanMove = smartMove.getId() == 1;
			if (!isHumanMove) {

				// The response is an index into the pack, not into the player's hand.
				final int index = smartMove.getCardResponse();
				final Card srcCard = getPackOfCards().getCard(index);
				Smart targetSmart = null;
				for (Smart smart: mSmartsMap.values()) {
					if (smart.getName() == Smart.SMART_NAME_HOME
							&& smart.getBlankCard().compare(srcCard) == 0) {
						targetSmart = smart;
						break;
					}
				}
				Move move = new Move(smartMove.getId(), targetSmart.getId(), srcCard);
				move.setCurrentStatus(new NineStatus(mReferee.getStatus()));

				mReferee.move(smartMove.getId(), targetSmart.getId());

				Faze f = new FMove(move);

				// The move is logged before its future status is set; it is the same object, so
				// the status set after the calculation still reaches the log.
				if (mHumanMoved)
					mMoveLog.add(move);

				// The computer's move and the calculation run right here rather than being pushed;
				// the calculation then queues the next phase.
				f.run();
				f = getFazeFromList(NineGameManager.CALCULATION_FID, null);
				f.run();

				move.setFutureStatus(new NineStatus(mReferee.getStatus()));
			} else {
				pushFazeUnlockGameScreen();
			}
		}
	}

	@Override
	public void setMPClientLockMove(boolean lock) {

	}

	@Override
	public HashMap<Integer, Smart> getSmartsMap() {
		return this.mSmartsMap;
	}

	@Override
	public List<Card> getTargetCards(Card srcCard) {
		// Fills the shared targetCards list, which is cleared on every call, so callers should not
		// keep the result across calls.
		targetCards.clear();
		Cards pOfC = getPackOfCards();
		for (Smart smart : mSmartsMap.values()) {
			if (smart.getName() == Smart.SMART_NAME_HOME) {
				// A pile with fewer than two cards contributes its first card, and only when that
				// card has a tag. Larger piles contribute their lowest and highest cards as found
				// by the pack.
				if (smart.getCardsSize() < 2) {
					Card lastCard = smart.getFirstCard();
					if (null != lastCard && null != lastCard.getTag())
						targetCards.add(lastCard);
					continue;
				}
				Card minCard = pOfC.getMin(0, 0, smart.getId());
				Card maxCard = pOfC.getMax(0, 0, smart.getId());
				if (null == minCard || null == maxCard)
					Log.e(TAG, "getLastsCardOfSmart minCard= " + minCard
							+ " maxCard=" + maxCard);
				targetCards.add(minCard);
				targetCards.add(maxCard);
			}
		}
		return targetCards;
	}

	@Override
	public List<Card> getCardsAvailableForMove(Card src, Card target) {
		List<Card> cardsAvailableForImp;
		// An unplaced target (owner 0) is resolved to the first home whose blank suit matches the
		// source card. On success the target's owner is set to that home id, so the caller's card
		// is changed.
		if (target.getWhose() == 0) {
			for (Smart smart: mSmartsMap.values()) {
				if (smart.getName() == Smart.SMART_NAME_HOME && smart.getBlankCard().getSuit() == src.getSuit()) {
					cardsAvailableForImp = smart.getCardsAvailableForImp(src, null);
					if (null != cardsAvailableForImp && cardsAvailableForImp.size() > 0) {
						target.setWhose(smart.getId());
						return cardsAvailableForImp;
					}
					return null;
				}
			}
			return null;
		} else {
			NineSmart targetSmart = (NineSmart) mSmartsMap.get(target.getWhose());
			if (null == targetSmart)
				return null;

			cardsAvailableForImp = targetSmart.getCardsAvailableForImp(src, target);
		}

		return cardsAvailableForImp;
	}

	/**
	 * Entry point for the human's move. The status is captured before and after the referee
	 * applies the move and stored in the log; the animation and calculation then run as phases 109
	 * and CALCULATION_FID.
	 */
	@Override
	public void move(int srcSmartId, int targetSmartId, List<Card> srcCards, boolean banAnimation) {
		Log.v(TAG, "move");

		runLockGameScreen();
		mHumanMoved = true;

		Move move = new Move(srcSmartId, targetSmartId, srcCards);
		move.setCurrentStatus(new NineStatus(mReferee.getStatus()));

		mReferee.move(srcSmartId, targetSmartId);

		move.setFutureStatus(new NineStatus(mReferee.getStatus()));

		mMoveLog.add(move);

		synchronized (stackFaze) {
			pushFazeToStack(109, move);
			pushFazeToStack(CALCULATION_FID);
			notifyGameThread();
		}
	}

	private final class FMove extends FazeMove {

		public FMove(Move move) {
			super(move);
		}

		@Override
		public GameManager getGameManager() {
			return NineGameManager.this;
		}

		@Override
		public void run() {
			mGameListener.setEnableUndoRedo(mMoveLog.isAvailableUndo(), mMoveLog.isAvailableRedo());
			// The animation time from the config is halved when faster is set. Each relocation
			// starts with a zero offset, so all cards move at once.
			int animation = mGameConfig.getAnimationMove();
			if (faster)
				animation /= 2;

			ArrayList<RelocateData> relocateDatas = createRelocateDatas();
			for (RelocateData relocateData : relocateDatas) {
				relocateData.startOffset = 0;
				relocateCardViews(relocateData, animation, true);
			}
		}
	}

	private final class FDealing extends Faze {

		boolean restart;

		private FDealing(boolean restart) {
			this.restart = restart;
		}

		@Override
		public int getId() {
			return 105;
		}

		/**
		 * Clears the pack state and every smart, shuffles and fills the deck, then draws and waits
		 * before dealing. The log is emptied and undo and redo are disabled after the deal, so no
		 * move can be undone across a deal.
		 */
		@Override
		public void run() {
			mRoundWonSmart = 0;
			Cards packOfCards = getPackOfCards();

			packOfCards.release();

			for (Smart smart : mSmartsMap.values()) {
				smart.removeAllCards();
			}

			List<Card> cards = packOfCards.toList();

			shuffle(restart, cards);

			mDeckSmart.removeAllCards();
			mDeckSmart.addCards(cards);

			mAnimateAction.setAnimate(0);
			mAnimateAction.setEndAnimate(false);
			mGameListener.fillCardCont(mSmartsMap.values(), mAnimateAction);
			mAnimateAction.pause();

			dealing();

			mReferee.setDealing(mSmartsList.values());
			mHumanMoved = false;
			mMoveLog.removeAllMoves();
			mGameListener.setEnableUndoRedo(false, false);
			mGameListener.setPlayerBar(mPlayerSmartsId,
					mReferee.getStatus());

			pushFazeToStack(LEAD_FID);
		}

		/**
		 * Starts with the human and hands each player getDealingMaxCardSize cards in turn, moving
		 * to the next id from getNextPlayerId after each block. With 36 cards and 12 per player,
		 * that makes three blocks of 12. Cards are moved by reference, so the deck's collection is
		 * cleared afterwards.
		 */
		void dealing() {
			int index = manualControlSmartId;
			int cardSize = 0;
			Smart smart = mSmartsMap.get(Integer.valueOf(index));
			int maxCard = smart.getDealingMaxCardSize();
			Collection<Card> cards = mDeckSmart.getCards();
			for (Card card : cards) {
				smart.addCard(card);
				card.setWhose(smart.getId());
				card.setWhere(Card.HANDCARD);
				card.setTargetWhose(0);
				if (smart.getId() == manualControlSmartId)
					card.setAttr(Card.FLAG_FACE, true);
				cardSize++;
				if (cardSize >= maxCard) {
					index = Utilites.getNextPlayerId(PLAYERS_SIZE, index);
					smart = mSmartsMap.get(Integer.valueOf(index));
					maxCard = smart.getDealingMaxCardSize();
					cardSize = 0;
				}
			}
			mDeckSmart.getCards().clear();

			mAnimateAction.setAnimate(0);
			mAnimateAction.setEndAnimate(false);
			mGameListener.fillCardCont(mSmartsMap.values(), mAnimateAction);
			mAnimateAction.pause();
		}
	}

	public int getNumRound() {
		return mReferee.getStatus().getNumRound();
	}

	public int getNumMove() {
		return mReferee.getStatus().getNumMove();
	}

	@Override
	public MoveLog getMoveLog() {
		return mMoveLog;
	}

	@Override
	protected void onFinallyGameThread() {
		if (App.i().DEBUG)
			Log.v(TAG, "onFinallyGameThread");

		// The game is saved before the superclass cleanup runs.
		mGameConfig.saveGame(this);
		super.onFinallyGameThread();
	}

	private final class FCalculation extends Faze {

		@Override
		public int getId() {
			return CALCULATION_FID;
		}

		@Override
		public void run() {
			Cards pOfC = getPackOfCards();
			NineSmart smartMove = mSmartsList.get(mReferee.getStatus()
					.getPlayerMove());
			// When the pack counts no cards of this kind left for the player who just moved, the
			// round ends: the referee scores it and a new deal is attached to the dialog. The
			// total-score phase is attached too if any player's score has fallen to 0 or below.
			// Otherwise the referee advances the turn and lead is queued again.
			if (0 == pOfC.getVolCards(0, 0, 1,
					smartMove.getId())) {
				mReferee.getScore(smartMove);

				boolean isGameOver = false;

				mReferee.nextRound();

				putDialogFaze(-1,
						105, Boolean.FALSE);

				for (NineSmart smart : mSmartsList.values()) {
					if (smart.getScore() <= 0) {
						isGameOver = true;

						putDialogFaze(-1, CALCULATE_TOTAL_SCORE_FID);
						break;
					}
				}
				mMoveLog.removeAllMoves();
				mRoundWonSmart = smartMove.getId();

				NineGameDialog.DialogRoundWon dialogRoundWon = new NineGameDialog.DialogRoundWon();
				gameDialog = dialogRoundWon;
				dialogRoundWon.smartId = mRoundWonSmart;
				dialogRoundWon.isGameOver = isGameOver;

				mGameListener.showTypeYourMove(0, 0);
				mGameListener.showGameDialog(dialogRoundWon);
			} else {
				mReferee.nextMove(mSmartsList.values());
				pushFazeToStack(NineGameManager.LEAD_FID);
			}
		}
	}

	private final class FCalculateTotalScore extends Faze {

		@Override
		public int getId() {
			return CALCULATE_TOTAL_SCORE_FID;
		}

		@Override
		public void run() {
			for (NineSmart smart : mSmartsList.values()) {
				// The result is relative to the starting credit. For example, credit 100 and a
				// final score of 130 give 30. That result is added to the stored total, or is the
				// total when no previous rate exists.
				int score = smart.getScore() - mGameConfig.getCredit();
				smart.setScore(score);
				RateManager.Rate oldRate = mRm.getRate(smart.getId(), null);
				int totalScore = score;
				if (null != oldRate) {
					totalScore = oldRate.totalScore + score;
				}
				RateManager.Rate rate = new RateManager.Rate(smart.getId(), totalScore, score);
				mRm.putRate(rate);
			}
			mRm.save();
			// Once the game is no longer in progress, the next onStart starts a new game instead
			// of refreshing this one.
			setGameInProgress(false);
			onFinishGame();
			checkForAccomplishments(-1, -1);
			mGameListener.gameOver(mRoundWonSmart);
			runUnlockGameScreen();
		}
	}
}
