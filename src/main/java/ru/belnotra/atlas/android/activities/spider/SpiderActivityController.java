/*
 * Connects the Android spider game screen to SpiderGameManager. The constructor registers the
 * instance with the Controller under the spider game id, loads a saved game or creates a new one,
 * and hands the manager to the base class. getInstanse returns that registered instance, so later
 * calls reuse it. onCreate builds the views and ads and then starts the game manager. Game
 * callbacks such as setScore, setCountMove and openCardsBar fill small reusable Runnable tasks and
 * post them to the UI thread. The home cards bar is always shown in portrait; in landscape an
 * action bar item toggles it, and a timer closes it again.
 */
package ru.belnotra.atlas.android.activities.spider;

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
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.atlas.android.g4.widget.BaseParentColumn;
import ru.belnotra.atlas.android.game.spider.SpiderGameListener;
import ru.belnotra.atlas.android.game.spider.SpiderGameManager;
import ru.belnotra.atlas.client.configuration.SpiderConfig;
import ru.belnotra.cardsdk.android.g4.widget.BaseParent;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardDoubleClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.game.Status;

public final class SpiderActivityController extends AndroidActivityController
		implements SpiderGameListener
{
	private static final String TAG = "SpiderActivityController";
	
	private final Resources mRes;	
	private final Configuration configuration;
	private final Customization mCustomization;
	private final CardTouchListener cardTouchListener;
	private final CardClickListener cardClickListener;
	private final CardFocusListener cardFocusListener;
	/**
	 * Each task below is a single reused Runnable: callers write its fields and post it with
	 * runOnUiThread, so if two calls come before it runs, only the values written last are used.
	 */
	private final DeckClickListener deckClickListener = new DeckClickListener();
	private final SetCountMovesTextUiTask setCountMovesTextUiTask = new SetCountMovesTextUiTask();
	private final SetScoreTextUiTask setScoreTextUiTask = new SetScoreTextUiTask();
	private final OpenCardBarUiTask mOpenCardBarUiTask = new OpenCardBarUiTask();
	
	/**
	 * Set from the saved game in the constructor, or a new manager when loadGame returns null.
	 */
	private SpiderGameManager mGameManager;
	private SpiderConfig mGameConfig;

	/**
	 * Holds the home card piles; it is assigned in onCreate, so openCardsBar tasks and
	 * initHomeCardConts depend on onCreate having run.
	 */
	private ViewGroup mHomeCardsCont;
	
	/**
	 * Id of the action bar item that shows or hides the home cards bar; the item is hidden in
	 * portrait, where the bar stays shown.
	 */
	public static final int MENU_OPEN_HOME_CARDS_ID = 2000;
		
	/**
	 * Private, so getInstanse is the only way to build an instance and one controller per game id
	 * is kept in the Controller.
	 */
	private SpiderActivityController(Controller controller, Activity activity)
	{
		super(controller, activity);

		// Registered first, so a later getInstanse call finds this instance instead of building a
		// new one.
		controller.putGameScreenController(this);
		
		mRes = activity.getResources();
		configuration = controller.getConfiguration();
		mCustomization = controller.getCustomization();
				
		mGameConfig = (SpiderConfig) configuration.getGameConfig(getGameId());
		mGameManager = (SpiderGameManager) mGameConfig.loadGame();
		if (mGameManager == null)
			mGameManager = new SpiderGameManager();
		// The manager gets this controller, which implements SpiderGameListener, before it is
		// passed to the base class.
		mGameManager.init(this, true);		
		
		setGameManager(mGameManager);
		
		// The card listeners are created after the base constructor because each of the first two
		// takes this controller.
		cardTouchListener = new CardTouchListener(this);
		cardClickListener = new CardClickListener(this);
		cardFocusListener = new CardFocusListener();		
	}
	
	
	/**
	 * Looks up the controller registered for GAME_ID_SPIDER and builds one only if none exists, so
	 * the activity argument is used only on the first call.
	 */
	public static SpiderActivityController getInstanse(
			Controller controller, Activity activity)
	{
		SpiderActivityController gsc = (SpiderActivityController) 
				controller.getGameScreenController(AndroidController.GAME_ID_SPIDER);
		if (gsc == null)
			gsc = new SpiderActivityController(controller, activity);
		
		return gsc;
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		
		// The layout must be set before any findViewById below, or each of those lookups finds no
		// view.
		activity.setContentView(R.layout.spider_game_screen_v1g4);
		
		setMainView(getGameFragmentId(),
				(ViewGroup) activity.findViewById(R.id.view_game_screen));
		
		setGameArenaView((ViewGroup) activity.findViewById(R.id.gameArena));
		// The text tasks get their views here, so score and move updates must come after onCreate.
		setScoreTextUiTask.scoreView = (TextView) activity.findViewById(R.id.score_text);
		setCountMovesTextUiTask.countMovesView = (TextView) activity.findViewById(R.id.countMove_text);
		
		Resources res = activity.getResources();
		String adunitid = res.getString(R.string.adunitid_spider_game);
		// One banner container per orientation, each tied to its own layout slot; create is then
		// given the current orientation.
		adController.add(new AdContainer(activity, getGameMainView(), adunitid,
				R.id.portraitAdCont, android.content.res.Configuration.ORIENTATION_PORTRAIT));
		adController.add(new AdContainer(activity, getGameMainView(), adunitid,
				R.id.landscapeAdCont, android.content.res.Configuration.ORIENTATION_LANDSCAPE));
		
		// The interstitial gets its skip count from the game customization.
		adController.add(new InterstitialAdContainer(activity,
				res.getString(R.string.adunitid_interstitial),
				getGameCustom().interstitialAdSkeepCount()));
		
		adController.create(res.getConfiguration().orientation);
		
		// Found before the game manager starts, because openCardsBar tasks read this container.
		mHomeCardsCont = (ViewGroup) activity.findViewById(R.id.home_cards);
		
		menuManager.onCreate();
		
		// Started last, once every view that the game callbacks write to has been found.
		onStartGameManager();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		cardTouchListener.onCancel();
	}
	
	@Override
	public void onLockGameArena(boolean lock)
	{
		super.onLockGameArena(lock);
		
		// Both the touch and click listeners are locked, so neither dragging nor clicking reaches
		// the cards while the arena is locked; the focus listener is left as is.
		cardTouchListener.setLockTouch(lock);
		cardClickListener.setLockTouch(lock);
	}
	
	@Override
	public Runnable createFillCardContainerAction(
			Collection<Smart> smarts, Runnable drawCompletedAction)
	{
		// Each call wraps the cardColumnRow view in a new BaseParentColumn for the fill task.
		BaseParent parent = new BaseParentColumn((ViewGroup) getActivity()
				.findViewById(R.id.cardColumnRow));
		return new FillCardContainer(this, smarts, drawCompletedAction, parent);
	}
	
	@Override
	public int getGameId()
	{
		return AndroidController.GAME_ID_SPIDER;
	}
	
	@Override
	public boolean appMenuSelected(int itemId, View view)
	{
		// The base class handles the shared menu items first, and the switch runs only when it
		// declines; unknown ids return false.
		boolean result = true;
		if (!super.appMenuSelected(itemId, view))
		{
			switch (itemId)
			{
				case MENU_OPEN_HOME_CARDS_ID:
					// Asks for the opposite of the current opened state; permanently, openAnim and
					// drawCompletedAction keep the values from the last openCardsBar call.
					mOpenCardBarUiTask.showCardBar = !mOpenCardBarUiTask.opened;
					getActivity().runOnUiThread(mOpenCardBarUiTask);
					break;
					
				default:
					result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public void setScore(int score)
	{
		setScoreTextUiTask.scoreText = String.valueOf(score);
		getActivity().runOnUiThread(setScoreTextUiTask);
	}
	
	@Override
	public void setCountMove(int count)
	{
		setCountMovesTextUiTask.countMovesText = String.valueOf(count);
		getActivity().runOnUiThread(setCountMovesTextUiTask);
	}
	
	public void deckClick()
	{

		// A deck draw is ignored while the screen is locked.
		if (!isLockScreen())
			mGameManager.deckDraw();
	}
	
	@Override
	public void onOpenActionBar(boolean opened)
	{
		if (App.i().DEBUG)
			Log.d(TAG, "onOpenActionBar " + opened);
			
		super.onOpenActionBar(opened);
		
		// Opens the bar without animation and not permanently, so in landscape the auto-close
		// timer starts; in portrait the task only marks it opened.
		if (opened)
			openCardsBar(true, false, false, null);
	}
	
	
	@Override
	public void updateConfiguration(
			android.content.res.Configuration newConfig)
	{
		super.updateConfiguration(newConfig);
		
		// After the base update, the home cards bar and its menu item are set up again for the new
		// orientation.
		initHomeCardConts(newConfig.orientation);
	}
	
	private void initHomeCardConts(int orientation)
	{
		// Portrait disables and hides the toggle item, shows the container and opens the bar
		// permanently; landscape offers the item and closes the bar.
		ListMenuItem menuItem = getActionBarItem(MENU_OPEN_HOME_CARDS_ID);
		if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			menuItem.setEnable(false);
			menuItem.setVisible(false);
			mHomeCardsCont.setVisibility(View.VISIBLE);
			openCardsBar(true, true, null);
		} else {
			menuItem.setEnable(true);
			menuItem.setVisible(true);
			openCardsBar(false, false, null);
		}
		
		// Refreshes the action bar item so its new enabled and visible states are shown.
		updateActionBarOnUiThread(MENU_OPEN_HOME_CARDS_ID);
	}
	
	/**
	 * Открыть строку карт
	 * @param opened показать строку карт
	 * @param permanently постоянно
	 */
	@Override
	public void openCardsBar(boolean opened, boolean permanently,
			Runnable drawCompletedAction)
	{
		// This form always asks for the open animation.
		openCardsBar(opened, permanently, true, drawCompletedAction);
	}
	
	/**
	 * Открыть строку карт
	 * @param showCardBar показать строку карт
	 * @param permanently постоянно
	 * @param openAnim анимировать открытие
	 * @param drawCompletedAction что выполнить после того как все отрисуется
	 */
	void openCardsBar(boolean showCardBar, boolean permanently, boolean openAnim,
			Runnable drawCompletedAction)
	{
		// The task fields are shared, so a second call before this post runs overwrites the first
		// call's values.
		mOpenCardBarUiTask.showCardBar = showCardBar;
		mOpenCardBarUiTask.drawCompletedAction = drawCompletedAction;
		mOpenCardBarUiTask.openAnim = openAnim;
		mOpenCardBarUiTask.permanently = permanently;
		
		getActivity().runOnUiThread(mOpenCardBarUiTask);
	}
	
	@Override
	public List<ListMenuItem> getActionBarItems()
	{
		Context context = getActivity();
		// The icon resource ids are read from the theme and the array is recycled once all four
		// items are built.
		TypedArray themeAttrs = context.obtainStyledAttributes(R.styleable.Theme);
		
		// Builds four items; only the home cards item is not click-animated.
		List<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
		items.add(new ListMenuItem(MENU_MENU_ID, null,
			themeAttrs.getResourceId(2, 0))
		.setClickAnimated(true));
		items.add(new ListMenuItem(MENU_UNDO_ID, null,
			themeAttrs.getResourceId(3, 0))
		.setClickAnimated(true));
		items.add(new ListMenuItem(MENU_REDO_ID, null,
			themeAttrs.getResourceId(4, 0))
		.setClickAnimated(true));
		items.add(new ListMenuItem(MENU_OPEN_HOME_CARDS_ID, null,
				themeAttrs.getResourceId(11, 0)));
		
		themeAttrs.recycle();
		
		return items;
	}
	
	@Override
	public List<ListMenuItem> getAppMenuItems()
	{
		// blankMenuItem fills empty slots so the items after it keep their places; the credits
		// slot is either the credits item or a blank, so this part always has eight entries.
		List<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
		
		items.add(new ListMenuItem(MENU_NEW_GAME_ID,
				mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		items.add(new ListMenuItem(MENU_RESTART_ID,
				mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		items.add(new ListMenuItem(MENU_SETTINGS_ID,
				mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		items.add(blankMenuItem);
		
		if (mCustomization.isSupportAds())
		{
			items.add(new ListMenuItem(MENU_CREDITS_ID,
					mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
		}
		else
			items.add(blankMenuItem);
		
		items.add(blankMenuItem);
		
		items.add(new ListMenuItem(MENU_STATS_ID,
				mRes.getString(R.string.menu_stats),
				R.drawable.ic_menu_statistics));
		items.add(new ListMenuItem(MENU_HELP_ID,
				mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));
				
		List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
		// getMenuGameItems fills gameItems, which setMenuItemsMultipleOfFour then adjusts before
		// they are appended.
		getMenuGameItems(getActivity(), gameItems, null, getGameId());
		setMenuItemsMultipleOfFour(gameItems);		
		items.addAll(gameItems);
		
		return items; 
	}
	
	@Override
	public void showSettingScreen()
	{
		Activity activity = getActivity();
		Intent intent = new Intent(activity, SpiderPreferenceWithHeaders.class);
		activity.startActivity(intent);
	}
	
	@Override
	public void showStatisticScreen(int position)
	{
		// An open statistics dialog is dismissed first so only one is shown, for example when a
		// reset reopens the screen.
		FragmentManager fm = getActivity().getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
		if (fragment instanceof DialogFragment)
		{
			DialogFragment df = (DialogFragment) fragment;
			df.dismiss();
		}
		
		StatisticList statisticList = mGameManager.getStatisticList();
		
		Bundle data = new Bundle();
		// The dialog receives the whole statistic list plus the index to show.
		data.putSerializable("statisticList", statisticList);
		data.putInt("index", position);
		
		AlertDialogFragment addf = new StatisticDialog.Builder().setTitle(R.string.menu_stats)
		.setIcon(R.drawable.icon_19_piediagram).setData(data).create();
		addf.show(fm, String.valueOf(DIALOG_STATSTIC));
	}
	
	@Override
	public String getLeaderboardId()
	{
		StatisticList statisticList = mGameManager.getStatisticList();
		// Picks the statistic at the current stats index and maps its id to a leaderboard id
		// through the game customization.
		int id = statisticList.getStatisticAt(statisticList.getCurrentStatsId()).getId();
		return getGameCustom().getLeaderboardId(id);
	}
	
	@Override
	public void gameOver(Statistic statistic)
	{
		// Accomplishments are pushed before the game over dialog appears.
		pushAccomplishments();
		
		GameOverDialog.Builder builder =
				new GameOverDialog.Builder();
		
		Bundle data = new Bundle();
		data.putSerializable("statistic", statistic);
		
		// The dialog cannot be cancelled, so the player has to pick new game or exit.
		builder.setId(DIALOG_GAME_OVER2).setPositiveButton(R.string.dialog_new_game)
		.setNegativeButton(R.string.dialog_exit).setData(data).setCancelable(false);
		AlertDialogFragment alertDialogFragment = builder.create();
		
		FragmentManager fm = getActivity().getFragmentManager();
		alertDialogFragment.show(fm, String.valueOf(DIALOG_GAME_OVER2));
	}
	
	@Override
	public void showWrongMove(int wrongMove)
	{
		// Shows the same red message whatever the wrongMove value is.
		showToast(R.string.spider_game_dialog_wrong_move_1, R.color.holo_red_light);
	}
	
	@Override
	public void setPlayerBar(Collection<Integer> cards, Status gameStatus)
	{
		// не используется в этой игре
	}
	
	@Override
	public View getCardsView(View gameView)
	{
		return gameView.findViewById(R.id.table_cards);
	}
	
	/**
	 * Maps each Smart to its CardLayout by name and column and sets up that layout's images and
	 * listeners.
	 */
	private final class FillCardContainer
			extends FillCardContainerUiTask
	{
		public FillCardContainer(GameScreenController gameScreenController,
				Collection<Smart> smarts, Runnable drawCompletedAction, BaseParent parent)
		{
			super(gameScreenController, smarts, drawCompletedAction, parent);
		}
		
		@Override
		protected CardLayout getCardLayout(Smart smart)
		{
			CardLayout cardLayout = null;

			// Column piles come from the first row of table_cards at index smart.getColumn() and
			// get all three card listeners; with isMoveByClickOnly true, dragMode is false while
			// supportDragMode stays true.
			switch (smart.getName())
			{
				case Smart.SMART_NAME_COLUMN:
					TableLayout tableCards = 
						(TableLayout) mainView.findViewById(R.id.table_cards);
					TableRow downRowCards = (TableRow) tableCards.getChildAt(0);
					cardLayout = (CardLayout) downRowCards.getVirtualChildAt(smart.getColumn());
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					cardLayout.blankImageNameDef = "blankcard_p";
					
					cardLayout.cardTouchListener = cardTouchListener;
					cardLayout.cardClickListener = cardClickListener;
					cardLayout.cardFocusListener = cardFocusListener;
					cardLayout.supportDragMode = true;
					cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
					break;
				
				// Home piles come from the first row of store_cards and are given no card
				// listeners.
				case Smart.SMART_NAME_HOME:
					tableCards =
						(TableLayout) mainView.findViewById(R.id.store_cards);
					TableRow upRowCards = (TableRow) tableCards.getChildAt(0);
					cardLayout = (CardLayout) upRowCards.getVirtualChildAt(smart.getColumn());
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					cardLayout.blankImageNameDef = "blankcard";
					
					break;
					
				// A click on the deck's first child image goes through deckClickListener to
				// deckClick.
				case Smart.SMART_NAME_DECK:
					cardLayout = (CardLayout) mainView.findViewById(R.id.deck);
					cardLayout.blankImageNameDef = "blankcard";
					ImageView blankView = (ImageView) cardLayout.getChildAt(0);
					blankView.setOnClickListener(deckClickListener);
					break;
			}
			
			// Null for any smart name not listed above.
			return cardLayout;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data)
	{
		switch (id)
		{
			case DIALOG_STATSTIC_RESET:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Reads the statistic position from the dialog data, resets that entry, saves
					// the list and reopens the statistics screen at the same index.
					int index = data.getInt("position");
					
					StatisticList statisticList = mGameManager.getStatisticList();
					statisticList.getStatisticAt(index).reset();
					mGameConfig.saveStatistic(statisticList);
					
					showStatisticScreen(index);
				}
				break;
	
			default:
				super.onClick(dialog, which, id, data);
		}
	}
	
	@Override
	public CardDoubleClickListener getCardDoubleClickListener()
	{
		// Double click is not used: this returns null.
		return null;
	}
	
	
	/**
	 * Opens or closes the landscape home cards bar from its fields on the UI thread, with
	 * animation listeners running drawCompletedAction once an animation ends.
	 */
	private final class OpenCardBarUiTask implements Runnable
	{
		public Runnable drawCompletedAction;
		public boolean showCardBar;
		/**
		 * Set as soon as an open or close is requested, not when its animation finishes.
		 */
		public boolean opened = false;
		public boolean permanently;
		public boolean openAnim;
		/**
		 * At most one auto-close timer runs, because any earlier one is cancelled before a new one
		 * starts.
		 */
		private CountDownTimer timer;
		
		private OpenBarAnimationListener openBarAnimationListener =
				new OpenBarAnimationListener();
		private CloseBarAnimationListener closeBarAnimationListener =
				new CloseBarAnimationListener();
	
		@Override
		public void run()
		{
			Context context = getActivity();
			int orientation = context.getResources().getConfiguration().orientation;
			
			// In portrait the bar is always visible, so the task only runs the completion action
			// and marks it opened.
			if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
			{
				if (drawCompletedAction != null)
					drawCompletedAction.run();
				opened = true;
			}
			else
			if (!showCardBar)
			{
				if (App.i().DEBUG)
					Log.d(TAG, "OpenBarClickListener View.VISIBLE");
				
				// Already hidden: the completion action runs at once; otherwise the slide-out
				// animation's listener hides the container and runs it.
				if (mHomeCardsCont.getVisibility() == View.GONE)
				{
					if (drawCompletedAction != null)
						drawCompletedAction.run();
					opened = false;
					permanently = false;
				}
				else
				{
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_right);
					anim.setAnimationListener(closeBarAnimationListener);
					anim.setDuration(mRes.getInteger(R.integer.def_value_spider_animation_bar_duration));
					LayoutAnimationController controller = new LayoutAnimationController(
							anim, 0);	
					
					mHomeCardsCont.setLayoutAnimation(controller);
					mHomeCardsCont.scheduleLayoutAnimation();
					mHomeCardsCont.invalidate();
					opened = false;
					permanently = false;
				}
			}
			else
			{
				if (timer != null)
				{
					timer.cancel();
					timer = null;
				}
				
				if (!permanently)
				{
					// The timer length comes from resources and ticks every 1000 ms, but ticks do
					// nothing; a permanent open starts no timer.
					timer = new BarCountDownTimer(mRes.getInteger(R.integer.def_value_spider_auto_close_bar_count),
							1000).start();
				}
				
				// Already visible: only the timer restarts and the completion action runs at once.
				if (mHomeCardsCont.getVisibility() == View.VISIBLE)
				{
					if (drawCompletedAction != null)
						drawCompletedAction.run();
					opened = true;
				}
				else
				{
					// Made visible before the animation is scheduled, so the slide-in has
					// something to show.
					mHomeCardsCont.setVisibility(View.VISIBLE);
					if (openAnim)
					{					
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_left);
						anim.setAnimationListener(openBarAnimationListener);
						anim.setDuration(mRes.getInteger(R.integer.def_value_spider_animation_bar_duration));
						LayoutAnimationController controller = new LayoutAnimationController(anim, 0);	
						
						mHomeCardsCont.setLayoutAnimation(controller);
						mHomeCardsCont.scheduleLayoutAnimation();
					}
					mHomeCardsCont.invalidate();
					opened = true;
				}
			}
		}		

		private final class BarCountDownTimer extends CountDownTimer
		{
			public BarCountDownTimer(long millisInFuture, long countDownInterval)
			{
				super(millisInFuture, countDownInterval);
			}

			@Override
			public void onFinish()
			{
				// A permanent open made after this timer started keeps the bar open.
				if (permanently)
					return;
				
				Activity act = getActivity();
				// When no activity is available or the screen is in portrait, the timer finishes
				// without closing anything.
				if (act != null)
				{
					int orientation = act.getResources().getConfiguration().orientation;
					
					if (orientation != android.content.res.Configuration.ORIENTATION_PORTRAIT)
					{
						if (mHomeCardsCont.getVisibility() == View.VISIBLE)
						{
							showCardBar = false;
							permanently = false;
							// The timer was created inside run on the UI thread, so its callbacks
							// arrive on that thread and run can be called directly to close the
							// bar.
							run();
						}
					}
				}
			}
	
			@Override
			public void onTick(long millisUntilFinished)
			{
				// do not thing
			}
		};
	
		private final class OpenBarAnimationListener implements Animation.AnimationListener
		{
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				// Runs the completion action only after the slide-in ends.
				if (drawCompletedAction != null)
					drawCompletedAction.run();
			}
	
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
				// do not thing
			}
	
			@Override
			public void onAnimationStart(Animation arg0)
			{
				// do not thing
			}
		};
	
		private final class CloseBarAnimationListener implements Animation.AnimationListener
		{
			@Override
			public void onAnimationEnd(Animation arg0)
			{
				// The container is hidden only after the slide-out ends, so the animation stays
				// visible while it plays.
				mHomeCardsCont.setVisibility(View.GONE);
				
				if (drawCompletedAction != null)
					drawCompletedAction.run();
			}
	
			@Override
			public void onAnimationRepeat(Animation arg0)
			{
				// do not thing
			}
	
			@Override
			public void onAnimationStart(Animation arg0)
			{
				// do not thing
			}
		};
	}
	
	private final class DeckClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			deckClick();
		}
	}
	
	/**
	 * The score text is stored as a String by setScore and written to scoreView on the UI thread.
	 */
	private final class SetScoreTextUiTask implements Runnable
	{
		TextView scoreView;
		String scoreText;
		
		@Override
		public void run()
		{
			scoreView.setText(scoreText);
		}
	}
	
	private final class SetCountMovesTextUiTask implements Runnable
	{
		TextView countMovesView;
		String countMovesText;
		
		@Override
		public void run()
		{
			countMovesView.setText(countMovesText);
		}
		
	}
}
