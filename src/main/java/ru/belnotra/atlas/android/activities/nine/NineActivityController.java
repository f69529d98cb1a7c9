/*
 * Drives the nine card game screen as the listener of a NineGameManager. The constructor restores
 * a saved manager from the game config or creates a new one, and fills default player profiles
 * when none exist. Game events arrive through the listener methods, which pack their data into
 * small Runnable tasks and post them with runOnUiThread, so view changes happen on the UI thread.
 * initViews, run from onStartGameManager, builds a PlayerBarView for each player smart, and the
 * tasks then read those bars and the bank switcher. Toast timers live in each bar's toast
 * container tag, and mLastToastSmartId lets a new toast hide the previous player's one.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.GameOverDialog;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.game.nine.NineGameDialog;
import ru.belnotra.atlas.android.game.nine.NineGameListener;
import ru.belnotra.atlas.android.game.nine.NineGameManager;
import ru.belnotra.atlas.android.game.nine.NineSmart;
import ru.belnotra.atlas.android.widget.PlayerBarView;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.Utilites;

public class NineActivityController extends AndroidActivityController implements NineGameListener {
	private static final String TAG = "NineActivityController";
	
	/**
	 * Holds either the manager restored from the game config or a new one; it is set once in the
	 * constructor and also passed to setGameManager.
	 */
	protected NineGameManager	mGameManager;
	private Resources mRes;
	private final Configuration mConfiguration;
	private final Customization mCustomization;
	private final NineConfig mGameConfig;
	private final NineCustom mNineCustom;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, PlayerBarView> mPlayersBars = new HashMap<Integer, PlayerBarView>(3);
	/**
	 * Bank display whose tag holds the last text shown, so SetPlayerBarUiTask can skip an
	 * unchanged value instead of replaying the slide animation.
	 */
	private TextSwitcher mBankTextSwitcher;
	/**
	 * One task is reused for every your-move update, and its text is overwritten before each post,
	 * so a post still pending shows whichever text was set last.
	 */
	private YoreMoveUiTask mShowYoreMoveTextUiTask = new YoreMoveUiTask();
	/**
	 * Id of the player whose toast was shown last, with 0 meaning none; each new
	 * ShowGameToastUiTask copies it when it is created.
	 */
	private int mLastToastSmartId = 0;
	
	/**
	 * The constructor is private so instances come only through getInstance, and it registers
	 * itself with the controller first, which is what lets getInstance find it again.
	 */
	private NineActivityController(Controller controller, Activity activity) {
		super(controller, activity);
		controller.putGameScreenController(this);
		mRes = activity.getResources();
	    
	    mConfiguration = controller.getConfiguration();		
	    mCustomization = controller.getCustomization();
	    
	    NineConfig gameConfig = mGameConfig = (NineConfig)mConfiguration.getGameConfig(getGameId());
		
		// The saved game is used only if it is a NineGameManager; anything else, null included,
		// starts a new manager.
		Object savedGame = gameConfig.loadGame();
		
    	if (savedGame instanceof NineGameManager) {
    		mGameManager = (NineGameManager)savedGame;
    	}
    	else {
    		mGameManager = new NineGameManager();
    	}
    	
    	mGameManager.init(this, true);
    	setGameManager(mGameManager);
	    
	    mNineCustom = (NineCustom)controller.getCustomization().getGameCustom(getGameId());
	    
	    // Default profiles pair each field name with an array of values by position: first names
	    // come from the nine_name_smart resource, and picture ids come from the array below,
	    // matched by index to the profile slots.
	    if (isNullOrEmtyProfiles()) {
			final String [] names = mRes.getStringArray(R.array.nine_name_smart);
			final String [] pictures_id = new String [] {"", "ic_contact_picture_25", "ic_contact_picture_26"};
			
			setDefaultProfiles(
					new String [] {"first_name", "picture_normal_id"},
					new Object [] {names, pictures_id});
		}
	}
	
	public static NineActivityController getInstance(Controller controller, Activity activity) {
		// Returns the controller already registered under GAME_ID_NINE when there is one, so the
		// activity and its fragment share one instance; the activity argument only matters when a
		// new one is built.
		NineActivityController gsc = (NineActivityController)controller.getGameScreenController(AndroidController.GAME_ID_NINE);
		if (gsc == null) {
			gsc = new NineActivityController(controller, activity);
		}
		return gsc;
	}
	
	@Override
	public int getGameId() {
		return AndroidController.GAME_ID_NINE;
	}
	
	@Override
	public List<ListMenuItem> getAppMenuItems() {
		// Items are added in a fixed order, and when ads are off a blank item takes the credits
		// slot so that the later items keep their positions.
		ArrayList<ListMenuItem> result = new ArrayList<ListMenuItem>(16);
		
		result.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));
		result.add(new ListMenuItem(MENU_RESTART_ID, mRes.getString(R.string.menu_restart), R.drawable.ic_menu_restart));
		result.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
		
		result.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
		if (mCustomization.isSupportAds()) {
			result.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));	
		}
		else {
			result.add(blankMenuItem);
		}
		result.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
		
		
		result.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
		result.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));

		
		// Game items are gathered in their own list so the multiple-of-four step touches only them
		// before they are appended.
		List<ListMenuItem> gameMenu = new ArrayList<ListMenuItem>();
		getMenuGameItems(getActivity(), gameMenu, null, getGameId());
		//делаем кратность 4-ем пунктам меню, чтоб на
		//экране диалога N-e колличество пунктов меню выглядело красиво.
		setMenuItemsMultipleOfFour(gameMenu);
		result.addAll(gameMenu);
		return result;
	}
	
	@Override
	public List<ListMenuItem> getActionBarItems() {
		final Context context = getActivity();
		// Icons are read by position from the theme's styled attributes, with 0 when the theme
		// leaves one unset. The array is recycled once the items are built.
		final TypedArray cardRcId = context.obtainStyledAttributes(R.styleable.Theme);
		ArrayList<ListMenuItem> result = new ArrayList<ListMenuItem>(4);
		
		result.add(new ListMenuItem(MENU_MENU_ID, null, cardRcId.getResourceId(2, 0)).setClickAnimated(true));
		result.add(new ListMenuItem(MENU_UNDO_ID, null, cardRcId.getResourceId(3, 0)).setClickAnimated(true));
		result.add(new ListMenuItem(MENU_REDO_ID, null, cardRcId.getResourceId(4, 0)).setClickAnimated(true));

		//тем итемом нумеруются пункты меню действий не вывод-щиеся в ActionBar-е
		
		result.add(new ListMenuItem(MENU_BLANK_ID, null, cardRcId.getResourceId(2, 0)).setVisible(false).setEnable(false));
		
		cardRcId.recycle();
		
		return result;
	}
	
	@Override
	public void showSettingScreen() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, NinePreferenceWithHeaders.class);
		activity.startActivity(intent);
	}
	
	@Override
	public void showStatisticScreen(int index) {
		FragmentManager fm = getActivity().getFragmentManager();
		// A statistics dialog that is already showing is dismissed first, so reopening it, for
		// example after a reset, replaces it instead of stacking a second one.
		Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
        if (statisticDialog instanceof DialogFragment) {
        	((DialogFragment)statisticDialog).dismiss();
        }

		RateManager rm = mGameManager.getRateManager();
		// The dialog gets the rate manager and the index to show through its arguments bundle;
		// after a reset it is opened with -1.
		Bundle data = new Bundle();
		data.putSerializable("rateManager", rm);
		data.putInt("index", index);
		AlertDialogFragment dialogFragment = new StatisticDialog.Builder().
				setTitle(R.string.menu_stats).setIcon(R.drawable.icon_19_piediagram).setData(data).create();
		
        dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
	}
	
	@Override
	public void showTypeYourMove(int smartsId, int faze) {
		// The label is cleared unless faze is 1 and the smart has id 1; faze 0, an unknown id or
		// any other smart all post a null text. For example, (1, 1) shows nine_game_your_move,
		// while (2, 1) and (1, 2) both clear it.
		Smart smart = mGameManager.getSmartsMap().get(smartsId);
		if (faze == 0 || smart == null || smart.getId() != 1) {
			mShowYoreMoveTextUiTask.text = null;
			getActivity().runOnUiThread(mShowYoreMoveTextUiTask);
			return;
		}
		switch (faze) {
			case 1: {
				mShowYoreMoveTextUiTask.text = mRes.getString(R.string.nine_game_your_move);
				break;
			}
			default:
				mShowYoreMoveTextUiTask.text = null;
				break;
		}
		
		getActivity().runOnUiThread(mShowYoreMoveTextUiTask);
	}
	
	@Override
	public void showPass(NineSmart smart, int bank, boolean refreshScoreBar) {
		// A new task is made for each call, unlike the your-move task, so passes posted in a row
		// each keep their own smart and bank.
		ShowPassUiTask showPassUiTask = new ShowPassUiTask();
		showPassUiTask.smart = smart;
		showPassUiTask.bank = bank;
		showPassUiTask.refreshScoreBar = refreshScoreBar;
		getActivity().runOnUiThread(showPassUiTask);
	}
	
	@Override
	public void showGameDialog(GameDialog gameDialog) {
		// A null dialog means the current game dialog should be closed.
		if (gameDialog == null) {
			getActivity().runOnUiThread(new GameDialogUiTask.DismissGameDialog(this));
			return;
		}
		Runnable runnableUiTask = null;
		// Only id 0, the round-won dialog, is handled, and other ids post nothing. Its title is
		// the winner's name, and the body text depends on whether the game is over.
		switch (gameDialog.getId()) {
			case 0 : {
				NineGameDialog.DialogRoundWon dd = (NineGameDialog.DialogRoundWon)gameDialog;
				GameDialogUiTask gameDialogUiTask = new GameDialogUiTask(this);
				gameDialogUiTask.title = getPlayerNameById(dd.smartId);
				gameDialogUiTask.bodyText = mRes.getText(dd.isGameOver ? R.string.nine_game_bank_is_my_game_over : R.string.nine_game_bank_is_my);
				gameDialogUiTask.leftButtonTextId = R.string.dialog_ok;
				runnableUiTask = gameDialogUiTask;
				break;
			}
		}
		
		if (runnableUiTask != null) {
			getActivity().runOnUiThread(runnableUiTask);
		}
	}
	
	@Override
	public void setPlayerBar(Collection<Integer> smartsId, Status status) {
		SetPlayerBarUiTask setPlayerBarUiTask = new SetPlayerBarUiTask();
		setPlayerBarUiTask.smartsId = smartsId;
		// Only the status score is carried over, and it is shown as the bank value.
		setPlayerBarUiTask.bank = status.score;
		getActivity().runOnUiThread(setPlayerBarUiTask);
	}
	
	@Override
	public void gameOver(int roundWonSmart) {
		// Achievements are pushed before the game-over dialog appears. The dialog cannot be
		// cancelled, carries the winner id in its data and is shown under the tag dialogExit.
		pushAccomplishments();
		Bundle data = new Bundle();
		data.putInt("smartId", roundWonSmart);
		GameOverDialog.Builder builder = new GameOverDialog.Builder();
		builder.setNegativeButton(R.string.dialog_exit).
				setPositiveButton(R.string.dialog_continue).
				setCancelable(false).
				setId(DIALOG_GAME_OVER).
				setData(data);

		AlertDialogFragment dialogFragment = builder.create();

		FragmentManager fm = getActivity().getFragmentManager();

        dialogFragment.show(fm, "dialogExit");
	}
	
	@Override
	public void showWrongMove() {
		showToast(R.string.thousand_game_tost_wrong_move, R.color.holo_red_light);
	}
	
	public void initViews() {
		// Views are found by the player's column: a tablePlayer_<column> tag, and a
		// tostPlayerCont_<column> id resolved by name at runtime. For column 2 these are
		// tablePlayer_2 and tostPlayerCont_2. A missing one gives null, and the next lookup on it
		// throws.
		final View mainView = getGameMainView();
		final Context ctx = getActivity();
		final Resources res = ctx.getResources();
		final String packageName = ctx.getPackageName();
		
		Collection<Smart> smarts = mGameManager.getSmartsMap().values();
		for (Smart smart : smarts) {
			// only player smarts (name 7) get a bar
			if (smart.getName() != Smart.SMART_NAME_PLAYER) {
				continue;
			}
			final PlayerBarView bar = new PlayerBarView();

			int playerColumn = smart.getColumn();
			final int smartId = smart.getId();

			ViewGroup tablePlayer = (ViewGroup)mainView.findViewWithTag("tablePlayer_" + playerColumn);
			bar.barContView = tablePlayer;
			
			int tostPlayerContResId = res.getIdentifier("tostPlayerCont_" + playerColumn, "id", packageName);
			bar.tostContView = (ViewGroup)mainView.findViewById(tostPlayerContResId);
			bar.tostTextView = (TextView)bar.tostContView.findViewById(R.id.tostTextPlayer);
			
			bar.nameView = (TextView)tablePlayer.findViewById(R.id.namePlayer);
			bar.wordView = (TextView)tablePlayer.findViewById(R.id.wordPlayer);
			bar.scoreView = (TextView)tablePlayer.findViewById(R.id.scorePlayer);
			bar.avatarView = (ImageView)tablePlayer.findViewById(R.id.photoPlayer);

			// Bars are keyed by smart id, not by column, because the UI tasks receive smart ids.
			mPlayersBars.put(smartId, bar);
			OnAgainClickListener againClickListener = new OnAgainClickListener() {
				@Override
				public void onAgainClick(View v) {
					showSettingProfile(smartId);
				}
			};
			
			// Both the avatar and the whole bar open that smart's profile settings; the avatar may
			// be absent from the layout, hence the check.
			if (bar.avatarView != null) bar.avatarView.setOnClickListener(againClickListener);
			
			tablePlayer.setOnClickListener(againClickListener);
		}
		
		mBankTextSwitcher = (TextSwitcher)mainView.findViewById(R.id.bankScore);
		// A ViewSwitcher holds at most two children and setFactory adds two, so old children are
		// removed first because initViews runs again on every manager start.
		mBankTextSwitcher.removeAllViews();
		mBankTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
		    @Override
		    public View makeView() {
		        TextView t = new TextView(ctx);
		        t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		        t.setTextAppearance(ctx, R.style.TextGameFragment_Nine_Bank);
		        return t;
		    }
		});

		Animation in;
		Animation out;
		
		in = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_up);
		out = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_down);
		mBankTextSwitcher.setInAnimation(in);
		mBankTextSwitcher.setOutAnimation(out);
		
		TextSwitcher yourMoveView = (TextSwitcher)mainView.findViewById(R.id.text_your_move);
		// The shared your-move task is rebound here on every call, so it always points at the
		// current layout's view.
		mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
		yourMoveView.removeAllViews();
		yourMoveView.setFactory(new YoreMoveUiTask.TextViewFactory(ctx));
		in = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
		out = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
		yourMoveView.setInAnimation(in);
		yourMoveView.setOutAnimation(out);
	}
	
	@Override
	public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction) {
		// Delegates to the fragment controller bound to this activity controller.
		return NineGameFragmentController.getInstance(this).createFillCardContainerAction(smarts, drawCompletedAction);
	}
	
	@Override
	public boolean allowedEditProfile(int smartsId) {
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		switch (id) {
			// On a positive answer the statistics are reset, saved, and reopened with index -1;
			// any other dialog id goes to the base class.
			case DIALOG_STATSTIC_RESET: {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					RateManager rm = getGameManager().getRateManager();
					rm.reset();
					rm.save();
					showStatisticScreen(-1);
				}
				break;
			}
			default:
				super.onClick(dialog, which, id, data);
				break;
		}
	}
	
	@Override
	public void onStartGameManager() {
		// The menu and views are set up before the base start logic runs, so the bars and
		// switchers already exist when it does.
		menuManager.onCreate();
		
		initViews();
		super.onStartGameManager();
	}
	
	private final class SetPlayerBarUiTask implements Runnable {
		private Collection<Integer> smartsId;
		private int bank;
		
		@Override
		public void run() {
			final Context ctx = getActivity();
			// The bank gets a dollar prefix, so 150 becomes "$150". It is compared with the
			// switcher tag so that an unchanged bank does not animate again.
			CharSequence bankText = "$" + bank;
			final CharSequence currentBunkText = (CharSequence)mBankTextSwitcher.getTag();
			
			Log.d(TAG, "SetPlayerBarUiTask run bankText =" + bankText + " currentBunkText=" + currentBunkText);
			if (!bankText.equals(currentBunkText)) {
				mBankTextSwitcher.setText(bankText);
				mBankTextSwitcher.setTag(bankText);
			}
			
			Map<Integer, Smart> smarts = mGameManager.getSmartsMap();
			for (int id : smartsId) {
				PlayerBarView bar;
				NineSmart nineSmart;
				String nameStr;
				
				// Non-player smarts are skipped. Every player id passed in needs a known smart, a
				// bar from initViews and a profile.
				final Smart smart = smarts.get(id);
				if (smart.getName() != Smart.SMART_NAME_PLAYER) {
					continue;
				}
				final int smartId = smart.getId();
				nineSmart = (NineSmart)smart;
				bar = mPlayersBars.get(smartId);
				
				String scoreStr = "$" + nineSmart.getScore();
				
				ProfileManager.Profile profile = getProfile(smartId);

				bar.scoreView.setText(scoreStr);
				nameStr = (String) profile.fields.get("first_name");
				
				// The name is only reset when it differs from the value kept in the view's tag.
				if (nameStr != null && !nameStr.equals(bar.nameView.getTag())) {
					bar.nameView.setText(nameStr);
					bar.nameView.setTag(nameStr);
				}
				
				ImageView avatarView = bar.avatarView;
				if (avatarView != null) {
					String pictureNormalId = (String)profile.fields.get("picture_normal_id");
					// An empty or missing picture id hides the avatar and moves on to the next
					// smart.
					if (Utilites.isEmptyOrNull(pictureNormalId)) {
						avatarView.setVisibility(View.GONE);
						avatarView.setTag(pictureNormalId);
						continue;
					}
					// An unchanged picture id skips the reload; the continue moves on to the next
					// smart, so nothing for this player may follow the avatar block.
					if (pictureNormalId.equals(avatarView.getTag())) {
						continue;
					}
					
					avatarView.setTag(pictureNormalId);
					avatarView.setVisibility(View.VISIBLE);
					
					// The picture id is a drawable resource name looked up at runtime; when
					// nothing is found the result is 0 and the previous image stays.
					int avatarResId = mRes.getIdentifier(pictureNormalId, "drawable", ctx.getPackageName());
					if (avatarResId > 0) {
						avatarView.setImageResource(avatarResId);
					}
					else {					
						Log.w(TAG, "No such resource drawable was found. " + pictureNormalId);
					}
				}
		    }
		}
	}

	private final class ShowPassUiTask implements Runnable {
		private boolean refreshScoreBar;
		private int bank;
		private NineSmart smart;
		
		@Override
		public void run() {
			// The pass label goes through a toast task run directly, because this already runs on
			// the UI thread; its display period comes from the game customization.
			ShowGameToastUiTask showGameToastUiTask = new ShowGameToastUiTask();
			showGameToastUiTask.smartId = smart.getId();
			showGameToastUiTask.text = mRes.getString(R.string.nine_game_pass);
			showGameToastUiTask.period = mNineCustom.getShowPassPeriod();
			showGameToastUiTask.run();
			PlayerBarView bar = mPlayersBars.get(smart.getId());
			// When asked, the passing player's score and the bank are redrawn right away, the bank
			// without a tag check, and a coin sound plays.
			if (refreshScoreBar) {
				String scoreStr = "$" + smart.getScore();
				bar.scoreView.setText(scoreStr);
				
				CharSequence bankText = "$" + bank;
				mBankTextSwitcher.setText(bankText);
				mBankTextSwitcher.setTag(bankText);
				playSound(R.raw.fins_coin_object);
			}
		}
	}
	
	/**
	 * Shows a toast in one player's bar and hides the previous player's toast. lastSmartId is
	 * captured when the task is created, so it reflects the last toast at that moment, not when
	 * the task runs.
	 */
	private final class ShowGameToastUiTask implements Runnable {
		int smartId;
		String text;
		int period = 0;
		int lastSmartId = mLastToastSmartId;
		
		@Override
		public void run() {
			// A smart id of 0, or one with no bar, takes the else branch, which instead closes
			// every bar's toast after 200 ms.
			if (smartId != 0 && mPlayersBars.containsKey(smartId)) {
				PlayerBarView bar = mPlayersBars.get(smartId);
				CountDownTimer tPrev = (CountDownTimer)bar.tostContView.getTag();
				if (tPrev != null) {
					tPrev.cancel();
				}
				// The previous player's toast is hidden at once unless it belongs to the same
				// player.
				if (lastSmartId != 0 && 
						lastSmartId != smartId && 
						mPlayersBars.containsKey(lastSmartId)) {
					PlayerBarView lastBar = mPlayersBars.get(lastSmartId);
					CountDownTimer tLast = (CountDownTimer)lastBar.tostContView.getTag();
					if (tLast != null) {
						tLast.cancel();
					}
					
					lastBar.tostContView.setVisibility(View.INVISIBLE);
					lastBar.tostContView.setTag(null);
				}
				bar.tostContView.setVisibility(View.VISIBLE);
				bar.tostTextView.setVisibility(View.VISIBLE);
				bar.tostTextView.setText(text);
				mLastToastSmartId = smartId;
				// A period of 0 leaves the toast showing with no timer.
				if (period != 0) {
					startCountDownTimer(bar, period);
				}
			}
			else {
				//spike
				for (PlayerBarView bar : mPlayersBars.values()) {
					CountDownTimer tPrev = (CountDownTimer)bar.tostContView.getTag();
					if (tPrev != null) {
						tPrev.cancel();
					}
					startCountDownTimer(bar, 200);
				}
			}
		}
		
		private void startCountDownTimer(final PlayerBarView bar, long millisInFuture) {
			// The tick interval is half the duration and onTick does nothing, so only onFinish
			// matters: it hides the container and clears its tag. With a period of 1000, the toast
			// hides after about 1000 ms.
			CountDownTimer t = new CountDownTimer(millisInFuture, millisInFuture / 2) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					bar.tostContView.setVisibility(View.INVISIBLE);
					bar.tostContView.setTag(null);
				}
			}.start();
			// The timer is kept in the container's tag so a later toast can cancel it before
			// starting its own.
			bar.tostContView.setTag(t);
		}
	}
}
