/*
 * Runs the solitaire game screen: one controller is kept per Controller, registered under GAME_ID,
 * and it drives a SolitaireGameManager that calls back into it as the game listener. onCreate
 * inflates the layout, binds the time and score views into reusable UI-thread tasks, sets up
 * banner and interstitial ads and starts the game manager last. Game callbacks such as setTime,
 * setScore, initTimeScore and setEnableDealCross store their values in fields of a Runnable and
 * post it with runOnUiThread. Deck-back taps, menu id 9 and the proximity sensor all end in
 * clickDeckBack, which asks the manager to draw.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.atlas.android.g4.widget.BaseParentColumn;
import ru.belnotra.atlas.android.g4.widget.CardLayoutDeckFace;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameListener;
import ru.belnotra.atlas.android.game.solitaire.SolitaireGameManager;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.cardsdk.android.g4.widget.BaseParent;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.LockedOnClickListener;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.SensorController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;

public class SolitaireActivityController extends AndroidActivityController implements SolitaireGameListener {
	private Resources mRes;
	private final Configuration mConfiguration;
	private final Customization mCustomization;
	private SolitaireConfig mGameConfig;
	private SolitaireGameManager mGameManager;
	private SensorController mSensorController;

	/**
	 * Set by initTimeScore and read by setScore to decide whether the score is shown with a "$"
	 * prefix.
	 */
	private boolean mScoringVegas = false;

	/**
	 * Private so instances come only through getInstanse; the game config is looked up by GAME_ID,
	 * and the sensor part is optional because createSensorController can return null, which leaves
	 * getSensorController returning null.
	 */
	private SolitaireActivityController(final Controller controller, Activity activity) {
		super(controller, activity);

		// Registering before the rest of the setup means a later getInstanse with the same
		// controller returns this instance instead of building a second one.
		controller.putGameScreenController(this);

		mRes = activity.getResources();
		mConfiguration = controller.getConfiguration();
		mCustomization = controller.getCustomization();
		mGameConfig = (SolitaireConfig)mConfiguration.getGameConfig(getGameId());
		mGameManager = (SolitaireGameManager)mGameConfig.loadGame();
		// When the config yields no manager, a new SolitaireGameManager is created, so
		// mGameManager is never null after this point.
		if (mGameManager == null)
			mGameManager = new SolitaireGameManager();

		mGameManager.init(this, true);
		setGameManager(mGameManager);

		mSensorController = SensorController.createSensorController(activity);
		if (mSensorController != null) {
			mSensorController.setClickListener(new SensorDackBackClickListener());
			SolitaireConfig config = (SolitaireConfig)getGameConfig();
			// The sensor listener is always attached, but it is switched on only when the game
			// config's isSensor flag is set.
			mSensorController.setEnable(config.isSensor());
		}
	}

	/**
	 * Returns the controller already registered under GAME_ID, or builds one, which registers
	 * itself in its constructor. When a cached instance exists the activity argument is not used,
	 * so mRes keeps the Resources of the activity it was first built with.
	 */
	public static SolitaireActivityController getInstanse(Controller controller, Activity activity) {
		SolitaireActivityController gsc = (SolitaireActivityController)controller.getGameScreenController(GAME_ID);
		if (gsc == null)
			gsc = new SolitaireActivityController(controller, activity);
		return gsc;
	}

	@Override
	public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction) {
		BaseParent baseParent = new BaseParentColumn((ViewGroup)getActivity().findViewById(R.id.cardsColumnRow));
		return new FillCardContainer(this, smarts, drawCompletedAction, baseParent);
	}

	@Override
	public void onCreate(Activity activity, final Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		activity.setContentView(R.layout.solitaire_game_screen_v1g4);

		setMainView(getGameFragmentId(), (ViewGroup)activity.findViewById(R.id.view_game_screen));
		setGameArenaView((ViewGroup)activity.findViewById(R.id.gameArena));
		setTimeTextUiTask.timeView = (TextView)activity.findViewById(R.id.time_text);
		setScoreTextUiTask.scoreView = (TextView)activity.findViewById(R.id.score_text);
		initTimeScoreUiTask.timeCont = activity.findViewById(R.id.solit_game_time_cont);
		initTimeScoreUiTask.scoreCont = activity.findViewById(R.id.solit_game_score_cont);
		initTimeScoreUiTask.scoreTitleView = (TextView)activity.findViewById(R.id.score_title);

		Resources res = activity.getResources();
		String adunitid = res.getString(R.string.adunitid_solitaire_game);
		// Registers two banner containers, one for each orientation, plus an interstitial with the
		// customization's skip count; create is given the current orientation.
		adController.add(new AdContainer(activity, getGameMainView(), adunitid,
				R.id.portraitAdCont, android.content.res.Configuration.ORIENTATION_PORTRAIT));
		adController.add(new AdContainer(activity, getGameMainView(), adunitid,
				R.id.landscapeAdCont, android.content.res.Configuration.ORIENTATION_LANDSCAPE));
		adController.add(new InterstitialAdContainer(activity, res.getString(R.string.adunitid_interstitial), getGameCustom().interstitialAdSkeepCount()));
		adController.create(res.getConfiguration().orientation);

		menuManager.onCreate();

		onStartGameManager();
	}

	@Override
	public void onLockGameArena(boolean lock) {
		super.onLockGameArena(lock);

		cardTouchListener.setLockTouch(lock);
		cardClickListener.setLockTouch(lock);
		getCardDoubleClickListener().setLockTouch(lock);
	}

	/**
	 * A single instance of each listener is shared by every card layout that FillCardContainer
	 * wires up.
	 */
	private final CardFocusListener cardFocusListener = new CardFocusListener();
	private final CardClickListener cardClickListener = new CardClickListener(this);
	private final CardTouchListener cardTouchListener = new CardTouchListener(this);

	@Override
	public int getGameId() {
		return GAME_ID;
	}

	/**
	 * The manager's take-card value, passed on to the deck-face layout when it is filled.
	 */
	public int getTakeCard() {
		return mGameManager.getTakeCard();
	}

	private final class FillCardContainer extends FillCardContainerUiTask {
		public FillCardContainer(GameScreenController gameScreenController, Collection<Smart> smarts, Runnable drawCompletedAction, BaseParent baseParent) {
			super(gameScreenController, smarts, drawCompletedAction, baseParent);
		}

		@Override
		protected CardLayout getCardLayout(Smart smart) {
			CardLayout cardLayout = null;

			switch (smart.getName()) {
				case SMART_NAME_DOWN_CASCADE:
					TableLayout tableCards = (TableLayout)mainView.findViewById(R.id.table_cards);
					TableRow downRowCards = (TableRow)tableCards.getChildAt(1);
					cardLayout = (CardLayout)downRowCards.getVirtualChildAt(smart.getColumn());
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					cardLayout.blankImageNameDef = "blankcard_p";
					cardLayout.cardTouchListener = cardTouchListener;
					cardLayout.cardClickListener = cardClickListener;
					cardLayout.cardFocusListener = cardFocusListener;
					cardLayout.supportDragMode = true;
					// Drag stays supported, but it is turned off when the config allows moves by
					// click only.
					cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
					break;
				case SMART_NAME_UP_CASCADE:
					tableCards = (TableLayout)mainView.findViewById(R.id.table_cards);
					TableRow upRowCards = (TableRow)tableCards.getChildAt(0);
					cardLayout = (CardLayout)upRowCards.getVirtualChildAt(smart.getColumn() + 3);
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					cardLayout.blankImageNameDef = "blankcard_a";
					cardLayout.cardTouchListener = cardTouchListener;
					cardLayout.cardClickListener = cardClickListener;
					cardLayout.cardFocusListener = cardFocusListener;
					cardLayout.supportDragMode = true;
					cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
					break;
				case SMART_NAME_DECK_BACK:
					cardLayout = (CardLayout)mainView.findViewById(R.id.deck_back);
					cardLayout.blankImageNameDef = "bg_deck_blank_card";
					ImageView blankView = (ImageView)cardLayout.getChildAt(0);
					// The deck back gets no card listeners; only its first child, the blank image,
					// reacts to clicks, and those go to deckBackClickListener.
					blankView.setOnClickListener(deckBackClickListener);
					break;
				case SMART_NAME_DECK_FACE:
					cardLayout = (CardLayoutDeckFace)mainView.findViewById(R.id.deck_face);
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					cardLayout.blankImageNameDef = "blankcard";
					cardLayout.cardTouchListener = cardTouchListener;
					cardLayout.cardClickListener = cardClickListener;
					cardLayout.cardFocusListener = cardFocusListener;
					cardLayout.supportDragMode = true;
					cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
					((CardLayoutDeckFace)cardLayout).takeCard = getTakeCard();
					break;
				case SMART_NAME_DECK_FACE_LEFT:
					cardLayout = (CardLayout)mainView.findViewById(R.id.new_deck_face);
					cardLayout.blankImageNameDef = "blankcard";
					break;
			}

			return cardLayout;
		}
	}

	/**
	 * The single path for drawing from the deck, shared by the deck-back view listener, menu id 9
	 * and the sensor listener.
	 */
	public void clickDeckBack() {
		mGameManager.drawDeck();
	}

	/**
	 * Handles clicks through LockedOnClickListener with this controller and ignores them while the
	 * menu is open.
	 */
	private final class DackBackClickListener extends LockedOnClickListener {
		public DackBackClickListener(GameScreenController gameScreenController) {
			super(gameScreenController);
		}

		@Override
		public void onClickImp(View v) {
			if (!isOpenMenu())
				clickDeckBack();
		}
	}

	private final DackBackClickListener deckBackClickListener = new DackBackClickListener(this);

	/**
	 * The base class gets the first chance; if it handles the id, true is returned. Id 9 also
	 * returns true even when the screen is locked and no draw happens, while any other id returns
	 * false.
	 */
	@Override
	public boolean appMenuSelected(int id, View v) {
		boolean result = true;

		if (super.appMenuSelected(id, v)) {
		} else {
			switch (id) {
				case 9:
					if (!isLockScreen())
						clickDeckBack();
					break;
				default:
					result = false;
					break;
			}
		}

		return result;
	}

	/**
	 * One reused Runnable: setTime writes timeText and posts it, and timeView is bound once in
	 * onCreate.
	 */
	private final class SetTimeTextUiTask implements Runnable {
		String timeText;
		TextView timeView;

		@Override
		public void run() {
			timeView.setText(timeText);
		}
	}

	private final SetTimeTextUiTask setTimeTextUiTask = new SetTimeTextUiTask();

	@Override
	public void setTime(int time) {
		// The time is shown as a plain decimal number, for example 75 becomes "75". Since the task
		// is shared, a post that runs late shows the most recent text.
		setTimeTextUiTask.timeText = String.valueOf(time);
		getActivity().runOnUiThread(setTimeTextUiTask);
	}

	private final class SetScoreTextUiTask implements Runnable {
		String scoreText;
		TextView scoreView;

		@Override
		public void run() {
			scoreView.setText(scoreText);
		}
	}

	private final SetScoreTextUiTask setScoreTextUiTask = new SetScoreTextUiTask();

	@Override
	public void setScore(int score) {
		// With Vegas scoring a score of -52 is shown as "$-52"; otherwise it is shown as "-52".
		setScoreTextUiTask.scoreText = mScoringVegas ? "$" + score : String.valueOf(score);
		getActivity().runOnUiThread(setScoreTextUiTask);
	}

	/**
	 * Hidden containers use GONE, so they take no layout space. The title is changed only when the
	 * score is visible and a title was given, so otherwise the previous title remains.
	 */
	private final class InitTimeScoreUiTask implements Runnable {
		private boolean visTime;
		private boolean visScore;
		private CharSequence scoreTitle;

		View timeCont;
		View scoreCont;
		TextView scoreTitleView;

		@Override
		public void run() {
			timeCont.setVisibility(visTime ? View.VISIBLE : View.GONE);
			scoreCont.setVisibility(visScore ? View.VISIBLE : View.GONE);
			if (visScore) {
				if (scoreTitle != null)
					scoreTitleView.setText(scoreTitle);
			}
		}
	}

	private final InitTimeScoreUiTask initTimeScoreUiTask = new InitTimeScoreUiTask();

	@Override
	public void initTimeScore(boolean visTime, boolean visScore, int scoring) {
		CharSequence scoreTitle;
		switch (scoring) {
			case 1:
				scoreTitle = mRes.getText(R.string.solit_game_score);
				mScoringVegas = false;
				break;
			case 2:
				scoreTitle = mRes.getText(R.string.solit_game_balans);
				mScoringVegas = true;
				break;
			default:
				scoreTitle = null;
				mScoringVegas = false;
				break;
		}
		initTimeScoreUiTask.visTime = visTime;
		initTimeScoreUiTask.visScore = visScore;
		initTimeScoreUiTask.scoreTitle = scoreTitle;
		getActivity().runOnUiThread(initTimeScoreUiTask);
	}

	@Override
	public void setEnableDealCross(final Smart smart, final boolean enable) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				CardLayout srcCardLayout = cardLayouts.get(smart.getId());
				if (srcCardLayout != null)
					srcCardLayout.blankView.setImageLevel(enable ? 1 : 0);
			}
		};
		getActivity().runOnUiThread(runnable);
	}

	/**
	 * Intentionally empty: this screen shows no player bar.
	 */
	@Override
	public void setPlayerBar(Collection<Integer> smartsId, Status status) {
	}

	/**
	 * Can return null when no sensor controller could be created, which SolitairePreferenceOther
	 * checks for.
	 */
	public SensorController getSensorController() {
		return mSensorController;
	}

	/**
	 * Draws straight away, without the menu-open check used by the deck-back view listener or the
	 * lock check used by the menu path.
	 */
	private final class SensorDackBackClickListener implements SensorController.SensorClickListener {
		@Override
		public void onClick() {
			clickDeckBack();
		}
	}

	@Override
	public List<ListMenuItem> getAppMenuItems() {
		ArrayList<ListMenuItem> menuItems = new ArrayList<ListMenuItem>(16);

		menuItems.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		menuItems.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		menuItems.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		menuItems.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
		if (mCustomization.isSupportAds())
			menuItems.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
		else
			menuItems.add(blankMenuItem);
		menuItems.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		menuItems.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
		menuItems.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));

		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		getMenuGameItems(getActivity(), gameItems, null, getGameId());
		setMenuItemsMultipleOfFour(gameItems);
		menuItems.addAll(gameItems);

		return menuItems;
	}

	@Override
	public void onResume() {
		if (mSensorController != null)
			mSensorController.start();

		super.onResume();
	}

	@Override
	public void onPause() {
		if (mSensorController != null)
			mSensorController.stop();

		super.onPause();

		cardTouchListener.onCancel();
	}

	@Override
	public List<ListMenuItem> getActionBarItems() {
		Context context = getActivity();
		TypedArray a = context.obtainStyledAttributes(R.styleable.Theme);
		ArrayList<ListMenuItem> menuItems = new ArrayList<ListMenuItem>(4);

		menuItems.add(new ListMenuItem(MENU_MENU_ID, null, a.getResourceId(2, 0)).setClickAnimated(true));
		menuItems.add(new ListMenuItem(MENU_UNDO_ID, null, a.getResourceId(3, 0)).setClickAnimated(true));
		menuItems.add(new ListMenuItem(MENU_REDO_ID, null, a.getResourceId(4, 0)).setClickAnimated(true));
		menuItems.add(new ListMenuItem(MENU_NEXT_ID, null, a.getResourceId(8, 0)));

		a.recycle();

		return menuItems;
	}

	@Override
	public void showSettingScreen() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, SolitairePreferenceWithHeaders.class);
		activity.startActivity(intent);
	}

	/**
	 * Key used both to register this controller with the Controller and to fetch the game config.
	 */
	final static int GAME_ID = 2;

	/**
	 * Values of Smart.getName that getCardLayout switches on.
	 */
	final static int SMART_NAME_DOWN_CASCADE = 1;
	final static int SMART_NAME_UP_CASCADE = 2;
	final static int SMART_NAME_DECK_BACK = 3;
	final static int SMART_NAME_DECK_FACE = 4;
	final static int SMART_NAME_DECK_FACE_LEFT = 5;

	@Override
	public void showStatisticScreen(int curAfterPosition) {
		FragmentManager fm = getActivity().getFragmentManager();
		Fragment firstDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
		if (firstDialog instanceof DialogFragment)
			((DialogFragment)firstDialog).dismiss();

		StatisticList statisticList = mGameManager.getStatisticList();
		Bundle data = new Bundle();
		data.putSerializable("statisticList", statisticList);
		data.putInt("index", curAfterPosition);

		StatisticDialog.Builder dialogBuilder = new StatisticDialog.Builder();
		AlertDialogFragment dialogFragment =
				dialogBuilder
						.setTitle(R.string.menu_stats)
						.setIcon(R.drawable.icon_19_piediagram)
						.setData(data)
						.create();
		dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
	}

	@Override
	public String getLeaderboardId() {
		StatisticList statisticList = mGameManager.getStatisticList();
		int id = statisticList.getStatisticAt(statisticList.getCurrentStatsId()).getId();
		return getGameCustom().getLeaderboardId(id);
	}

	@Override
	public void gameOver(final Statistic statistic) {
		pushAccomplishments();

		Bundle data = new Bundle();
		data.putSerializable("statistic", statistic);

		GameOverDialog.Builder dialogBuilder = new GameOverDialog.Builder();
		dialogBuilder
				.setId(DIALOG_GAME_OVER2)
				.setPositiveButton(R.string.dialog_new_game)
				.setNegativeButton(R.string.dialog_exit)
				.setData(data)
				.setCancelable(false);
		AlertDialogFragment dialogFragment = dialogBuilder.create();
		FragmentManager fm = getActivity().getFragmentManager();
		dialogFragment.show(fm, String.valueOf(DIALOG_GAME_OVER2));
	}

	@Override
	public View getCardsView(View container) {
		return container.findViewById(R.id.table_cards);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		switch (id) {
			case DIALOG_STATSTIC_RESET:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					int index = data.getInt("position");
					StatisticList statisticList = mGameManager.getStatisticList();
					Statistic statistic = statisticList.getStatisticAt(index);
					statistic.reset();
					mGameConfig.saveStatistic(statisticList);
					showStatisticScreen(index);
				}
				break;
			default:
				super.onClick(dialog, which, id, data);
				break;
		}
	}


}
