/*
 * Drives the screen of the durak card game: it creates or restores the game manager and receives
 * its callbacks through DurakGameListener. Each callback becomes a Runnable posted to the UI
 * thread, which updates player bars, toasts, the trump icon, direction arrows, the in-arena dialog
 * or the action-bar button. When this device hosts a multiplayer game, many callbacks are also
 * forwarded to clients through getMultiPlayerManager() under a numeric id. On the receiving side,
 * methodInvocation decodes the same ids and replays the matching callback locally. mPlayersBars,
 * keyed by smart id, is the shared view state: InitViewsUiTask must fill it before the other UI
 * tasks can find a bar, and ShowDirectionMoveUiTask and SetPlayerBarUiTask rebuild it when its
 * size no longer matches the player count.
 */
package ru.belnotra.atlas.android.activities.durak;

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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.durak.DurakGameDialog;
import ru.belnotra.atlas.android.game.durak.DurakGameListener;
import ru.belnotra.atlas.android.game.durak.DurakGameManager;
import ru.belnotra.atlas.android.game.durak.DurakGameTost;
import ru.belnotra.atlas.android.game.durak.DurakRateManager;
import ru.belnotra.atlas.android.game.durak.DurakStatus;
import ru.belnotra.atlas.android.game.durak.PlayerSmart;
import ru.belnotra.atlas.android.widget.DurakPlayerBar;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.atlas.client.customization.DurakCustom;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Game-specific controller durak
 */
public class DurakActivityController extends AndroidMpActivityController implements DurakGameListener {
  private static final String TAG = "DurakActivityController";
  /**
   * Menu id of the single context-dependent action-bar button; setActionBarItem switches its icon
   * and enabled state between pass, ok and take.
   */
  public final static int MENU_UNIVERSAL_ID = 2000;
  /**
   * Immediate-action codes accepted by setActionBarItem; ACTION_BLANK_ID, like 0, hides the
   * universal button instead of choosing an icon.
   */
  public final static int ACTION_PASS_ID = 13;
  public final static int ACTION_OK_ID = 14;
  public final static int ACTION_TAKE_ID = 15;
  public final static int ACTION_BLANK_ID = 16;
  private DurakGameManager mGameManager;
  /**
   * Player bars keyed by smart id. InitViewsUiTask clears and refills the map, and the toast,
   * direction and player-bar tasks look bars up here.
   */
  @SuppressLint("UseSparseArrays")
  private HashMap<Integer, DurakPlayerBar> mPlayersBars = new HashMap<Integer, DurakPlayerBar>(4);
  private Resources mRes;
  private final Customization mCustomization;
  private final DurakConfig mDurakConfig;
  private GameViewPager mPager;
  /**
   * Smart id whose bar currently shows the think toast, or 0 when none does; showGameToast uses it
   * to hide the previous thinker's toast when another smart starts thinking.
   */
  private int mThinkToastLastSmartId;
  /**
   * Container for the in-arena dialog, set by InitViewsUiTask; the dialog tasks and the button
   * listener use it, so views must be initialised before any dialog is shown.
   */
  private ViewGroup mGameDialogCont;
  private MessageFactory mMessageFactory;
  /**
   * These three tasks are single reused instances: each call overwrites their fields and posts the
   * same object, so a run that happens after a later call sees the later values.
   */
  private ShowDirectionMoveUiTask mShowDirectionMoveUiTask = new ShowDirectionMoveUiTask();
  private ShowYoreMoveTextUiTask mShowYoreMoveTextUiTask = new ShowYoreMoveTextUiTask();
  private InitViewsUiTask mInitViewsUiTask = new InitViewsUiTask();

  /**
   * Private so that getInstance can return the one controller registered with the Controller;
   * registration with putGameScreenController comes first, so later getInstance calls find this
   * object.
   */
  private DurakActivityController(Controller controller, Activity activity) {
    super(controller, activity);
    controller.putGameScreenController(this);
    setMultiPlayer(true);
    mRes = getActivity().getResources();
    mCustomization = controller.getCustomization();
    mDurakConfig = (DurakConfig) controller.getConfiguration().getGameConfig(getGameId());
    // A previously saved manager is resumed when loadGame returns one; any other result, including
    // null, starts a new DurakGameManager. Either way, init attaches this controller as the
    // listener before the manager is handed to the base class.
    Object obj = mDurakConfig.loadGame();
    if (obj instanceof DurakGameManager)
      mGameManager = (DurakGameManager) obj;
    else
      mGameManager = new DurakGameManager();
    mGameManager.init(this, true);
    setGameManager(mGameManager);

    // Defaults are installed only when no profiles exist: names from durak_name_smart and a
    // drawable name per seat, stored under the same keys that SetPlayerBarUiTask later reads.
    if (isNullOrEmtyProfiles()) {
      String[] names = mRes.getStringArray(R.array.durak_name_smart);
      String[] pictures_id = new String[] { "", "ic_contact_picture_26", "ic_contact_picture_25", "ic_contact_picture_24" };
      setDefaultProfiles(new String[] { "first_name", "picture_normal_id" }, new Object[] { names, pictures_id });
    }
  }

  /**
   * Returns the controller already registered for the durak game id and creates one only when none
   * exists; the activity argument is used only on that first creation.
   */
  public static DurakActivityController getInstance(Controller controller, Activity activity) {
    DurakActivityController instance = (DurakActivityController) controller.getGameScreenController(AndroidController.GAME_ID_DURAK);
    if (instance == null)
      instance = new DurakActivityController(controller, activity);
    return instance;
  }

  /**
   * Delegates card-container filling to the durak fragment controller bound to this activity
   * controller.
   */
  @Override
  public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction) {
    return DurakGameFragmentController.getInstance(this).createFillCardContainerAction(smarts, drawCompletedAction);
  }

  @Override
  public int getGameId() {
    return AndroidController.GAME_ID_DURAK;
  }

  /**
   * With isUiThread true, the views are built by posting mInitViewsUiTask to the UI thread; with
   * false, it runs at once on the calling thread, which is how onStartGameManager and the UI tasks
   * call it.
   */
  @Override
  public void initViews(boolean isUiThread) {
    if (isUiThread)
      getActivity().runOnUiThread(mInitViewsUiTask);
    else
      mInitViewsUiTask.run();
  }

  /**
   * Turns a game toast into a ShowGameTostUiTask, and a null toast becomes a dismiss toast. Id 1
   * shows take, id 3 shows think, and id 4 shows translated with the customised period. Id 2
   * builds a task with smartId 0, which makes every bar's toast vanish after 200 ms. Period 0
   * keeps the text until another toast replaces it. The host also forwards the original toast
   * under id 8.
   */
  @Override
  public void showGameToast(GameDialog d) {
    if (d == null)
      d = new DurakGameTost.ToastDismiss();
    Runnable runUiTask = null;
    ShowGameTostUiTask sg;
    switch (d.getId()) {
    case 1:
      DurakGameTost.ToastTake takeGameToast = (DurakGameTost.ToastTake) d;
      sg = new ShowGameTostUiTask();
      runUiTask = sg;
      sg.smartId = takeGameToast.smartId;
      sg.text = mRes.getString(R.string.durak_game_take);
      sg.period = 0;
      // A take by the smart that was thinking clears the think tracking, so the next think toast
      // will not try to hide this bar.
      if (mThinkToastLastSmartId == sg.smartId) {
        mThinkToastLastSmartId = 0;
        sg.lastSmartId = 0;
      }
      break;
    case 2:
      runUiTask = new ShowGameTostUiTask();
      break;
    case 3:
      DurakGameTost.ToastThink thinkGameToast = (DurakGameTost.ToastThink) d;
      sg = new ShowGameTostUiTask();
      runUiTask = sg;
      sg.smartId = thinkGameToast.smartId;
      sg.text = mRes.getString(R.string.durak_game_think);
      sg.period = 0;
      // Trace: a think for smart 2 with nothing tracked sets the field to 2 and lastSmartId to 0.
      // A following think for smart 3 sets lastSmartId to 2 and the field to 3, so the task hides
      // bar 2 before showing bar 3.
      if (mThinkToastLastSmartId == 0) {
        mThinkToastLastSmartId = sg.smartId;
        sg.lastSmartId = 0;
      } else {
        sg.lastSmartId = mThinkToastLastSmartId;
        mThinkToastLastSmartId = sg.smartId;
      }
      break;
    case 4:
      DurakGameTost.ToastTranslated transGameToast = (DurakGameTost.ToastTranslated) d;
      sg = new ShowGameTostUiTask();
      runUiTask = sg;
      sg.smartId = transGameToast.smartId;
      sg.text = mRes.getString(R.string.durak_game_translated);
      sg.period = ((DurakCustom) getGameCustom()).getShowToastPeriod();
      break;
    }
    if (runUiTask != null)
      getActivity().runOnUiThread(runUiTask);
    if (isMPServer())
      getMultiPlayerManager().rmi(null, 8, d);
  }

  /**
   * Handles the universal action-bar button and passes other ids to the base class; the universal
   * id is reported as handled even when the tap is ignored.
   */
  @Override
  public boolean appMenuSelected(int itemId, View view) {
    boolean supported = false;
    switch (itemId) {
    case MENU_UNIVERSAL_ID:
      Log.d(TAG, "appMenuSelected hasUniversalAction=" + hasUniversalAction);
      // The tap counts only when the screen is unlocked, setActionBarItem last armed the button,
      // and the manager has an action pending. Clearing hasUniversalAction first stops a second
      // tap from firing the same action.
      if (!isLockScreen() && hasUniversalAction && mGameManager.hasOnUiAction()) {
        hasUniversalAction = false;
        // A multiplayer client does not advance the game itself: it locks its own moves and asks
        // the host with id 1010, whose handler in methodInvocation calls startNextFazeScreenMenu
        // there.
        if (isMPClient()) {
          mGameManager.setMPClientLockMove(true);
          getMultiPlayerManager().rmi(null, 1010);
        } else
          mGameManager.startNextFazeScreenMenu();
      }
      supported = true;
      break;
    default:
      supported = super.appMenuSelected(itemId, view);
      break;
    }
    return supported;
  }

  @Override
  public List<ListMenuItem> getAppMenuItems() {
    // Eight fixed entries; when ads are unsupported, blankMenuItem takes the slot of the credits
    // item so the later entries do not shift.
    ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
    items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame));

    items.add(new ListMenuItem(MENU_MULTIPLAYER_ID, mRes.getString(R.string.menu_multiplayer), R.drawable.ic_menu_multiplayer));
    items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings), R.drawable.ic_menu_settings));
    items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements), R.drawable.ic_menu_achievements));
    if (mCustomization.isSupportAds()) {
      items.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits), R.drawable.ic_menu_credits));
    } else
      items.add(blankMenuItem);
    items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard), R.drawable.ic_menu_leaderboard));
    items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats), R.drawable.ic_menu_statistics));
    items.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help), R.drawable.ic_menu_faq_book));

    // Game-specific entries are collected separately and passed through setMenuItemsMultipleOfFour
    // before being appended after the fixed eight.
    ArrayList<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
    getMenuGameItems(getActivity(), gameItems, null, getGameId());
    setMenuItemsMultipleOfFour(gameItems);
    items.addAll(gameItems);
    return items;
  }

  @Override
  public List<ListMenuItem> getActionBarItems() {
    Activity activity = getActivity();
    // Icons come from theme attributes by index in R.styleable.Theme. The universal button starts
    // with index 7, hidden and disabled, until setActionBarItem arms it. The TypedArray is
    // recycled once all ids are read.
    TypedArray a = activity.obtainStyledAttributes(R.styleable.Theme);
    ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
    items.add(new ListMenuItem(MENU_MENU_ID, null, a.getResourceId(2, 0)));
    items.add(new ListMenuItem(MENU_UNDO_ID, null, a.getResourceId(3, 0)).setClickAnimated(true));
    items.add(new ListMenuItem(MENU_REDO_ID, null, a.getResourceId(4, 0)).setVisible(false).setEnable(false));
    items.add(new ListMenuItem(MENU_UNIVERSAL_ID, null, a.getResourceId(7, 0)).setVisible(false).setEnable(false));
    a.recycle();
    return items;
  }

  @Override
  public void showSettingScreen() {
    Activity activity = getActivity();
    Intent intent = new Intent(activity, DurakPreferenceWithHeaders.class);
    activity.startActivity(intent);
  }

  /**
   * An open statistics dialog with the same tag is dismissed first, so a repeat call, such as the
   * one after a reset, replaces it instead of stacking a second copy. The rate manager travels to
   * the dialog serialized in the Bundle, together with the index.
   */
  @Override
  public void showStatisticScreen(int index) {
    FragmentManager fm = getActivity().getFragmentManager();
    Fragment fragmentStat = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
    if (fragmentStat instanceof DialogFragment)
      ((DialogFragment) fragmentStat).dismiss();
    DurakRateManager rateManager = (DurakRateManager) mGameManager.getRateManager();
    Bundle data = new Bundle();
    data.putSerializable("rateManager", rateManager);
    data.putInt("index", index);

    AlertDialogFragment dialogFragment = new StatisticDialog.Builder().setTitle(R.string.menu_stats).setIcon(R.drawable.icon_19_piediagram).setData(data).create();
    dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
  }

  @Override
  public void doSortedCardsOnGameThread() {
    mGameManager.doSortedCardsOnGameThread();
  }

  /**
   * Posts the trump icon update and, on the host, forwards the status to clients under id 1006;
   * that handler stores it as the remote status before calling back here.
   */
  @Override
  public void setDeclaringTrump(DurakStatus status) {
    SetDeclaringTrumpUiTask runUiTask = new SetDeclaringTrumpUiTask(status);
    getActivity().runOnUiThread(runUiTask);
    if (isMPServer())
      getMultiPlayerManager().rmi(null, 1006, status);
  }

  /**
   * Runs only for smarts whose name equals the player constant; other ids, and ids missing from
   * the map, do nothing.
   */
  @Override
  public void showTypeYourMove(int smartId, int faze, boolean attack, boolean isTranslate) {
    Smart smart = mGameManager.getSmartsMap().get(smartId);
    if (smart != null && smart.getName() == Smart.SMART_NAME_PLAYER) {
      mShowYoreMoveTextUiTask.attackHomeSmartId = mGameManager.getAttackHomeSmartId();
      mShowYoreMoveTextUiTask.defenseHomeSmartId = mGameManager.getDefenseHomeSmartId();
      mShowYoreMoveTextUiTask.attackVisible = attack;
      mShowYoreMoveTextUiTask.translate = isTranslate;
      Smart attackHomeSmart = mGameManager.getSmartsMap().get(mShowYoreMoveTextUiTask.attackHomeSmartId);
      Smart defenseHomeSmart = mGameManager.getSmartsMap().get(mShowYoreMoveTextUiTask.defenseHomeSmartId);
      // These flags are set on the model's blank cards and mirror what ShowYoreMoveTextUiTask does
      // to the views. For the manual-control player, the attack home blank shows when attacking or
      // translating, and the defense home blank shows when defending. For a player not under
      // manual control, both are hidden.
      if (smart.isManualControl()) {
        attackHomeSmart.getBlankCard().setAttr(Card.FLAG_VIS, attack || isTranslate);
        defenseHomeSmart.getBlankCard().setAttr(Card.FLAG_VIS, !attack);
      } else {
        attackHomeSmart.getBlankCard().setAttr(Card.FLAG_VIS, false);
        defenseHomeSmart.getBlankCard().setAttr(Card.FLAG_VIS, false);
      }
      String text = null;
      // Only faze 1 has a prompt text; every other faze leaves text null, which hides the prompt
      // and locks the arena below.
      switch (faze) {
      case 1:
        text = mRes.getString(R.string.thousand_game_your_move);
        break;
      }
      if (App.i().DEBUG)
        Log.d(TAG, "showTypeYourMove smartId=" + smartId + " smart.isManualControl()=" + smart.isManualControl() + " text=" + text);

      // Locking follows from the text. For example, a manual-control player in faze 1 gets text,
      // so the arena and client moves are unlocked. A player not under manual control, or any faze
      // other than 1, gets null, and both are locked.
      mShowYoreMoveTextUiTask.text = smart.isManualControl() ? text : null;
      boolean lockAreana = (mShowYoreMoveTextUiTask.text == null);
      onLockGameArena(lockAreana);
      mGameManager.setMPClientLockMove(lockAreana);
      getActivity().runOnUiThread(mShowYoreMoveTextUiTask);
      // The host waits for clients to handle id 1000, which carries smartId, faze, attack and
      // isTranslate in the order the decoder in methodInvocation reads them.
      if (isMPServer())
        getMultiPlayerManager().rmiAndWait(null, 1000, smartId, faze, attack, isTranslate);
    }
  }

  @Override
  public void clearSendDataCash() {
    getMultiPlayerManager().clearDataCash();
  }

  /**
   * hasUniversalAction is cleared on entry and set again only for pass, ok or take, so a stale
   * action cannot be triggered. The host first forwards the request to clients with id 1001 and
   * waits; with noSyncOther, the host then hides its own button and stops.
   */
  @Override
  public void setActionBarItem(int smartId, int immediateAction, boolean noSyncOther) {
    hasUniversalAction = false;
    ListMenuItem actionItem = getActionBarItem(MENU_UNIVERSAL_ID);
    if (isMPServer()) {
      getMultiPlayerManager().rmiAndWait(null, 1001, smartId, immediateAction);
      if (noSyncOther) {
        actionItem.setVisible(false);
        actionItem.setEnable(false);
        updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
        return;
      }
    }
    // Smart id 0, action 0 or ACTION_BLANK_ID hide the button. Example: ACTION_TAKE_ID for smart 2
    // makes it visible with the theme icon at index 6 and arms hasUniversalAction, so the next tap
    // in appMenuSelected proceeds. An unknown action code leaves it hidden with icon 7 and
    // unarmed.
    if (smartId != 0 && immediateAction != 0 && immediateAction != ACTION_BLANK_ID) {
      actionItem.setVisible(true);
      actionItem.setEnable(true);
      Activity activity = getActivity();
      TypedArray a = activity.obtainStyledAttributes(R.styleable.Theme);
      switch (immediateAction) {
      case ACTION_PASS_ID:
        actionItem.setIcon(a.getResourceId(5, 0));
        hasUniversalAction = true;
        break;
      case ACTION_OK_ID:
        actionItem.setIcon(a.getResourceId(7, 0));
        hasUniversalAction = true;
        break;
      case ACTION_TAKE_ID:
        actionItem.setIcon(a.getResourceId(6, 0));
        hasUniversalAction = true;
        break;
      default:
        actionItem.setVisible(false);
        actionItem.setEnable(false);
        actionItem.setIcon(a.getResourceId(7, 0));
        break;
      }
      a.recycle();
      updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
    } else {
      actionItem.setVisible(false);
      actionItem.setEnable(false);
      updateActionBarOnUiThread(MENU_UNIVERSAL_ID);
    }
  }

  /**
   * A null dialog becomes a dismiss dialog. Id 1 builds a round-finish dialog titled with the
   * smart's name; its body text depends on whether the round ended in a take. It has only an OK
   * button because rightButtonTextId stays 0. Id 2 closes the current dialog. The host forwards
   * the dialog to clients with id 1002 and waits.
   */
  @Override
  public void showGameDialog(GameDialog dialog) {
    if (dialog == null)
      dialog = new DurakGameDialog.DialogDismiss();
    Runnable runUiTask = null;
    switch (dialog.getId()) {
    case 1:
      DurakGameDialog.DialogRoundFinish roundFinish = (DurakGameDialog.DialogRoundFinish) dialog;
      ShowGameDialogUiTask uiTask = new ShowGameDialogUiTask();
      runUiTask = uiTask;
      uiTask.leftButtonTextId = R.string.dialog_ok;
      uiTask.smartId = roundFinish.smartId;
      uiTask.bodyText = roundFinish.take ? mRes.getString(R.string.durak_game_dialog_round_finish_take) : mRes.getString(R.string.durak_game_dialog_round_finish);
      break;
    case 2:
      getActivity().runOnUiThread(new DismissGameDialog());
      break;
    }
    if (runUiTask != null)
      getActivity().runOnUiThread(runUiTask);
    if (isMPServer())
      getMultiPlayerManager().rmiAndWait(null, 1002, dialog);
  }

  /**
   * Refreshes the names and avatars of the given bars. status is not used locally; it is only sent
   * to clients, where the 1005 handler stores it as the remote status. On the host, smartsId must
   * be a Serializable collection or the cast fails.
   */
  @Override
  public void setPlayerBar(Collection<Integer> smartsId, Status status) {
    SetPlayerBarUiTask setPlayerBarUiTask = new SetPlayerBarUiTask();
    setPlayerBarUiTask.smartsId = smartsId;
    getActivity().runOnUiThread(setPlayerBarUiTask);
    if (isMPServer()) {
      getMultiPlayerManager().rmiAndWait(null, 1005, (Serializable) smartsId, status);
    }
  }

  /**
   * Redo is always reported as disabled; only the undo flag is passed on.
   */
  @Override
  public void setEnableUndoRedo(boolean enableUndo, boolean enableRedo) {
    super.setEnableUndoRedo(enableUndo, false);
  }

  /**
   * Sets the direction-arrow data on the shared task and posts it; the local task keeps the
   * caller's status object.
   */
  @Override
  public void showDirectionMove(Collection<Integer> smartsId, DurakStatus status) {
    mShowDirectionMoveUiTask.smartsId = smartsId;
    mShowDirectionMoveUiTask.status = status;
    getActivity().runOnUiThread(mShowDirectionMoveUiTask);
    if (isMPServer())
      // Send a copy of the status
      getMultiPlayerManager().rmiAndWait(null, 1004, (Serializable) smartsId, new DurakStatus(status));
  }

  @Override
  public void showWrongMove() {
    showToast(R.string.thousand_game_tost_wrong_move, R.color.holo_red_light);
  }

  /**
   * Pushes accomplishments first, then shows the game-over dialog with the winning smart in its
   * data. On a multiplayer client the dialog can be cancelled and uses an OK button and its own
   * dialog id; elsewhere it cannot be cancelled and offers continue. The host forwards the winner
   * to clients with id 1007.
   */
  @Override
  public void gameOver(int roundWonSmart) {
    pushAccomplishments();
    Bundle data = new Bundle();
    data.putInt("smartId", roundWonSmart);
    GameOverDialog.Builder builder = new GameOverDialog.Builder();
    builder.setNegativeButton(R.string.dialog_exit).setData(data);

    if (isMPClient())
      builder.setCancelable(true).setPositiveButton(R.string.dialog_ok).setId(DIALOG_GAME_OVER_MPCLIENT);
    else
      builder.setCancelable(false).setPositiveButton(R.string.dialog_continue).setId(DIALOG_GAME_OVER);

    AlertDialogFragment dialogFragment = builder.create();
    FragmentManager fm = getActivity().getFragmentManager();
    dialogFragment.show(fm, "dialogExit");

    if (isMPServer())
      getMultiPlayerManager().rmi(null, 1007, roundWonSmart);
  }

  @Override
  public void setDeckCount(int deckCount) {
    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        View mainView = getGameMainView();
        View counCont = mainView.findViewById(R.id.deckCountCont);
        TextView countText = (TextView) mainView.findViewById(R.id.deckCountText);
        // The counter appears only when more than one card is left: 24 shows "24", while 1 or 0
        // hide the whole container.
        if (deckCount > 1) {
          countText.setText(String.valueOf(deckCount));
          counCont.setVisibility(View.VISIBLE);
        } else
          counCont.setVisibility(View.GONE);
      }
    });
    if (isMPServer())
      getMultiPlayerManager().rmi(null, 1009, deckCount);
  }

  /**
   * Decodes a call received over the multiplayer channel. The base class runs first, and its
   * result is kept for ids not handled here. Each handled id reads one Object[], casts its
   * elements in the order the sender wrote them and replays the same listener method locally;
   * result becomes true on success. Any failure, such as a bad cast or a missing class, is logged
   * and rethrown as an IOException without the cause.
   */
  @Override
  public Object methodInvocation(String idParticipant, int mId, ObjectInputStream ois) throws IOException {
    Object result = super.methodInvocation(idParticipant, mId, ois);
    switch (mId) {
    case 1000:
      try {
        Object o[] = (Object[]) ois.readObject();
        int smartId = (Integer) o[0];
        int faze = (Integer) o[1];
        boolean attack = (Boolean) o[2];
        boolean isTranslate = (Boolean) o[3];
        showTypeYourMove(smartId, faze, attack, isTranslate);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1001:
      try {
        Object o[] = (Object[]) ois.readObject();
        int smartId = (Integer) o[0];
        int immediateAction = (Integer) o[1];
        // The button is shown only for a known player under manual control on this device;
        // otherwise the blank action hides it, whatever action the host sent.
        PlayerSmart playerSmart = (PlayerSmart) mGameManager.getSmartsMap().get(smartId);
        if (playerSmart == null)
          setActionBarItem(smartId, ACTION_BLANK_ID, false);
        else
          setActionBarItem(smartId, !playerSmart.isManualControl() ? ACTION_BLANK_ID : immediateAction, false);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1002:
      try {
        Object o[] = (Object[]) ois.readObject();
        GameDialog dialog = (GameDialog) o[0];
        showGameDialog(dialog);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1004: // showDirectionMove
      try {
        Object o[] = (Object[]) ois.readObject();
        Collection<Integer> smartsId = (Collection<Integer>) o[0];
        DurakStatus status = (DurakStatus) o[1];
        // The received status is stored in the game manager before the UI path runs, here and in
        // the handlers for 1005 and 1006.
        mGameManager.setRemoteStatus(status);
        showDirectionMove(smartsId, status);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1005:
      try {
        Object o[] = (Object[]) ois.readObject();
        Collection<Integer> smartsId = (Collection<Integer>) o[0];
        DurakStatus status = (DurakStatus) o[1];
        mGameManager.setRemoteStatus(status);
        setPlayerBar(smartsId, status);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1006:
      try {
        Object o[] = (Object[]) ois.readObject();
        DurakStatus status = (DurakStatus) o[0];
        mGameManager.setRemoteStatus(status);
        setDeclaringTrump(status);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1007:
      try {
        Object o[] = (Object[]) ois.readObject();
        int roundtWonSmartId = (Integer) o[0];
        gameOver(roundtWonSmartId);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1009:
      try {
        Object o[] = (Object[]) ois.readObject();
        int deckCount = (Integer) o[0];
        setDeckCount(deckCount);
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    case 1010: // to host startNextFazeScreenMenu
      try {
        mGameManager.startNextFazeScreenMenu();
        result = true;
      } catch (Throwable e) {
        Log.e(TAG, "MethodInvocation error", e);
        throw new IOException();
      }
      break;
    default:
    }
    return result;
  }

  /**
   * onKeyUp reads mPager, so the pager is looked up here, after the base onCreate.
   */
  @Override
  public void onCreate(Activity activity, Bundle savedInstanceState) {
    super.onCreate(activity, savedInstanceState);
    mPager = (GameViewPager) activity.findViewById(R.id.pager);
  }

  /**
   * Back on the chat page returns to the game page. On the game page with the menu closed, exit()
   * decides: when it returns false the key is consumed here, and when it returns true handling
   * falls through to the base class.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean supported = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      if (mPager.getCurrentItem() == DurakActivity.ITEM_CHAT) {
        mPager.setCurrentItem(DurakActivity.ITEM_GAME);
        supported = true;
        break;
      }
      if (!isOpenMenu() && mPager.getCurrentItem() == DurakActivity.ITEM_GAME && !exit()) {
        supported = true;
        break;
      }
      // otherwise handled by the default key handling
    default:
      supported = super.onKeyUp(keyCode, event);
    }
    return supported;
  }

  /**
   * Also applies the main background to the chat page's main view when that page exists.
   */
  @Override
  public void setBackground(Drawable mainView, Drawable gameArenaView) {
    super.setBackground(mainView, gameArenaView);
    ViewGroup mainViewChatFragment = getMainView(DurakActivity.ITEM_CHAT);
    if (mainViewChatFragment != null)
      mainViewChatFragment.setBackgroundDrawable(mainView);
  }

  @Override
  public void playSound(int soundId) {

  }

  /**
   * Creates the message factory lazily on first use, backed by the durak configuration's shared
   * preferences, and reuses it afterwards.
   */
  @Override
  public IMessageFactory getMessageFactory() {
    if (mMessageFactory == null)
      mMessageFactory = new MessageFactory(getActivity(), mDurakConfig.getSharedPreferences());
    return mMessageFactory;
  }

  /**
   * Confirming the statistics reset clears and saves the rate manager, then reopens statistics
   * with index -1; showStatisticScreen dismisses the old dialog first. Other dialogs go to the
   * base class.
   */
  @Override
  public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
    switch (id) {
    case DIALOG_STATSTIC_RESET:
      if (which == DialogInterface.BUTTON_POSITIVE) {
        RateManager rateManager = getGameManager().getRateManager();
        rateManager.reset();
        rateManager.save();
        showStatisticScreen(-1);
      }
      break;
    default:
      super.onClick(dialog, which, id, data);
    }
  }

  @Override
  public void relayoutCardContainer(int smartId) {

  }

  /**
   * The menu is created and the player views are built synchronously on the current thread, both
   * before the base start runs.
   */
  @Override
  public void onStartGameManager() {
    menuManager.onCreate();
    initViews(false);
    super.onStartGameManager();
  }

  /**
   * Shows or clears the toast bubble on player bars. A bar's running CountDownTimer is kept as the
   * tag of its toast container, so a new toast can cancel the old timer before that timer hides
   * the text.
   */
  @SuppressLint("InflateParams")
  private final class ShowGameTostUiTask implements Runnable {
    int smartId = 0;
    String text;
    int period = 0;// milisec
    int lastSmartId = 0;

    @Override
    public void run() {
      if (App.i().DEBUG)
        Log.d(TAG, "ShowGameTostUiTask run smartId = " + smartId);
      // A known smart id updates that bar. smartId 0, or an id without a bar, takes the else
      // branch, which fades every bar's toast after 200 ms.
      if (smartId != 0 && mPlayersBars.containsKey(smartId)) {
        final DurakPlayerBar bar = mPlayersBars.get(smartId);
        CountDownTimer tPrev = (CountDownTimer) bar.tostContView.getTag();
        if (tPrev != null)
          tPrev.cancel();
        if (lastSmartId != 0 && lastSmartId != smartId && mPlayersBars.containsKey(lastSmartId)) {
          DurakPlayerBar lastBar = mPlayersBars.get(lastSmartId);
          lastBar.tostContView.setVisibility(View.GONE);
          lastBar.tostContView.setTag(null);
        }
        // The toast is never shown on the bar of the smart under manual control on this device;
        // its container is hidden and its timer reference dropped instead.
        if (smartId == mGameManager.getManualControlSmartId()) {
          bar.tostContView.setVisibility(View.GONE);
          bar.tostContView.setTag(null);
        } else {
          bar.tostContView.setVisibility(View.VISIBLE);
          bar.tostTextView.setVisibility(View.VISIBLE);
          bar.tostTextView.setText(text);
          if (period != 0) {
            startCountDownTimer(bar, period);
          }

        }
      } else {
        for (final DurakPlayerBar bar : mPlayersBars.values()) {
          CountDownTimer tPrev = (CountDownTimer) bar.tostContView.getTag();
          if (tPrev != null)
            tPrev.cancel();
          startCountDownTimer(bar, 200);
        }
      }
    }

    /**
     * Starts a one-shot countdown that hides the bar's toast and clears the tag when it ends.
     * Ticks come every half period and do nothing; for 200 ms the tick interval is 100 ms.
     */
    private void startCountDownTimer(final DurakPlayerBar bar, long milis) {
      CountDownTimer t = new CountDownTimer(milis, milis / 2) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
          bar.tostContView.setVisibility(View.GONE);
          bar.tostContView.setTag(null);
        }
      }.start();
      bar.tostContView.setTag(t);
    }
  }

  /**
   * Shows the trump suit icon: suit 1 is spades, 2 clubs, 3 diamonds and 4 hearts; any other value
   * hides the icon.
   */
  private final class SetDeclaringTrumpUiTask implements Runnable {
    DurakStatus durakStatus;

    public SetDeclaringTrumpUiTask(DurakStatus durakStatus) {
      super();
      this.durakStatus = durakStatus;
    }

    @Override
    public void run() {
      View mainView = getGameMainView();
      ImageView imageView = (ImageView) mainView.findViewById(R.id.trampSuit);
      imageView.setVisibility(View.VISIBLE);
      switch (durakStatus.getSuitTrump()) {
      case 1:
        imageView.setImageResource(R.drawable.spades);
        break;
      case 2:
        imageView.setImageResource(R.drawable.clubs);
        break;
      case 3:
        imageView.setImageResource(R.drawable.diamonds);
        break;
      case 4:
        imageView.setImageResource(R.drawable.hearts);
        break;
      default:
        imageView.setVisibility(View.GONE);
        break;

      }

    }
  }

  /**
   * Marks who moves: the player beginning the draw gets a green arrow, the defender a red arrow,
   * and every other player bar hides its arrow. Arrow direction flips for the manual-control
   * player, so green points up for that player and down for the others. Bars are rebuilt first
   * when their count no longer matches the player count.
   */
  private final class ShowDirectionMoveUiTask implements Runnable {
    Collection<Integer> smartsId;
    DurakStatus status;

    @Override
    public void run() {
      Map<Integer, Smart> smartsMap = mGameManager.getSmartsMap();
      if (getGameManager().getPlayersSize() != mPlayersBars.size())
        initViews(false);
      // Each listed id is expected in the smarts map, and each player id in mPlayersBars.
      for (int id : smartsId) {
        Smart smart = smartsMap.get(id);
        if (smart.getName() == Smart.SMART_NAME_PLAYER) {
          PlayerSmart playerSmart = (PlayerSmart) smart;
          int smartId = smart.getId();
          final DurakPlayerBar bar = mPlayersBars.get(smartId);
          if (status.getPlayerIdBeginDrawing() == smartId) {
            bar.directionView.setVisibility(View.VISIBLE);
            bar.directionView.setImageResource(playerSmart.isManualControl() ? R.drawable.nav_up_green_small : R.drawable.nav_down_green_small);
          } else if (status.getPlayerIdDefense() == smartId) {
            bar.directionView.setVisibility(View.VISIBLE);
            bar.directionView.setImageResource(playerSmart.isManualControl() ? R.drawable.nav_down_red_small : R.drawable.nav_up_red_small);
          } else
            bar.directionView.setVisibility(View.GONE);
        }

      }
    }
  }

  /**
   * Any device closes the in-arena dialog, but only the host or a single-player game passes the
   * button to the game manager. The host then tells clients to close theirs with a dismiss dialog
   * under id 1002; a client only closes its own copy.
   */
  private class GameDialogButtonClickListener implements View.OnClickListener {
    int buttonKey;

    public GameDialogButtonClickListener(int buttonKey) {
      this.buttonKey = buttonKey;
    }

    @Override
    public void onClick(View v) {
      mGameDialogCont.setVisibility(View.GONE);
      mGameDialogCont.removeAllViews();
      if (!isMPClient()) {
        mGameManager.onDialogAction(buttonKey);
        if (isMPServer()) {
          getMultiPlayerManager().rmi(null, 1002, new DurakGameDialog.DialogDismiss());
        }
      }
    }
  }

  /**
   * Rebuilds mPlayersBars from scratch. For each player smart, its column selects the table view
   * by the tag tablePlayer_ plus the column, and the toast views by ids resolved by name from
   * tostContPlayer_ and tostTextPlayer_ plus the column. Clicking the table or the avatar opens
   * that smart's profile settings.
   */
  private final class InitViewsUiTask implements Runnable {

    @Override
    public void run() {
      if (App.i().DEBUG)
        Log.d(TAG, "initViews");
      View mainView = getGameMainView();
      Context context = getActivity();
      Resources res = context.getResources();
      String packageName = context.getPackageName();
      mPlayersBars.clear();
      for (Smart smart : mGameManager.getSmartsMap().values())
        if (smart.getName() == Smart.SMART_NAME_PLAYER) {
          DurakPlayerBar bar = new DurakPlayerBar();
          int column = smart.getColumn();
          // Captured as final so each click listener opens the profile of its own smart.
          final int smartId = smart.getId();
          ViewGroup tablePlayer = (ViewGroup) mainView.findViewWithTag("tablePlayer_" + column);
          bar.barContView = tablePlayer;
          bar.nameView = (TextView) tablePlayer.findViewById(R.id.namePlayer);
          bar.directionView = (ImageView) tablePlayer.findViewById(R.id.directionPlayer);
          bar.avatarView = (ImageView) tablePlayer.findViewById(R.id.photoPlayer);

          int tostContPlayerId = res.getIdentifier("tostContPlayer_" + column, "id", packageName);
          int tostTextPlayerId = res.getIdentifier("tostTextPlayer_" + column, "id", packageName);
          bar.tostTextView = (TextView) mainView.findViewById(tostTextPlayerId);
          bar.tostContView = (ViewGroup) mainView.findViewById(tostContPlayerId);
          mPlayersBars.put(smartId, bar);
          OnAgainClickListener againClickListener = new OnAgainClickListener() {
            @Override
            public void onAgainClick(View view) {
              showSettingProfile(smartId);
            }
          };

          if (bar.avatarView != null)
            bar.avatarView.setOnClickListener(againClickListener);
          tablePlayer.setOnClickListener(againClickListener);
        }
      mGameDialogCont = (ViewGroup) mainView.findViewById(R.id.gameDialogCont);
      TextSwitcher yourMoveView = (TextSwitcher) mainView.findViewById(R.id.text_your_move);
      mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
      // Existing children are removed before setFactory because ViewSwitcher adds two views from
      // the factory and refuses more than two children; a repeated initialisation would otherwise
      // fail.
      yourMoveView.removeAllViews();
      yourMoveView.setFactory(new AndroidActivityController.YoreMoveUiTask.TextViewFactory(context));
      Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_up);
      Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_down);
      yourMoveView.setInAnimation(in);
      yourMoveView.setOutAnimation(out);
    }

  }

  /**
   * Fills each listed bar with the profile's first_name and avatar, skipping ids that have no bar.
   * The avatar is reloaded only when the picture id differs from the one stored in the view's tag,
   * which avoids repeated resource lookups. An empty or null id hides the avatar.
   */
  private final class SetPlayerBarUiTask implements Runnable {
    Collection<Integer> smartsId;

    @Override
    public void run() {
      Log.d(TAG, "SetPlayerBarUiTask run");
      if (getGameManager().getPlayersSize() != mPlayersBars.size())
        initViews(false);
      Context ctx = getActivity();
      for (int id : smartsId) {
        DurakPlayerBar bar = mPlayersBars.get(id);
        if (bar != null) {
          ProfileManager.Profile profile = getProfile(id);
          bar.nameView.setText((String) profile.fields.get("first_name"));
          ImageView avatarView = bar.avatarView;
          if (avatarView != null) {
            String pictureNormalId = (String) profile.fields.get("picture_normal_id");
            if (!Utilites.isEmptyOrNull(pictureNormalId)) {
              if (!pictureNormalId.equals(avatarView.getTag())) {
                avatarView.setTag(pictureNormalId);
                avatarView.setVisibility(View.VISIBLE);
                // The picture id names a drawable resource. An unknown name yields 0, which is
                // logged and leaves the previous image in place even though the tag has already
                // changed.
                int avatarResId = mRes.getIdentifier(pictureNormalId, "drawable", ctx.getPackageName());
                if (avatarResId > 0)
                  avatarView.setImageResource(avatarResId);
                else
                  Log.w(TAG, "No such resource drawable was found. " + pictureNormalId);
              }
            } else {
              avatarView.setVisibility(View.GONE);
              avatarView.setTag(pictureNormalId);
            }

          }
        }
      }
    }
  }

  /**
   * Inflates a fresh two-button dialog into mGameDialogCont, replacing whatever it held. The left
   * button always reports BUTTON_POSITIVE; the right button appears only when rightButtonTextId is
   * non-zero and reports BUTTON_NEGATIVE.
   */
  private final class ShowGameDialogUiTask implements Runnable {
    int leftButtonTextId;
    int rightButtonTextId;
    int smartId;
    CharSequence bodyText;

    @Override
    public void run() {
      mGameDialogCont.setVisibility(View.VISIBLE);
      Context ctx = getActivity();
      View gameDialog = LayoutInflater.from(ctx).inflate(R.layout.game_dialog_title_text_2button, null);
      mGameDialogCont.removeAllViews();
      mGameDialogCont.addView(gameDialog);
      TextView title = (TextView) gameDialog.findViewById(R.id.title);
      TextView bodyTextView = (TextView) gameDialog.findViewById(R.id.bodyText);
      Button leftButton = (Button) gameDialog.findViewById(R.id.leftButton);
      Button rightButton = (Button) gameDialog.findViewById(R.id.rightButton);
      title.setText(getPlayerNameById(smartId));
      leftButton.setOnClickListener(new GameDialogButtonClickListener(DialogInterface.BUTTON_POSITIVE));
      if (rightButtonTextId != 0) {
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new GameDialogButtonClickListener(DialogInterface.BUTTON_NEGATIVE));
        rightButton.setText(rightButtonTextId);
      } else
        rightButton.setVisibility(View.GONE);
      bodyTextView.setText(bodyText);
      leftButton.setText(leftButtonTextId);
    }
  }

  /**
   * After the base task runs, sets the blank views of the attacker's and defender's card layouts
   * to match the flags set in showTypeYourMove; hidden blanks become INVISIBLE, not GONE. Example:
   * with a prompt, attackVisible false and translate true, both blanks are visible; with no
   * prompt, both are invisible.
   */
  private final class ShowYoreMoveTextUiTask extends AndroidActivityController.YoreMoveUiTask {
    int attackHomeSmartId;
    int defenseHomeSmartId;
    private boolean attackVisible;
    private boolean translate;

    @Override
    public void run() {
      super.run();
      boolean showBlank = text != null;
      CardLayout cardLayout = cardLayouts.get(attackHomeSmartId);
      if (cardLayout != null) {
        final View blankView = cardLayout.blankView;
        blankView.setVisibility(showBlank && (attackVisible || translate) ? View.VISIBLE : View.INVISIBLE);
      }
      cardLayout = cardLayouts.get(defenseHomeSmartId);
      if (cardLayout != null) {
        final View blankView = cardLayout.blankView;
        blankView.setVisibility(!showBlank || attackVisible ? View.INVISIBLE : View.VISIBLE);
      }

    }

  }

  /**
   * Closes the in-arena dialog for dialog id 2, emptying the container so the next dialog starts
   * from a fresh inflate.
   */
  private final class DismissGameDialog implements Runnable {

    @Override
    public void run() {
      mGameDialogCont.setVisibility(View.GONE);
      mGameDialogCont.removeAllViews();
    }
  }

}
