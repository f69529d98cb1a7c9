/*
 * Runs the screen of the Thousand card game. It creates the game engine, either restored by the
 * game config or built fresh, and turns each engine callback into a small Runnable posted to the
 * activity's UI thread. When this device is the multiplayer server, most callbacks also send an
 * RMI call under a numeric method id. methodInvocation on a client decodes the same ids and
 * replays the matching callback, so server and client run the same display code. InitViewsUiTask
 * must run before the other UI tasks: it finds the player bars, the tap hint, the in-arena dialog
 * container and the scoresheet views that they change. Dialog buttons answer through
 * onDialogAction locally, or through id 1009 to the server, and each answer is tagged with the
 * sessionGameDialog stamp.
 */
package ru.belnotra.atlas.android.activities.thousand;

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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.AndroidMpActivityController;
import ru.belnotra.atlas.android.activities.GameOverDialog;
import ru.belnotra.atlas.android.activities.OnAgainClickListener;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.game.thousand.Agreement;
import ru.belnotra.atlas.android.game.thousand.LastTrick;
import ru.belnotra.atlas.android.game.thousand.PlayerSmart;
import ru.belnotra.atlas.android.game.thousand.Scoresheet;
import ru.belnotra.atlas.android.game.thousand.ThousandGameDialog;
import ru.belnotra.atlas.android.game.thousand.ThousandGameListener;
import ru.belnotra.atlas.android.game.thousand.ThousandGameToast;
import ru.belnotra.atlas.android.game.thousand.ThousandPlayMechanics;
import ru.belnotra.atlas.android.game.thousand.ThousandStatus;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.atlas.android.widget.ThousandPlayerBar;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * One instance exists per Controller: the constructor registers itself with
 * putGameScreenController, and getInstance returns the registered object instead of building
 * another one.
 */
public class ThousandActivityController extends AndroidMpActivityController
        implements ThousandGameListener
{
    /**
     * Action-bar item that starts the engine's pending UI action. It becomes visible and armed
     * only when setActionBarItem gets code 1.
     */
    public static final int MENU_DISTRIBUTION_ID = 2000;

    /**
     * Action-bar item that opens a popup with the scoresheet page, the chat page and the last
     * trick.
     */
    public static final int MENU_ACTION_LIST_ID = 2001;

    public static final int ACTION_DISTRIBUTION_ID = 1;

    public static final int ACTION_BLANK_ID = 2;

    private static final String TAG = "ThousandActivityController";

    /**
     * Player bars keyed by smart id, capacity 3. InitViewsUiTask fills one entry for each smart
     * named as a player. Most UI tasks call get without a check, so they rely on the entry being
     * there.
     */
    private final SparseArray<ThousandPlayerBar> mPlayersBars = new SparseArray<>(3);

    private final Resources
            mRes;

    private final Configuration
            mConfiguration;

    /**
     * Container of the blinking tap hint. Its tag holds the running CountDownTimer, or null when
     * no blink is active. showTapDialog and the touch listener both read and clear it.
     */
    private ViewGroup mTapDialogCont;

    /**
     * Holds at most one inflated game dialog. Each show task removes the old child views before it
     * adds a new one.
     */
    private ViewGroup mGameDialogCont;

    /**
     * Set when a touch hides a visible game dialog, so that the next non-down, non-move event
     * shows it again.
     */
    private boolean mHiddenGameDialog;

    /**
     * One shared task: showTypeYourMove writes its text field and then posts it. A later call
     * overwrites the text before an earlier post runs.
     */
    private final AndroidActivityController.YoreMoveUiTask
            mShowYoreMoveTextUiTask = new AndroidActivityController.YoreMoveUiTask();

    /**
     * Posted by fillScoresheet. InitViewsUiTask also registers it as a global layout listener, so
     * the score table scrolls after each layout.
     */
    private final FillScoresheetUiTask
            mFillScoresheetUiTask = new FillScoresheetUiTask();

    /**
     * Trump icon by suit index. InitViewsUiTask fills indexes 0 to 4, and the trump tasks use
     * index 0 for a player who declared ace trump with no suit.
     */
    private final SparseIntArray
            mTrumpImages = new SparseIntArray(5);

    /**
     * Outer key is a scoresheet column and inner key a bit mask, mapped to an icon.
     * setAttrImageView tests each pair with scoresheet.getBool.
     */
    private final SparseArray<SparseIntArray>
            mAttrImages = new SparseArray<>();

    private final InitViewsUiTask mInitViewsUiTask = new InitViewsUiTask();

    /**
     * Game rule preferences. A client replaces them with the server's values through method id
     * 1012.
     */
    private Agreement
            mAgreement;

    private GameViewPager
            mPager;

    /**
     * Created lazily by getMessageFactory.
     */
    private MessageFactory mMessageFactory;

    private final Customization
            mCustomization;

    private final ThousandConfig
            mGameConfig;

    private final ThousandCustom
            mGameCustom;

    /**
     * Game engine. The constructor creates it, and it is shared with the superclass through
     * setGameManager.
     */
    private ThousandPlayMechanics
            mGameManager;

    /**
     * Smart that last got the "think" toast, so that the next think toast can hide it. 0 means no
     * think toast has been shown yet.
     */
    private int mThinkToastLastSmartId;

    /**
     * The controller is registered before any other work, so getInstance finds this object. The
     * engine comes from the game config when loadGame succeeds.
     */
    private ThousandActivityController(Controller controller, Activity activity) {
        super(controller, activity);
        controller.putGameScreenController(this);
        setMultiPlayer(true);
        mRes = activity.getResources();
        mConfiguration = controller.getConfiguration();
        mCustomization = controller.getCustomization();
        mGameConfig = (ThousandConfig)mConfiguration.getGameConfig(getGameId());
        mAgreement = new Agreement(activity);

        // Passed to init to say whether saved state came in. It turns true as soon as loadGame
        // returns without throwing.
        boolean load = false;

        try {
            mGameManager = (ThousandPlayMechanics)mGameConfig.loadGame();
            load = true;
        } catch (Exception e) {
            Log.e(TAG, "loadGame ", e);
        }

        // Covers both a thrown exception and a loadGame that returns null, so mGameManager is
        // non-null before init.
        if (mGameManager == null) {
            mGameManager = new ThousandPlayMechanics();
        }
        mGameManager.init(this, load);
        setGameManager(mGameManager);

        mGameCustom = (ThousandCustom)controller.getCustomization().getGameCustom(
                getGameId());
        // With no stored profiles, three default profiles get ids "1" to "3", names from the
        // string array and picture ids. The first picture id is an empty string.
        if (isNullOrEmtyProfiles()) {
            String[] names = mRes.getStringArray(R.array.thousand_name_smart);
            String[] pictures_id = new String[] { "", "ic_contact_picture_25",
                    "ic_contact_picture_26" };
            String[] users_id = new String[] { String.valueOf(1), String.valueOf(2),
                    String.valueOf(3) };
            setDefaultProfiles(new String[] { "first_name", "picture_normal_id", "id" },
                               new Object[] { names, pictures_id, users_id });
        }
    }

    /**
     * Returns the registered controller when one exists. The activity passed to a later call is
     * then ignored, and the resources of the first activity stay in use.
     */
    public static ThousandActivityController getInstance(Controller controller,
            Activity activity)
    {
        ThousandActivityController gsc = (ThousandActivityController)controller
                .getGameScreenController(AndroidController.GAME_ID_THOUSAND);
        if (gsc == null) {
            gsc = new ThousandActivityController(controller, activity);
        }
        return gsc;
    }

    /**
     * Hands the work to the game fragment controller tied to this screen controller.
     */
    @Override
    public Runnable createFillCardContainerAction(Collection<Smart> smarts,
            Runnable drawCompletedAction)
    {
        return ThousandGameFragmentController
                .getInstance(this)
                .createFillCardContainerAction(smarts, drawCompletedAction);
    }

    /**
     * The pager must exist in the activity layout. Whether the player can swipe between pages
     * comes from the game config.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        mPager = (GameViewPager)activity.findViewById(R.id.pager);
        setPagingGameScreen(getGameConfig().isPagingGameScreen());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        boolean handled = true;
        // Back and menu keys return from the chat or score page to the game page
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            // Menu on the score page only returns to the game page. On the game or chat page, the
            // superclass handles the key.
            if (mPager.getCurrentItem() == ThousandActivity.ITEM_SCORE) {
                mPager.setCurrentItem(ThousandActivity.ITEM_GAME);
                break;
            }
            handled = super.onKeyUp(keyCode, msg);
            break;

        case KeyEvent.KEYCODE_BACK:
            if (mPager.getCurrentItem() == ThousandActivity.ITEM_SCORE
                    || mPager.getCurrentItem() == ThousandActivity.ITEM_CHAT) {
                mPager.setCurrentItem(ThousandActivity.ITEM_GAME);
                break;
            }

            // With the menu closed on the game page, exit() is asked first. A false result stops
            // here with handled true; otherwise the case falls through into default, as it does
            // when the menu is open.
            if (!isOpenMenu()) {
                if (mPager.getCurrentItem() == ThousandActivity.ITEM_GAME) {
                    if (!exit()) break;
                }
            }

        default:
            handled = super.onKeyUp(keyCode, msg);
        }
        return handled;
    }

    public int getGameId() {
        return AndroidController.GAME_ID_THOUSAND;
    }

    /**
     * The score and chat pages share the main drawable. Their views may not exist yet, so each one
     * is null-checked.
     */
    public void setBackground(Drawable mainViewDrawable, Drawable gameArenaViewDrawable) {
        super.setBackground(mainViewDrawable, gameArenaViewDrawable);
        ViewGroup mainViewScroreFragment = getMainView(ThousandActivity.ITEM_SCORE);
        if (mainViewScroreFragment != null) {
            mainViewScroreFragment.setBackgroundDrawable(mainViewDrawable);
        }
        ViewGroup mainViewChatFragment = getMainView(ThousandActivity.ITEM_CHAT);
        if (mainViewChatFragment != null) {
            mainViewChatFragment.setBackgroundDrawable(mainViewDrawable);
        }
    }

    /**
     * Built on first use with the agreement and this controller as listener, then reused.
     */
    public IMessageFactory getMessageFactory() {
        if (mMessageFactory == null) {
            mMessageFactory = new MessageFactory(getActivity(), mAgreement, this);
        }
        return mMessageFactory;
    }

    public Agreement getAgreement() {
        return mAgreement;
    }

    public ViewPager getPager() {
        return mPager;
    }

    /**
     * Handles the two Thousand action-bar items and passes every other id to the superclass.
     */
    public boolean appMenuSelected(int itemId, View v) {
        boolean handled = true;
        switch (itemId) {
        case MENU_DISTRIBUTION_ID:
            // Runs only when the screen is not locked and setActionBarItem has armed the item. The
            // flag is cleared before dispatch, so a second tap does nothing until the item is
            // armed again.
            if ((!isLockScreen()) && (hasUniversalAction)) {
                if (mGameManager.hasOnUiAction()) {
                    hasUniversalAction = false;
                    // A client drops its local pending action and asks the server to run it
                    // through id 1011. The server, or a local game, runs it directly.
                    if (isMPClient()) {
                        mGameManager.resetOnUiAction();
                        getMultiPlayerManager().rmi(null, 1011);
                    } else {
                        mGameManager.onUiAction();
                    }
                }
            }
            break;
        case MENU_ACTION_LIST_ID:
            PopupMenu popup = new PopupMenu(getActivity(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.thousand_actoin_list, popup.getMenu());

            // Last trick is enabled only when it holds cards. Its title switches to the
            // hidden-card text when smartIdWinTrick is 0, the same test showLastTrick uses for its
            // title.
            LastTrick lastTrick = mGameManager.getLastTrick();
            MenuItem menuItem = popup.getMenu().findItem(R.id.last_trick);
            menuItem.setEnabled((lastTrick != null) && (lastTrick.listCardsId.size() > 0));
            menuItem.setTitle(((lastTrick == null)
                    || (lastTrick.smartIdWinTrick != 0)) ? R.string.menu_last_trick
                    : R.string.menu_hidden_card);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                    case R.id.scoresheet:
                        getPager().setCurrentItem(ThousandActivity.ITEM_SCORE);
                        break;
                    case R.id.chat:
                        getPager().setCurrentItem(ThousandActivity.ITEM_CHAT);
                        break;
                    case R.id.last_trick:
                        showLastTrick();
                    }
                    return true;
                }
            });
            popup.show();
            break;
        default:
            handled = super.appMenuSelected(itemId, v);
        }
        return handled;
    }

    /**
     * Shows or hides the distribution item for a smart. hasUniversalAction is cleared first and
     * set again only on code 1. Example: smartId 2, code 1 gives a visible, enabled, armed item;
     * code 0 or 2, or smartId 0, hides it.
     */
    public void setActionBarItem(int smartId, int code, boolean remote) {
        hasUniversalAction = false;
        ListMenuItem menuItem = getActionBarItem(MENU_DISTRIBUTION_ID);
        if (menuItem != null) {
            // The server first forwards the call to clients through id 1010 and waits. When remote
            // is true the action belongs to a remote player, so the local item is hidden and the
            // method returns.
            if (isMPServer()) {
                getMultiPlayerManager().rmiAndWait(null, 1010, (byte)smartId, code);
                if (remote) {
                    menuItem.setVisible(false);
                    menuItem.setEnable(false);
                    updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
                    return;
                }
            }
            if ((smartId == 0) || (code == 0) || (code == 2)) {
                menuItem.setVisible(false);
                menuItem.setEnable(false);
                updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
                return;
            }
            // Only code 1 arms the item. Any other non-zero code except 2 leaves visibility as it
            // was, but the bar is still refreshed.
            switch (code) {
            case 1:
                menuItem.setVisible(true);
                menuItem.setEnable(true);
                menuItem.isVisible();
                hasUniversalAction = true;
            }
            updateActionBarOnUiThread(MENU_DISTRIBUTION_ID);
        }
    }

    /**
     * Builds a yes/no dialog for the distribution question and titles it with the name of the
     * manually controlled player.
     */
    public void showDialogDistribution() {
        ShowGameDialogUiTask uiTask = new ShowGameDialogUiTask();
        uiTask.bodyText = mRes.getText(R.string.thousand_game_dialog_distribution);
        uiTask.leftButtonTextId = R.string.dialog_yes;
        uiTask.rightButtonTextId = R.string.dialog_no;
        int smartId = mGameManager.getManualControlSmartId();
        uiTask.title = getPlayerNameById(smartId);
        getActivity().runOnUiThread(uiTask);
    }

    /**
     * Switches to the game page before the superclass starts the new game, so the new deal is on
     * screen.
     */
    public void newGameSelected() {
        getPager().setCurrentItem(ThousandActivity.ITEM_GAME);
        super.newGameSelected();
    }

    public void setPagingGameScreen(boolean paging) {
        ((GameViewPager)getPager()).setPaging(paging);
    }

    /**
     * uiTask false runs the view setup inline, which is right only on the UI thread, as when
     * onStartGameManager calls it.
     */
    public void initViews(boolean uiTask) {
        if (uiTask) {
            getActivity().runOnUiThread(mInitViewsUiTask);
        } else {
            mInitViewsUiTask.run();
        }
    }

    /**
     * The general items come first in fixed order. Without ads support, blankMenuItem takes the
     * credits slot, so later items keep their positions. The game-specific items go through
     * setMenuItemsMultipleOfFour before being appended.
     */
    public List<ListMenuItem> getAppMenuItems() {
        ArrayList<ListMenuItem> items = new ArrayList<>(16);
        items.add(new ListMenuItem(MENU_NEW_GAME_ID, mRes.getString(R.string.menu_new_game),
                R.drawable.ic_menu_newgame));
        items.add(new ListMenuItem(MENU_MULTIPLAYER_ID, mRes.getString(R.string.menu_multiplayer),
                R.drawable.ic_menu_multiplayer));
        items.add(new ListMenuItem(MENU_SETTINGS_ID, mRes.getString(R.string.menu_settings),
                R.drawable.ic_menu_settings));
        items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, mRes.getString(R.string.menu_achievements),
                R.drawable.ic_menu_achievements));
        if (mCustomization.isSupportAds()) {
            items.add(new ListMenuItem(MENU_CREDITS_ID, mRes.getString(R.string.menu_credits),
                    R.drawable.ic_menu_credits));
        } else {
            items.add(blankMenuItem);
        }
        items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, mRes.getString(R.string.menu_leaderboard),
                R.drawable.ic_menu_leaderboard));
        items.add(new ListMenuItem(MENU_STATS_ID, mRes.getString(R.string.menu_stats),
                R.drawable.ic_menu_statistics));
        items.add(new ListMenuItem(MENU_HELP_ID, mRes.getString(R.string.menu_help),
                R.drawable.ic_menu_faq_book));

        List<ListMenuItem> gameItems = new ArrayList<>();
        getMenuGameItems(getActivity(), gameItems, null, getGameId());
        setMenuItemsMultipleOfFour(gameItems);
        items.addAll(gameItems);
        return items;
    }

    /**
     * Icons come from theme attributes by index. The distribution item starts hidden and disabled
     * until setActionBarItem shows it. The TypedArray is recycled after the last read.
     */
    public List<ListMenuItem> getActionBarItems() {
        Context context = getActivity();
        TypedArray attrs = context.obtainStyledAttributes(R.styleable.Theme);
        ArrayList<ListMenuItem> items = new ArrayList<>(5);
        items.add(new ListMenuItem(MENU_MENU_ID, null, attrs.getResourceId(2, 0)));
        items.add(new ListMenuItem(MENU_DISTRIBUTION_ID, null, attrs.getResourceId(10, 0))
                .setVisible(false).setEnable(false));
        items.add(new ListMenuItem(MENU_UNDO_ID, null, attrs.getResourceId(3, 0))
                .setClickAnimated(true));
        items.add(new ListMenuItem(MENU_REDO_ID, null, attrs.getResourceId(4, 0))
                .setClickAnimated(true));
        items.add(new ListMenuItem(MENU_ACTION_LIST_ID, null, attrs.getResourceId(9, 0)));
        attrs.recycle();
        return items;
    }

    public void showSettingScreen() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, ThousandPreferenceWithHeaders.class);
        activity.startActivity(intent);
    }

    /**
     * Any statistics dialog already under the same tag is dismissed first, so reopening, as
     * onClick does after a reset, replaces it rather than stacking a second one.
     */
    public void showStatisticScreen(int index) {
        FragmentManager fm = getActivity().getFragmentManager();
        Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
        if ((statisticDialog instanceof DialogFragment)) {
            ((DialogFragment)statisticDialog).dismiss();
        }
        RateManager rm = mGameManager.getRateManager();
        Bundle data = new Bundle();
        data.putSerializable("rateManager", rm);
        data.putInt("index", index);
        AlertDialogFragment dialogFragment = new StatisticDialog.Builder()
                .setTitle(R.string.menu_stats).setIcon(R.drawable.icon_19_piediagram)
                .setData(data).create();
        dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
    }

    public void onShowCommunityRequested() {
        Utilites.loadBrowser(getActivity(),
                "https://community.example/thousand");
    }

    /**
     * The shared task's fields are overwritten before each post, so two quick calls can both draw
     * the later data. The server forwards the sheet through id 1006 without waiting for clients.
     */
    public void fillScoresheet(Collection<Integer> smartsId, Scoresheet scoresheet) {
        mFillScoresheetUiTask.smartsId = smartsId;
        mFillScoresheetUiTask.scoresheet = scoresheet;
        getActivity().runOnUiThread(mFillScoresheetUiTask);
        if (isMPServer()) {
            getMultiPlayerManager().rmi(null, 1006, (Serializable) smartsId, scoresheet);
        }
    }

    /**
     * Only smarts named as players get a prompt. fazeId 1 asks to put cards down, 2 asks for a
     * widow bid and forces the lock, and 3 asks for a move with the card container off centre.
     */
    public void showTypeYourMove(int smartId, int fazeId) {
        Smart smart = mGameManager.getSmartsMap().get(smartId);
        if ((smart == null) || (smart.getName() != Smart.SMART_NAME_PLAYER)) {
            return;
        }

        String text = null;
        boolean lockForce = false;
        boolean modeCardContainerCenter = true;

        switch (fazeId) {
        case 1:
            text = mRes.getString(R.string.thousand_game_down_cards);
            break;
        case 2:
            text = mRes.getString(R.string.thousand_game_tnender_widow);
            lockForce = true;
            break;
        case 3:
            text = mRes.getString(R.string.thousand_game_your_move);
            modeCardContainerCenter = false;
        }

        ThousandGameFragmentController.getInstance(this).setModeCardContainerCenter(
                modeCardContainerCenter);
        // Text is shown only for a manually controlled smart. The arena is locked when there is no
        // text or the phase forces it. Example: faze 2 for the local player shows the prompt and
        // still locks the arena; an unknown faze leaves text null and locks it.
        mShowYoreMoveTextUiTask.text = smart.isManualControl() ? text : null;
        boolean lockMove = (mShowYoreMoveTextUiTask.text == null) || (lockForce);
        onLockGameArena(lockMove);
        mGameManager.setMPClientLockMove(lockMove);
        getActivity().runOnUiThread(mShowYoreMoveTextUiTask);

        Log.d(TAG, "smartId = " + smartId + "lockGameArena = " + lockMove
                + "text = " + text);

        // The server shows a think toast on that player's bar and forwards smart, phase and a copy
        // of the referee status through id 1000, waiting for clients.
        if (isMPServer()) {
            ThousandGameToast.ToastThink toastThink = new ThousandGameToast.ToastThink();
            toastThink.smartId = smartId;
            showGameToast(toastThink);
            MultiPlayerManager multiPlayerScreenController = getMultiPlayerManager();
            multiPlayerScreenController.rmiAndWait(null, 1000, (byte)smartId,
                    (byte)fazeId, new ThousandStatus(mGameManager.getReferee().getStatus()));
        }
    }

    /**
     * Status is copied so the UI thread draws a snapshot while the engine goes on changing its own
     * object. The server forwards copied player data and the status through id 1003.
     */
    public void setPlayerBar(Collection<Integer> smartsId, Status status) {
        SetPlayerBarUiTask barUiTask = new SetPlayerBarUiTask();
        barUiTask.smartsId = smartsId;
        barUiTask.status = new ThousandStatus((ThousandStatus)status);
        getActivity().runOnUiThread(barUiTask);
        if (isMPServer()) {
            HashMap<Integer, PlayerSmart.Data> datas = createPlayersData(smartsId);
            getMultiPlayerManager().rmiAndWait(null, 1003, datas, barUiTask.status);
        }
    }

    /**
     * The same pattern as setPlayerBar for the trump declaration, forwarded through id 1004.
     */
    public void showDeclaringTrump(Collection<Integer> smartsId, ThousandStatus status) {
        ShowDeclaringTrumpUiTask uiTask = new ShowDeclaringTrumpUiTask();
        uiTask.smartsId = smartsId;
        uiTask.status = new ThousandStatus(status);
        getActivity().runOnUiThread(uiTask);
        if (isMPServer()) {
            HashMap<Integer, PlayerSmart.Data> datas = createPlayersData(smartsId);
            getMultiPlayerManager().rmiAndWait(null, 1004, datas, status);
        }
    }

    /**
     * Sends the local rule preferences to clients through id 1012. A client's methodInvocation
     * stores them in its agreement as remote settings.
     */
    public void prepareRemoteAgreement() {
        Log.v(TAG, "prepareRemoteAgreement");
        HashMap<String, Object> mpRemotePreferences = mAgreement.getMpRemotePreferences();
        getMultiPlayerManager().rmiAndWait(null, 1012, mpRemotePreferences);
    }

    /**
     * A null dialog means dismiss. Each dialog id builds its own UI task; id 8 posts a dismissal
     * directly, and unknown ids build nothing but are still forwarded by the server.
     */
    public void showGameDialog(GameDialog dialog) {
        if (dialog == null) {
            dialog = new ThousandGameDialog.DialogDismiss();
        }

        Log.d(TAG, "showGameDialog id " + dialog.getId());

        Runnable runnableUiTask = null;
        switch (dialog.getId()) {
        case 1:
            ThousandGameDialog.DialogTenderWidow tenderWidow = (ThousandGameDialog.DialogTenderWidow)dialog;
            ShowDialogTenderWidowUiTask widowUiTask = new ShowDialogTenderWidowUiTask();
            widowUiTask.smartId = tenderWidow.smartId;
            // The widow dialog opens one step above the current bid. Example: current 100, step 5
            // gives 105, which is also the lowest value readValue will return.
            widowUiTask.currentTenderValue = (tenderWidow.currentTenderValue + tenderWidow.step);
            widowUiTask.maxTenderValue = tenderWidow.maxTenderValue;
            widowUiTask.step = tenderWidow.step;
            runnableUiTask = widowUiTask;
            break;
        case 2:
            ThousandGameDialog.DialogAssign assign = (ThousandGameDialog.DialogAssign)dialog;
            ShowGameDialogUiTask assignUiTask = new ShowGameDialogUiTask();
            int smartIdAssign = assign.smartId;
            assignUiTask.title = getPlayerNameById(smartIdAssign);
            assignUiTask.leftButtonTextId = R.string.dialog_ok;
            assignUiTask.bodyText = mRes.getString(R.string.thousand_game_dialog_assign);
            runnableUiTask = assignUiTask;
            break;
        case 3:
            ThousandGameDialog.DialogAfteDownCards afteDownCards = (ThousandGameDialog.DialogAfteDownCards)dialog;
            ShowDialogAfteDownCardsUiTask afteDownCardsUiTask = new ShowDialogAfteDownCardsUiTask();
            afteDownCardsUiTask.smartId = afteDownCards.smartId;
            afteDownCardsUiTask.currentTenderValue = afteDownCards.currentTenderValue;
            afteDownCardsUiTask.maxTenderValue = afteDownCards.maxTenderValue;
            afteDownCardsUiTask.step = afteDownCards.step;
            afteDownCardsUiTask.isAssign = afteDownCards.isAssign;
            runnableUiTask = afteDownCardsUiTask;
            break;
        case 4:
            ThousandGameDialog.DialogDownCardsFinish dialogDownCardsFinish = (ThousandGameDialog.DialogDownCardsFinish)dialog;
            ShowGameDialogUiTask downCardsFinishUiTask = new ShowGameDialogUiTask();
            String text = mRes.getString(R.string.thousand_game_dialog_play);
            downCardsFinishUiTask.leftButtonTextId = R.string.dialog_ok;
            int smartIdDownCard = dialogDownCardsFinish.smartId;
            downCardsFinishUiTask.title = getPlayerNameById(smartIdDownCard);
            downCardsFinishUiTask.bodyText = (text + " " + dialogDownCardsFinish.newStake);

            // Finishing the card put-down also shows the new stake on the player's bar. On the
            // server that call forwards id 1001 as well.
            showPlayerTenderValue(dialogDownCardsFinish.smartId,
                                  dialogDownCardsFinish.newStake,
                                  dialogDownCardsFinish.isGoldRound);
            runnableUiTask = downCardsFinishUiTask;
            break;
        case 5:
            ThousandGameDialog.DialogTenderFinish dialogTenderFinish = (ThousandGameDialog.DialogTenderFinish)dialog;
            ShowGameDialogUiTask tenderFinishUiTask = new ShowGameDialogUiTask();
            String textTenderFinishUi;
            // For a manual decision, only the smart that decides gets the "your" text and an OK
            // button; the others see the other text with no button. A non-manual decision gets the
            // other text with OK.
            if (dialogTenderFinish.manual) {
                if (mGameManager.getSmartsMap().get(dialogTenderFinish.smartId)
                        .isManualControl()) {
                    textTenderFinishUi = mRes
                            .getString(R.string.thousand_game_dialog_your_community);
                    tenderFinishUiTask.leftButtonTextId = R.string.dialog_ok;
                } else {
                    textTenderFinishUi = mRes
                            .getString(R.string.thousand_game_dialog_my_community);
                }
            } else {
                textTenderFinishUi = mRes
                        .getString(R.string.thousand_game_dialog_my_community);
                tenderFinishUiTask.leftButtonTextId = R.string.dialog_ok;
            }
            int smartIdTenderFinish = dialogTenderFinish.smartId;
            tenderFinishUiTask.title = getPlayerNameById(smartIdTenderFinish);
            tenderFinishUiTask.bodyText = textTenderFinishUi;
            runnableUiTask = tenderFinishUiTask;
            break;
        case 6:

            ThousandGameDialog.DialogRedealing dialogRedealing = (ThousandGameDialog.DialogRedealing)dialog;
            String part1BodyText;
            // The retake key picks the first line. Keys retake6 and retake4 share one text, and an
            // unknown key leaves the first line empty.
            switch (dialogRedealing.redealingId) {
            case R.string.config_key_thousand_retake1:
                part1BodyText = mRes.getString(
                        R.string.thousand_game_retake1,
                        String.valueOf(dialogRedealing.value));
                break;
            case R.string.config_key_thousand_retake2:
                part1BodyText = mRes.getString(
                        R.string.thousand_game_retake2,
                        String.valueOf(dialogRedealing.value));
                break;
            case R.string.config_key_thousand_retake3:
                part1BodyText = mRes.getString(
                        R.string.thousand_game_retake3);
                break;
            case R.string.config_key_thousand_retake6:
            case R.string.config_key_thousand_retake4:
                part1BodyText = mRes.getString(
                        R.string.thousand_game_retake4);
                break;
            default:
                part1BodyText = "";
            }
            ShowGameDialogUiTask redealingUiTask = new ShowGameDialogUiTask();
            StringBuffer redealingText = new StringBuffer(part1BodyText);
            redealingText.append("\n");

            // A manual redeal offers yes/no only to the smart that decides, and others see no
            // buttons. An automatic redeal adds the second text with an OK button.
            if (dialogRedealing.manual) {
                if (mGameManager.getSmartsMap().get(dialogRedealing.smartId)
                        .isManualControl()) {
                    redealingText.append(mRes.getString(R.string.thousand_game_retake_part3));
                    redealingUiTask.leftButtonTextId = R.string.dialog_yes;
                    redealingUiTask.rightButtonTextId = R.string.dialog_no;
                }
            } else {
                redealingText.append(mRes.getString(R.string.thousand_game_retake_part2));
                redealingUiTask.leftButtonTextId = R.string.dialog_ok;
            }

            int smartIdRedealing = dialogRedealing.smartId;
            redealingUiTask.title = getPlayerNameById(smartIdRedealing);
            redealingUiTask.bodyText = redealingText.toString();
            runnableUiTask = redealingUiTask;

            Log.d(TAG, "end create game dialog");
            break;
        case 7:
            ThousandGameDialog.DialogRoundFinish dialogRoundFinish = (ThousandGameDialog.DialogRoundFinish)dialog;
            ShowGameDialogUiTask roundFinishUiTask = new ShowGameDialogUiTask();
            roundFinishUiTask.leftButtonTextId = R.string.dialog_ok;
            int smartIdRoundFinish = dialogRoundFinish.smartId;
            String strName = getPlayerNameById(smartIdRoundFinish);
            String strValue;
            if (dialogRoundFinish.scored) {
                strValue = mRes.getString(R.string.thousand_game_dialog_round_finish_scored);
            } else {
                strValue = mRes.getString(R.string.thousand_game_dialog_round_finish_receives);
            }
            String str = mRes.getString(R.string.thousand_game_dialog_round_finish, strName,
                    strValue);
            // From the name to the end of the result text is bold and 1.3 times larger, and only
            // the result text is coloured. Both indexOf calls expect the formatted string to
            // contain the name and the value.
            SpannableString statusSpan = new SpannableString(str);
            int start = str.indexOf(strName);
            int end = str.indexOf(strValue) + strValue.length();
            statusSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_MARK_MARK);
            statusSpan.setSpan(new RelativeSizeSpan(1.3F), start, end, Spanned.SPAN_MARK_MARK);
            int color;
            if (dialogRoundFinish.scored) {
                color = mRes.getColor(R.color.game_dialog_scored);
            } else {
                color = mRes.getColor(R.color.game_dialog_receives);
            }
            statusSpan.setSpan(new ForegroundColorSpan(color), str.indexOf(strValue), end,
                    Spanned.SPAN_MARK_MARK);
            roundFinishUiTask.bodyText = statusSpan;
            runnableUiTask = roundFinishUiTask;
            break;
        case 8:
            getActivity().runOnUiThread(new DismissGameDialog());
            Log.d(TAG, "runnableUiTask DismissGameDialog");
            break;
        case 9:
            ThousandGameDialog.DialogAllMy dialogAllMy = (ThousandGameDialog.DialogAllMy)dialog;
            ShowGameDialogUiTask allMyUiTask = new ShowGameDialogUiTask();
            int smartIdAllMy = dialogAllMy.smartId;
            allMyUiTask.title = getPlayerNameById(smartIdAllMy);
            allMyUiTask.bodyText = mRes.getString(R.string.thousand_game_dialog_allmy);
            if ((mGameManager.getSmartsMap().get(dialogAllMy.smartId).isManualControl())
                    || (dialogAllMy.smartControl)) {
                allMyUiTask.leftButtonTextId = R.string.dialog_ok;
                allMyUiTask.rightButtonTextId = R.string.dialog_cancel;
            }
            runnableUiTask = allMyUiTask;
            break;
        case 10:
            ThousandGameDialog.DialogDistributionConfirm dialogDistributionConfirm = (ThousandGameDialog.DialogDistributionConfirm)dialog;
            ShowGameDialogUiTask distributionConfirmUiTask = new ShowGameDialogUiTask();
            Smart smart = mGameManager.getSmartsMap().get(dialogDistributionConfirm.smartId);
            int smartIdDistributionConfirm = dialogDistributionConfirm.smartId;
            distributionConfirmUiTask.title = getPlayerNameById(smartIdDistributionConfirm);
            distributionConfirmUiTask.bodyText = mRes
                    .getString(R.string.thousand_game_dialog_distribution);
            if (smart.isManualControl()) {
                distributionConfirmUiTask.leftButtonTextId = R.string.dialog_yes;
                distributionConfirmUiTask.rightButtonTextId = R.string.dialog_no;
            }
            runnableUiTask = distributionConfirmUiTask;
        }

        if (runnableUiTask != null) {
            getActivity().runOnUiThread(runnableUiTask);
            Log.d(TAG, "runnableUiTask GameDialog");
        }
        // The server stamps each dialog with the current time. A client's button answer (id 1009)
        // whose stamp differs is ignored, so an answer to a replaced dialog has no effect.
        if (isMPServer()) {
            sessionGameDialog = System.currentTimeMillis();
            getMultiPlayerManager().rmiAndWait(null, 1002, dialog, sessionGameDialog);
        }
    }

    /**
     * Any earlier blink timer is cancelled before a new one starts. The new timer is stored in the
     * container tag, where the touch listener finds it to stop the blink and acknowledge with
     * onDialogAction(-1).
     */
    public void showTapDialog() {
        Runnable uiTask = new Runnable() {
            public void run() {
                CountDownTimer t = (CountDownTimer)mTapDialogCont.getTag();
                if (t != null) {
                    t.cancel();
                }
                // Blinks the tap hint until the user touches the game view
                t = new CountDownTimer(Long.MAX_VALUE, 500)
                {
                    public void onTick(long millisUntilFinished) {
                        int vis = mTapDialogCont.getVisibility();
                        if (vis == View.VISIBLE) {
                            mTapDialogCont.setVisibility(View.GONE);
                        } else {
                            mTapDialogCont.setVisibility(View.VISIBLE);
                        }
                    }

                    public void onFinish() {
                    }
                };
                t.start();
                mTapDialogCont.setTag(t);
            }
        };
        getActivity().runOnUiThread(uiTask);
    }

    /**
     * Posts the bid display and, on the server, forwards smart, value and gold flag through id
     * 1001, waiting for clients.
     */
    public void showPlayerTenderValue(int smartId, int value, boolean goldRound) {
        ShowPlayerTenderValueUiTask uiTask = new ShowPlayerTenderValueUiTask();
        uiTask.smartId = smartId;
        uiTask.value = value;
        uiTask.goldRound = goldRound;
        getActivity().runOnUiThread(uiTask);
        if (isMPServer()) {
            getMultiPlayerManager().rmiAndWait(null, 1001, (byte)smartId, value, goldRound);
        }
    }

    /**
     * A null toast means dismiss. Id 2 builds a task with smartId 0, which hides every bar's
     * toast; id 3 shows the think text on one bar with no timeout.
     */
    public void showGameToast(GameDialog toast) {
        if (toast == null) {
            toast = new ThousandGameToast.ToastDismiss();
        }
        ThousandActivityController.ShowGameTostUiTask uiTask = null;
        switch (toast.getId()) {
        case 2:
            uiTask = new ThousandActivityController.ShowGameTostUiTask();
            break;
        case 3:
            ThousandGameToast.ToastThink gameToast = (ThousandGameToast.ToastThink)toast;
            uiTask = new ThousandActivityController.ShowGameTostUiTask();
            uiTask.smartId = gameToast.smartId;
            uiTask.text = mRes.getString(R.string.durak_game_think);
            uiTask.period = 0;
            // The first think toast only records its smart. Later ones pass the previous smart so
            // its toast is hidden. Example: think for 2 then 3 gives the second task lastSmartId
            // 2.
            if (mThinkToastLastSmartId == 0) {
                mThinkToastLastSmartId = uiTask.smartId;
                break;
            }
            uiTask.lastSmartId = mThinkToastLastSmartId;
            mThinkToastLastSmartId = uiTask.smartId;
        }

        if (uiTask != null) {
            getActivity().runOnUiThread(uiTask);
        }
        // The server forwards every toast, including ones that built no task, through id 8 without
        // waiting.
        if (isMPServer()) {
            getMultiPlayerManager().rmi(null, 8, toast);
        }
    }

    /**
     * The leaderboard is chosen by the current difficulty level.
     */
    public String getLeaderboardId() {
        return mGameCustom.getLeaderboardId(mGameConfig.getDifficultyLevel());
    }

    /**
     * Accomplishments are checked only when the winner is the manual player with a positive
     * rating. Errors there are logged and swallowed, so the game-over dialog still shows.
     */
    public void gameOver(int roundWonSmart, Collection<Integer> smartsId) {
        RateManager rm = mGameManager.getRateManager();
        try {
            if (roundWonSmart == mGameManager.getManualControlSmartId()) {
                RateManager.Rate rate = rm.getRate(roundWonSmart, null);
                if ((rate != null) && (rate.rating > 0)) {
                    mGameManager.checkForAccomplishments(
                            mGameConfig.getDifficultyLevel(), rate.rating);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "gameOver checkForAccomplishments error ", e);
        }
        pushAccomplishments();
        Bundle data = new Bundle();
        data.putInt("smartId", roundWonSmart);
        GameOverDialog.Builder builder = new GameOverDialog.Builder();
        builder.setNegativeButton(R.string.dialog_exit).setData(data);
        // A client gets a cancelable dialog with OK. A local or server game gets a non-cancelable
        // one with Continue, under a different dialog id.
        if (isMPClient()) {
            builder.setCancelable(true).setPositiveButton(R.string.dialog_ok)
                    .setId(DIALOG_GAME_OVER_MPCLIENT);
        } else {
            builder.setCancelable(false).setPositiveButton(R.string.dialog_continue)
                    .setId(DIALOG_GAME_OVER);
        }
        AlertDialogFragment dialogFragment = builder.create();
        FragmentManager fm = getActivity().getFragmentManager();
        dialogFragment.show(fm, "dialogExit");
        // The server sends the winner, copied player data and the rate manager through id 1005.
        // The client handler installs that rate manager before it calls gameOver.
        if (isMPServer()) {
            HashMap<Integer, PlayerSmart.Data> datas = createPlayersData(smartsId);
            getMultiPlayerManager().rmi(null, 1005, roundWonSmart, datas, rm);
        }
    }

    /**
     * Red toast for a move the engine rejected.
     */
    public void showWrongMove() {
        showToast(R.string.thousand_game_tost_wrong_move, R.color.holo_red_light);
    }

    /**
     * The server forwards the change through id 1008 before posting the local task.
     */
    public void setVisibleBlankView(int moveSmartId, int homeSmartId, boolean visible) {
        final ThousandActivityController.SetVisibleBlankViewUiTask uiTask = new ThousandActivityController.SetVisibleBlankViewUiTask();
        uiTask.moveSmartId = moveSmartId;
        uiTask.homeSmartId = homeSmartId;
        uiTask.visible = visible;
        if (isMPServer()) {
            getMultiPlayerManager().rmi(null, 1008, (byte)moveSmartId, (byte)homeSmartId,
                    visible);
        }
        getActivity().runOnUiThread(uiTask);
    }

    /**
     * Clears the multiplayer manager's data cache.
     */
    public void clearSendDataCash() {
        getMultiPlayerManager().clearDataCash();
    }

    /**
     * The superclass decodes its own ids first. Each case here reads one Object[] whose order
     * matches the sender's rmi arguments. Any error is logged and rethrown as a bare IOException,
     * and ids not listed keep the superclass result.
     */
    public Object methodInvocation(String participantId, int mId, ObjectInputStream stream)
            throws IOException
    {
        Object result = super.methodInvocation(participantId, mId, stream);

        switch (mId) {
        case 1012:
            try {
                Object[] object = (Object[])stream.readObject();
                HashMap<String, Object> mpRemotePreferences = (HashMap)object[0];
                mAgreement.setMpRemote(true, mpRemotePreferences);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1001:
            try {
                Object[] object = (Object[])stream.readObject();
                byte smartId = ((Byte)object[0]).byteValue();
                int value = ((Integer)object[1]).intValue();
                boolean goldRound = ((Boolean)object[2]).booleanValue();
                showPlayerTenderValue(smartId, value, goldRound);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1000:
            try {
                Object[] object = (Object[])stream.readObject();
                byte smartId = ((Byte)object[0]).byteValue();
                byte fazeId = ((Byte)object[1]).byteValue();
                Status status = (Status)object[2];
                // Phase and remote status are set before showTypeYourMove, so the replayed prompt
                // sees the server's state.
                mGameManager.setMpFaze(fazeId);
                mGameManager.setRemoteStatus(status);
                showTypeYourMove(smartId, fazeId);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1002:
            try {
                Object[] object = (Object[])stream.readObject();
                GameDialog gameDialog = (GameDialog)object[0];
                // The server's session stamp is stored so that this client's later button answer
                // carries it back.
                sessionGameDialog = ((Long)object[1]).longValue();
                showGameDialog(gameDialog);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1003:
            try {
                Object[] object = (Object[])stream.readObject();
                HashMap<Integer, PlayerSmart.Data> datas = (HashMap)object[0];
                ThousandStatus status = (ThousandStatus)object[1];
                mGameManager.setRemoteStatus(status);
                // The server's player data is copied into the local smarts. The returned ids come
                // in map order, not the server's order.
                Collection<Integer> smartsId = setPalayersData(datas);
                setPlayerBar(smartsId, status);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1004:
            try {
                Object[] object = (Object[])stream.readObject();
                HashMap<Integer, PlayerSmart.Data> datas = (HashMap)object[0];
                ThousandStatus status = (ThousandStatus)object[1];
                mGameManager.setRemoteStatus(status);
                Collection<Integer> smartsId = setPalayersData(datas);
                showDeclaringTrump(smartsId, status);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1005:
            try {
                Object[] object = (Object[])stream.readObject();
                int roundWonSmart = ((Integer)object[0]).intValue();
                HashMap<Integer, PlayerSmart.Data> datas = (HashMap)object[1];
                RateManager rm = (RateManager)object[2];
                mGameManager.setMpRemoteRM(rm);
                Collection<Integer> smartsId = setPalayersData(datas);
                gameOver(roundWonSmart, smartsId);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1006:
            try {
                Object[] object = (Object[])stream.readObject();
                Collection<Integer> smartsId = (Collection)object[0];
                Scoresheet scoresheet = (Scoresheet)object[1];
                fillScoresheet(smartsId, scoresheet);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1008:
            try {
                Object[] object = (Object[])stream.readObject();
                byte moveSmartId = ((Byte)object[0]).byteValue();
                byte homeSmartId = ((Byte)object[1]).byteValue();
                boolean visible = ((Boolean)object[2]).booleanValue();
                setVisibleBlankView(moveSmartId, homeSmartId, visible);
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1009:
            try {
                Object[] object = (Object[])stream.readObject();
                int buttonKey = ((Integer)object[0]).intValue();
                long sessionGameDialogRemout = ((Long)object[1]).longValue();
                // A stale session still returns true, so the sender is not told about an error. An
                // array of four or more entries carries a smart id and value from the tender
                // dialog, stored as that player's response before the button action.
                if (sessionGameDialogRemout != sessionGameDialog) {
                    result = true;
                } else {
                    if (object.length >= 4) {
                        int smartId = ((Integer)object[2]).intValue();
                        int value = ((Integer)object[3]).intValue();
                        ((PlayerSmart)mGameManager.getSmartsMap().get(smartId))
                                .setHumanResponse(value);
                    }
                    // The server closes its own copy of the dialog before handing the button to
                    // the engine.
                    getActivity().runOnUiThread(new DismissGameDialog());
                    mGameManager.onDialogAction(buttonKey);
                    result = true;
                }
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1010:
            try {
                Object[] object = (Object[])stream.readObject();
                byte smartId = ((Byte)object[0]).byteValue();
                int intValue = ((Integer)object[1]).intValue();
                // An unknown smart, or one not under manual control on this device, gets code 2,
                // which hides the item. Otherwise the server's code is applied.
                PlayerSmart playerSmart = (PlayerSmart)mGameManager.getSmartsMap().get(
                        Integer.valueOf(smartId));
                if (playerSmart == null) {
                    setActionBarItem(smartId, 2, false);
                } else {
                    setActionBarItem(smartId, !playerSmart.isManualControl() ? 2
                            : intValue, false);
                }
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
            break;
        case 1011:
            try {
                // Runs on the server when a client taps the distribution item.
                mGameManager.onUiAction();
                result = true;
            } catch (Throwable error) {
                Log.e(TAG, "MethodInvocation error", error);
                throw new IOException();
            }
        }

        return result;
    }

    /**
     * Does the same as DismissGameDialog, but inline, so the caller must already be on the UI
     * thread.
     */
    public void removeGameDialog() {
        mGameDialogCont.setVisibility(View.GONE);
        mGameDialogCont.removeAllViews();
    }

    /**
     * The manual player's bar is never hidden. For any other smart, the bar must be in
     * mPlayersBars.
     */
    public void setVisibilityPlayerBar(int smartId, boolean visible) {
        if (smartId != getGameManager().getManualControlSmartId()) {
            ThousandPlayerBar bar = mPlayersBars.get(smartId);
            bar.barContView.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * which == -1 is the positive button of the reset dialog. It wipes and saves the statistics
     * and reopens the statistics dialog with index -1.
     */
    public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
        switch (id) {
        case DIALOG_STATSTIC_RESET:
            if (which == -1) {
                RateManager rm = getGameManager().getRateManager();
                rm.reset();
                rm.save();
                showStatisticScreen(-1);
            }
            break;
        default:
            super.onClick(dialog, which, id, data);
        }
    }

    /**
     * The menu and the views are set up inline before the superclass starts the engine, so the
     * first engine callbacks find their views.
     */
    public void onStartGameManager() {
        menuManager.onCreate();
        initViews(false);
        super.onStartGameManager();
    }

    /**
     * Snapshots each smart's data into a new PlayerSmart.Data for sending. Each id must map to a
     * PlayerSmart, or the cast fails.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, PlayerSmart.Data> createPlayersData(
            Collection<Integer> smartsId)
    {
        HashMap<Integer, PlayerSmart.Data> playersData = new HashMap<>(smartsId.size());
        for (Integer smartId : smartsId) {
            PlayerSmart playerSmart = (PlayerSmart)mGameManager.getSmartsMap().get(
                    smartId.intValue());
            playersData.put(smartId, new PlayerSmart.Data(playerSmart.getData()));
        }
        return playersData;
    }

    /**
     * Writes received data into the local smart with the same id and collects the ids. Each id
     * must exist locally as a PlayerSmart.
     */
    private Collection<Integer> setPalayersData(
            HashMap<Integer, PlayerSmart.Data> playersData)
    {
        ArrayList<Integer> smartsId = new ArrayList<>(playersData.size());
        for (Iterator<Integer> iterator = playersData.keySet().iterator(); iterator
                .hasNext();)
        {
            int smartId = ((Integer)iterator.next()).intValue();
            PlayerSmart.Data data = (PlayerSmart.Data)playersData.get(Integer
                    .valueOf(smartId));
            PlayerSmart playerSmart = (PlayerSmart)mGameManager.getSmartsMap().get(
                    Integer.valueOf(smartId));
            playerSmart.setData(data);
            smartsId.add(Integer.valueOf(smartId));
        }
        return smartsId;
    }

    /**
     * A winner id of 0 titles the dialog as hidden cards. Otherwise the title is the winner's name
     * followed by " <".
     */
    private void showLastTrick() {
        LastTrick lastTrick = mGameManager.getLastTrick();
        if (lastTrick != null) {
            FragmentManager fm = getActivity().getFragmentManager();
            Bundle data = new Bundle();
            data.putSerializable("lastTrick", lastTrick);
            String title;
            if (lastTrick.smartIdWinTrick == 0) {
                title = mRes.getString(R.string.menu_hidden_card);
            } else {
                title = getPlayerNameById(lastTrick.smartIdWinTrick) + " <";
            }
            AlertDialogFragment dialogFragment = new LastTrickDialog.Builder()
                    .setTitle(title).setData(data).create();
            dialogFragment.show(fm, "LastTrickDialog");
        }
    }

    /**
     * Sends a dialog button's key to the engine. Clicks are ignored while isLockGameDialog is
     * true. The dialog is removed before the answer goes out, so a second tap cannot send it
     * twice.
     */
    private class GameDialogButtonClickListener implements View.OnClickListener {
        int buttonKey;

        public GameDialogButtonClickListener(int positive) {
            buttonKey = positive;
        }

        public void onClick(View v) {
            if (App.i().DEBUG) {
                Log.d(TAG, "GameDialogButtonClickListener onClick");
            }
            if (isLockGameDialog()) {
                if (App.i().DEBUG) {
                    Log.d(TAG, "GameDialogButtonClickListener lock");
                }
            } else {
                removeGameDialog();
                // A client sends the key and session stamp to the server through id 1009. The
                // server first tells clients to dismiss through id 1002 with session 0, then
                // handles the key itself.
                if (isMPClient()) {
                    getMultiPlayerManager().rmi(null, 1009, buttonKey, sessionGameDialog);
                } else {
                    if (isMPServer()) {
                        rmiOnGameThread(null, 1002, new ThousandGameDialog.DialogDismiss(), 0L);
                    }
                    mGameManager.onDialogAction(buttonKey);
                }
            }
        }
    }

    /**
     * Tender dialog with minus and plus buttons over an editable number. Its fields are filled by
     * showGameDialog before posting, and the subclass reuses them and the listeners.
     */
    private class ShowDialogTenderWidowUiTask implements Runnable {
        ImageButton minus;

        ImageButton plus;

        int smartId;

        int currentTenderValue;

        int maxTenderValue;

        int step;

        EditText editText;

        /**
         * Text that is not a number falls back to the lower bound, and the result is clamped to
         * the range. Example: bounds 105 and 300, typed 500 gives 300, typed "abc" gives 105.
         */
        private int readValue() {
            int value;
            try {
                value = Integer.parseInt(editText.getText().toString().trim());
            } catch (NumberFormatException e) {
                value = currentTenderValue;
            }
            return Math.max(currentTenderValue, Math.min(maxTenderValue, value));
        }

        public void run() {
            // Only the player who must bid sees the dialog. For anyone else, any dialog on screen
            // is removed.
            if (smartId != mGameManager.getManualControlSmartId()) {
                removeGameDialog();
            } else {
                if (App.i().DEBUG) {
                    Log.d(TAG, "maxTenderValue=" + maxTenderValue);
                }
                mGameDialogCont.setVisibility(View.VISIBLE);
                Context context = getActivity();
                View view = LayoutInflater.from(context).inflate(
                        R.layout.game_dialog_tender_select, null);
                mGameDialogCont.removeAllViews();
                mGameDialogCont.addView(view);
                minus = ((ImageButton)view.findViewById(R.id.minusButton));
                plus = ((ImageButton)view.findViewById(R.id.plusButton));
                editText = ((EditText)view.findViewById(R.id.tenderText));
                TextView bodyText = (TextView)view.findViewById(R.id.bodyText);
                Button leftButton = (Button)view.findViewById(R.id.leftButton);
                Button rightButton = (Button)view.findViewById(R.id.rightButton);
                view.findViewById(R.id.midlButton).setVisibility(View.GONE);
                rightButton.setText(R.string.dialog_pass);
                editText.setText(String.valueOf(currentTenderValue));
                bodyText.setText(R.string.thousand_game_dialog_thender_text);
                // The field starts at the lower bound, so minus begins disabled and plus is
                // enabled only if there is room above.
                minus.setEnabled(false);
                plus.setEnabled(currentTenderValue < maxTenderValue);
                minus.setOnClickListener(new MinusClickListener());
                plus.setOnClickListener(new PlusClickListener());
                minus.setOnLongClickListener(new MinusLongClickListener());
                plus.setOnLongClickListener(new PlusLongClickListener());
                leftButton.setOnClickListener(new ButtonClickListener(-1));
                rightButton.setOnClickListener(new ButtonClickListener(-2));
            }
        }

        /**
         * A long press on plus jumps to the maximum and flips the buttons' enabled states.
         */
        class PlusLongClickListener implements View.OnLongClickListener {
            public boolean onLongClick(View v) {
                editText.setText(String.valueOf(maxTenderValue));
                plus.setEnabled(false);
                minus.setEnabled(true);
                return true;
            }
        }

        /**
         * A long press on minus jumps back to the minimum.
         */
        class MinusLongClickListener implements View.OnLongClickListener {
            public boolean onLongClick(View v) {
                editText.setText(String.valueOf(currentTenderValue));
                minus.setEnabled(false);
                plus.setEnabled(true);
                return true;
            }
        }

        /**
         * Steps down from the clamped current value and disables minus once it reaches the lower
         * bound. Example: 110, step 5 gives 105 and disables minus.
         */
        class MinusClickListener implements View.OnClickListener {
            public void onClick(View v) {
                int value = readValue();
                int nextValue = value - step;
                plus.setEnabled(true);
                if (nextValue <= currentTenderValue) {
                    v.setEnabled(false);
                }
                editText.setText(String.valueOf(nextValue));
            }
        }

        /**
         * Steps up and disables plus once it reaches the maximum. The shown value is clamped again
         * by readValue when the bid is confirmed.
         */
        class PlusClickListener implements View.OnClickListener {
            public void onClick(View v) {
                int value = readValue();
                int nextValue = value + step;
                minus.setEnabled(true);
                if (nextValue >= maxTenderValue) {
                    v.setEnabled(false);
                }
                editText.setText(String.valueOf(nextValue));
            }
        }

        /**
         * The left button (-1) sends the clamped bid, and any other button sends 0. The value
         * reaches the smart as setHumanResponse before onDialogAction, either directly or through
         * the four-argument id 1009 call.
         */
        class ButtonClickListener extends GameDialogButtonClickListener {
            public ButtonClickListener(int positive) {
                super(positive);
            }

            public void onClick(View v) {
                if (isLockGameDialog()) {
                    if (App.i().DEBUG) {
                        Log.d(TAG, "GameDialogButtonClickListener lock");
                    }
                } else {
                    removeGameDialog();
                    int value;
                    if (buttonKey == -1) {
                        value = readValue();
                    } else {
                        value = 0;
                    }
                    if (isMPClient()) {
                        getMultiPlayerManager().rmi(null, 1009, buttonKey,
                                sessionGameDialog, smartId, value);
                    } else {
                        ((PlayerSmart)mGameManager.getSmartsMap().get(smartId))
                                .setHumanResponse(value);
                        if (isMPServer()) {
                            rmiOnGameThread(null, 1002, new ThousandGameDialog.DialogDismiss(), 0L);
                        }
                        mGameManager.onDialogAction(buttonKey);
                    }
                }
            }
        }
    }

    /**
     * Same layout as the widow dialog with a middle "assign" button (key -3), shown when isAssign
     * is set. Here the field starts at the given value without adding a step.
     */
    private final class ShowDialogAfteDownCardsUiTask extends ShowDialogTenderWidowUiTask
            implements Runnable
    {
        boolean isAssign;

        public void run() {
            if (smartId != mGameManager.getManualControlSmartId()) {
                removeGameDialog();
            } else {
                mGameDialogCont.setVisibility(View.VISIBLE);
                Context context = getActivity();
                View view = LayoutInflater.from(context).inflate(
                        R.layout.game_dialog_tender_select, null);
                mGameDialogCont.removeAllViews();
                mGameDialogCont.addView(view);
                minus = ((ImageButton)view.findViewById(R.id.minusButton));
                plus = ((ImageButton)view.findViewById(R.id.plusButton));
                editText = ((EditText)view.findViewById(R.id.tenderText));
                TextView bodyText = (TextView)view.findViewById(R.id.bodyText);
                Button leftButton = (Button)view.findViewById(R.id.leftButton);
                Button rightButton = (Button)view.findViewById(R.id.rightButton);
                Button neutralButton = (Button)view.findViewById(R.id.midlButton);
                rightButton.setText(R.string.dialog_cancel);
                neutralButton.setText(R.string.dialog_assign);
                neutralButton.setVisibility(isAssign ? View.VISIBLE : View.GONE);
                editText.setText(String.valueOf(currentTenderValue));
                // A step of 0 means the stake cannot change: the field and plus are disabled and
                // the gold-round text is shown.
                bodyText.setText(step > 0 ? R.string.thousand_game_dialog_afte_thender_text
                        : R.string.thousand_game_dialog_afte_gold_thender_text);
                editText.setEnabled(step > 0);
                minus.setEnabled(false);
                plus.setEnabled((currentTenderValue < maxTenderValue) && (step > 0));
                minus.setOnClickListener(new ShowDialogTenderWidowUiTask.MinusClickListener());
                plus.setOnClickListener(new ShowDialogTenderWidowUiTask.PlusClickListener());
                minus.setOnLongClickListener(new ShowDialogTenderWidowUiTask.MinusLongClickListener());
                plus.setOnLongClickListener(new ShowDialogTenderWidowUiTask.PlusLongClickListener());
                leftButton.setOnClickListener(new ShowDialogTenderWidowUiTask.ButtonClickListener(
                        -1));
                rightButton.setOnClickListener(new ShowDialogTenderWidowUiTask.ButtonClickListener(
                        -2));
                neutralButton.setOnClickListener(new ShowDialogTenderWidowUiTask.ButtonClickListener(
                        -3));
            }
        }

        private ShowDialogAfteDownCardsUiTask() {
            super();
        }
    }

    /**
     * Looks up each player's views once and fills the image tables. The other UI tasks read these
     * fields later, so this must run first.
     */
    private final class InitViewsUiTask implements Runnable {
        public void run() {
            if (App.i().DEBUG) {
                Log.d(TAG, "initViews");
            }
            View mainView = getGameMainView();
            Context context = getActivity();
            Resources res = context.getResources();

            String packageName = context.getPackageName();
            // Bars are found by the smart's column: the tag "tablePlayer_<column>" and the
            // resource id "tostPlayerCont_<column>" resolved by name. Example: column 1 gives
            // "tablePlayer_1".
            for (Smart smart : mGameManager.getSmartsMap().values()) {
                if (smart.getName() != Smart.SMART_NAME_PLAYER) {
                    continue;
                }
                ThousandPlayerBar bar = new ThousandPlayerBar();
                int playerColumn = smart.getColumn();
                final ViewGroup tablePlayer = (ViewGroup)mainView
                        .findViewWithTag("tablePlayer_" + playerColumn);
                bar.barContView = tablePlayer;
                String tostPlayerContId = "tostPlayerCont_" + playerColumn;
                int tostPlayerContResId = res.getIdentifier(tostPlayerContId, "id",
                        packageName);
                bar.tostContView = ((ViewGroup)mainView.findViewById(tostPlayerContResId));
                bar.tostTextView = ((TextView)bar.tostContView
                        .findViewById(R.id.tostTextPlayer));
                bar.tostImageView = ((ImageView)bar.tostContView
                        .findViewById(R.id.tostImagePlayer));
                bar.nameView = ((TextView)tablePlayer.findViewById(R.id.namePlayer));
                bar.scoreView = ((TextView)tablePlayer.findViewById(R.id.scorePlayer));
                bar.wordView = ((TextView)tablePlayer.findViewById(R.id.wordPlayer));
                bar.trumpView = ((ImageView)tablePlayer.findViewById(R.id.trumpPlayer));
                bar.avatarView = ((ImageView)tablePlayer.findViewById(R.id.photoPlayer));
                final int smartId = smart.getId();
                mPlayersBars.put(smartId, bar);
                // Tapping the bar or the avatar opens that player's profile settings. The smart id
                // is captured per loop pass.
                OnAgainClickListener againClickListener = new OnAgainClickListener()
                {
                    @Override
                    public void onAgainClick(View v) {
                        showSettingProfile(smartId);
                    }
                };
                if (bar.avatarView != null) {
                    bar.avatarView.setOnClickListener(againClickListener);
                }
                tablePlayer.setOnClickListener(againClickListener);
            }
            mTapDialogCont = ((ViewGroup)mainView.findViewById(R.id.tapDialogCont));
            mGameDialogCont = ((ViewGroup)mainView.findViewById(R.id.gameDialogCont));
            mainView.setClickable(false);
            mainView.setFocusable(true);
            mainView.setFocusableInTouchMode(true);
            // Down and move close the menu, stop the tap hint and acknowledge it, and hide a
            // visible dialog. Any other action shows a dialog that the touch had hidden.
            mainView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = true;
                    // The mask keeps the action code and drops the pointer index of multi-touch
                    // events.
                    int action = event.getAction() & 0xFF;
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if (isOpenMenu()) {
                            openMenu(false);
                        }
                        CountDownTimer t = (CountDownTimer)mTapDialogCont.getTag();
                        if (t != null) {
                            t.cancel();
                            mTapDialogCont.setTag(null);
                            mTapDialogCont.setVisibility(View.GONE);
                            mGameManager.onDialogAction(-1);
                        }
                        // The game dialog is hidden while the finger is down
                        int vis = mGameDialogCont.getVisibility();
                        if (vis == View.VISIBLE) {
                            mHiddenGameDialog = true;
                            mGameDialogCont.setVisibility(View.INVISIBLE);
                        } else {
                            // With no dialog showing, the event is not consumed, so the view below
                            // still gets the touch.
                            consumed = false;
                        }
                        break;
                    default:
                        if (mHiddenGameDialog) {
                            mGameDialogCont.setVisibility(View.VISIBLE);
                            mHiddenGameDialog = false;
                        }
                        consumed = false;
                    }
                    return consumed;
                }
            });
            TextSwitcher yourMoveView = (TextSwitcher)mainView.findViewById(R.id.text_your_move);
            mShowYoreMoveTextUiTask.setYourMoveView(yourMoveView);
            yourMoveView.removeAllViews();
            yourMoveView.setFactory(new AndroidActivityController.YoreMoveUiTask.TextViewFactory(context));
            Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_down);
            yourMoveView.setInAnimation(in);
            yourMoveView.setOutAnimation(out);

            // After each layout of the game view, the scoresheet task scrolls the score table.
            ViewTreeObserver observer = mainView.getViewTreeObserver();
            if ((observer != null) && (observer.isAlive())) {
                observer.addOnGlobalLayoutListener(mFillScoresheetUiTask);
            }

            // The tables are filled here, not in the constructor, so any lookup before initViews
            // gets 0, the SparseIntArray default.
            mTrumpImages.put(0, R.drawable.ace);
            mTrumpImages.put(1, R.drawable.spades);
            mTrumpImages.put(2, R.drawable.clubs);
            mTrumpImages.put(3, R.drawable.diamonds);
            mTrumpImages.put(4, R.drawable.hearts);

            // Each column key has a normal icon under mask 1 and a crossed icon under mask 2,
            // except column 5, which has only mask 1.
            SparseIntArray subTable = new SparseIntArray(2);
            subTable.put(1, R.drawable.barrel);
            subTable.put(2, R.drawable.barrel_cross);
            mAttrImages.put(0, subTable);

            SparseIntArray subTable1 = new SparseIntArray(2);
            subTable1.put(1, R.drawable.rosp);
            subTable1.put(2, R.drawable.rosp_cross);
            mAttrImages.put(4, subTable1);

            SparseIntArray subTable2 = new SparseIntArray(2);
            subTable2.put(1, R.drawable.bolt);
            subTable2.put(2, R.drawable.bolt_cross);
            mAttrImages.put(2, subTable2);

            SparseIntArray subTable3 = new SparseIntArray(2);
            subTable3.put(1, R.drawable.bolt);
            subTable3.put(2, R.drawable.bolt_cross);
            mAttrImages.put(3, subTable3);

            SparseIntArray subTable4 = new SparseIntArray(1);
            subTable4.put(1, R.drawable.is555);
            mAttrImages.put(5, subTable4);
        }
    }

    /**
     * Refreshes score and trump marks on each listed player bar. The suit declarer shows the suit
     * icon and the ace-trump declarer shows index 0; every other player's trump icon is hidden.
     */
    private final class ShowDeclaringTrumpUiTask implements Runnable {
        Collection<Integer> smartsId;

        ThousandStatus status;

        public void run() {
            Map<Integer, Smart> smartsMap = mGameManager.getSmartsMap();
            for (Integer integer : smartsId) {
                int id = integer.intValue();
                Smart smart = (Smart)smartsMap.get(Integer.valueOf(id));
                if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                    PlayerSmart playerSmart = (PlayerSmart)smart;
                    ThousandPlayerBar bar = mPlayersBars.get(smart.getId());
                    String scoreStr = String.valueOf(playerSmart.getScore());
                    bar.scoreView.setText(scoreStr);
                    if ((status.getPlayerIdSetTramp() == id)
                            || (status.getPlayerIdSetAceTrump() == id)) {
                        playSound(R.raw.mar);

                        // Cancelling the previous toast timer keeps its onFinish from hiding the
                        // new toast early.
                        CountDownTimer tPrev = (CountDownTimer)bar.tostContView
                                .getTag();
                        if (tPrev != null) {
                            tPrev.cancel();
                        }

                        bar.tostContView.setVisibility(View.VISIBLE);
                        bar.tostTextView.setVisibility(View.GONE);
                        bar.tostImageView.setVisibility(View.VISIBLE);
                        int suitTrump = status.getPlayerIdSetTramp() == id ? status
                                .getSuitTrump() : 0;

                        bar.tostImageView.setImageResource(mTrumpImages.get(suitTrump));

                        // The toast stays for the pass period, then onFinish hides it and clears
                        // the tag. The tick interval does nothing.
                        final int period = mGameCustom.getShowPassPeriod();
                        CountDownTimer t = new CountDownTimer(period, period / 2)
                        {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                bar.tostContView.setVisibility(View.INVISIBLE);
                                bar.tostContView.setTag(null);
                            }
                        };
                        t.start();
                        bar.tostContView.setTag(t);

                        bar.trumpView.setVisibility(View.VISIBLE);
                        bar.trumpView.setImageResource(mTrumpImages.get(suitTrump));
                    } else {
                        bar.trumpView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows a bid on a player's toast and word views. A value above 0 shows the number,
     * gold-styled in a gold round; 0 or less shows the pass text.
     */
    private final class ShowPlayerTenderValueUiTask implements Runnable {
        int smartId;

        int value;

        boolean goldRound;

        public void run() {
            ThousandPlayerBar bar = mPlayersBars.get(smartId);

            CountDownTimer tPrev = (CountDownTimer)bar.tostContView.getTag();
            if (tPrev != null) {
                tPrev.cancel();
            }

            bar.tostContView.setVisibility(View.VISIBLE);
            bar.wordView.setVisibility(View.VISIBLE);

            boolean isManualSmart = mGameManager.getManualControlSmartId() == smartId;

            bar.tostTextView.setVisibility(View.VISIBLE);
            bar.tostImageView.setVisibility(View.GONE);
            Context ctx = getActivity();
            if (value > 0) {
                String valueStr = String.valueOf(value);
                bar.tostTextView.setText(valueStr);
                bar.wordView.setText(valueStr);
                if (goldRound) {
                    bar.wordView
                            .setTextAppearance(ctx, R.style.TextGameFragment_Word_Gold);
                } else {
                    bar.wordView.setTextAppearance(ctx, R.style.TextGameFragment_Word);
                }
            } else {
                bar.tostTextView.setText(R.string.nine_game_pass);
                bar.wordView.setText(R.string.nine_game_pass);
                bar.wordView.setTextAppearance(ctx, R.style.TextGameFragment_Word);
            }

            final int period = mGameCustom.getShowPassPeriod();
            CountDownTimer t = new CountDownTimer(period, period / 2)
            {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    bar.tostContView.setVisibility(View.INVISIBLE);
                    bar.tostContView.setTag(null);
                }
            };
            t.start();
            bar.tostContView.setTag(t);
        }
    }

    /**
     * Generic title, body and two-button dialog. A zero button text id hides that button, and a
     * null title hides the title and its divider. It locks the arena while shown.
     */
    private final class ShowGameDialogUiTask implements Runnable {
        CharSequence title;

        CharSequence bodyText;

        int leftButtonTextId;

        int rightButtonTextId;

        public void run() {
            if (App.i().DEBUG) {
                Log.d(TAG, "ShowGameDialogUiTask run");
            }
            onLockGameArena(true);
            mGameDialogCont.setVisibility(View.VISIBLE);
            Context context = getActivity();
            View view = LayoutInflater.from(context).inflate(
                    R.layout.game_dialog_title_text_2button, null);
            mGameDialogCont.removeAllViews();
            mGameDialogCont.addView(view);
            TextView titleView = (TextView)view.findViewById(R.id.title);
            View divTitleView = view.findViewById(R.id.divTitle);
            TextView bodyTextView = (TextView)view.findViewById(R.id.bodyText);
            Button leftButton = (Button)view.findViewById(R.id.leftButton);
            Button rightButton = (Button)view.findViewById(R.id.rightButton);
            if (title != null) {
                titleView.setVisibility(View.VISIBLE);
                divTitleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
                divTitleView.setVisibility(View.GONE);
            }
            leftButton.setOnClickListener(new GameDialogButtonClickListener(-1));
            if (rightButtonTextId != 0) {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnClickListener(new GameDialogButtonClickListener(-2));
                rightButton.setText(rightButtonTextId);
            } else {
                rightButton.setVisibility(View.GONE);
            }
            bodyTextView.setText(bodyText);
            if (leftButtonTextId != 0) {
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(leftButtonTextId);
            } else {
                leftButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Think or clear toast on player bars. A period of 0 leaves the toast up until it is replaced.
     * A smartId of 0 or one with no bar fades out every bar after 200 ms.
     */
    private final class ShowGameTostUiTask implements Runnable {
        int smartId;

        String text;

        int period = 0;

        int lastSmartId = 0;

        public void run() {
            if ((smartId != 0) && (mPlayersBars.indexOfKey(smartId) >= 0)) {
                final ThousandPlayerBar bar = mPlayersBars.get(smartId);
                CountDownTimer tPrev = (CountDownTimer)bar.tostContView.getTag();
                if (tPrev != null) {
                    tPrev.cancel();
                }
                // Hides the previous think toast when it sits on a different bar.
                if ((lastSmartId != 0) && (lastSmartId != smartId)
                        && (mPlayersBars.indexOfKey(lastSmartId) > -1)) {
                    ThousandPlayerBar lastBar = mPlayersBars.get(lastSmartId);
                    CountDownTimer tLast = (CountDownTimer)lastBar.tostContView.getTag();
                    if (tLast != null) {
                        tLast.cancel();
                    }
                    lastBar.tostContView.setVisibility(View.INVISIBLE);
                    lastBar.tostContView.setTag(null);
                }
                // The manual player's own bar does not show the toast and is only cleared.
                if (smartId == mGameManager.getManualControlSmartId()) {
                    bar.tostContView.setVisibility(View.INVISIBLE);
                    bar.tostContView.setTag(null);
                } else {
                    bar.tostContView.setVisibility(View.VISIBLE);
                    bar.tostTextView.setVisibility(View.VISIBLE);
                    bar.tostImageView.setVisibility(View.GONE);
                    bar.tostTextView.setText(text);
                    if (period != 0) {
                        startCountDownTimer(bar, period);
                    }
                }
            } else {
                for (int i = 0; i < mPlayersBars.size(); i++) {
                    ThousandPlayerBar bar = mPlayersBars.valueAt(i);
                    CountDownTimer tPrev = (CountDownTimer)bar.tostContView.getTag();
                    if (tPrev != null) {
                        tPrev.cancel();
                    }
                    startCountDownTimer(bar, 200);
                }
            }
        }

        /**
         * Hides the bar's toast after millisInFuture and stores the timer so a newer toast can
         * cancel it.
         */
        private void startCountDownTimer(final ThousandPlayerBar bar,
                long millisInFuture)
        {
            CountDownTimer t = new CountDownTimer(millisInFuture, millisInFuture / 2)
            {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    bar.tostContView.setVisibility(View.INVISIBLE);
                    bar.tostContView.setTag(null);
                }
            };
            t.start();
            bar.tostContView.setTag(t);
        }
    }

    /**
     * Clears the dialog container. Posted when the dialog is dismissed by dialog id 8 or by a
     * remote answer.
     */
    private final class DismissGameDialog implements Runnable {
        public void run() {
            mGameDialogCont.setVisibility(View.GONE);
            mGameDialogCont.removeAllViews();
        }
    }

    /**
     * When the moving smart is unknown or under manual control, only the named home smart's blank
     * card gets the flag and the view. Otherwise every home smart's blank card is hidden.
     */
    private final class SetVisibleBlankViewUiTask implements Runnable {
        int moveSmartId;

        int homeSmartId;

        boolean visible;

        public void run() {
            Smart moveSmart = mGameManager.getSmartsMap().get(moveSmartId);
            if ((moveSmart == null) || (moveSmart.isManualControl())) {
                Smart homeSmart = mGameManager.getSmartsMap().get(homeSmartId);
                homeSmart.getBlankCard().setAttr(Card.FLAG_VIS, visible);
                CardLayout cardLayout = cardLayouts.get(homeSmartId);
                if (cardLayout != null) {
                    cardLayout.blankView.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                for (Smart homeSmart : mGameManager.getSmartsMap().values()) {
                    if (homeSmart.getName() != Smart.SMART_NAME_HOME) {
                        continue;
                    }
                    homeSmart.getBlankCard().setAttr(Card.FLAG_VIS, false);
                    CardLayout cardLayout = cardLayouts.get(homeSmart.getId());
                    if (cardLayout != null) {
                        cardLayout.blankView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Refreshes score, name, avatar, trump icon and bid word on each listed player bar from the
     * status snapshot and profiles.
     */
    private final class SetPlayerBarUiTask implements Runnable {
        Collection<Integer> smartsId;

        ThousandStatus status;

        public void run() {
            Map<Integer, Smart> smartsMap = mGameManager.getSmartsMap();
            Context ctx = getActivity();
            for (Integer integer : smartsId) {
                int id = integer.intValue();
                Smart smart = (Smart)smartsMap.get(Integer.valueOf(id));
                if (smart.getName() == Smart.SMART_NAME_PLAYER) {
                    int smartId = smart.getId();
                    PlayerSmart playerSmart = (PlayerSmart)smart;
                    ThousandPlayerBar bar = mPlayersBars.get(smartId);
                    String scoreStr = String.valueOf(playerSmart.getScore());
                    ProfileManager.Profile profile = getProfile(smartId);
                    bar.scoreView.setText(scoreStr);
                    bar.nameView.setText((String)profile.fields.get("first_name"));
                    ImageView avatarView = bar.avatarView;
                    if (avatarView != null) {
                        String pictureNormalId = (String)profile.fields
                                .get("picture_normal_id");
                        if (!Utilites.isEmptyOrNull(pictureNormalId)) {
                            // The avatar tag holds the last picture id, so the same drawable is
                            // not set again. A name with no drawable logs a warning and keeps the
                            // old image.
                            if (!pictureNormalId.equals(avatarView.getTag())) {
                                avatarView.setTag(pictureNormalId);
                                avatarView.setVisibility(View.VISIBLE);
                                int avatarResId = mRes.getIdentifier(pictureNormalId,
                                        "drawable", ctx.getPackageName());
                                if (avatarResId > 0) {
                                    avatarView.setImageResource(avatarResId);
                                } else {
                                    Log.w(ThousandActivityController.TAG,
                                            "No such resource drawable was found. "
                                                    + pictureNormalId);
                                }
                            }
                        } else {
                            avatarView.setVisibility(View.GONE);
                            avatarView.setTag(pictureNormalId);
                        }
                    }
                    if ((status.getPlayerIdSetTramp() == id)
                            || (status.getPlayerIdSetAceTrump() == id)) {
                        bar.trumpView.setVisibility(View.VISIBLE);
                        bar.trumpView
                                .setImageResource(mTrumpImages.get(status
                                        .getPlayerIdSetTramp() == id ? status
                                        .getSuitTrump() : 0));
                    } else {
                        bar.trumpView.setVisibility(View.GONE);
                    }
                    // The gold style is used only when the round is gold and the player has a
                    // positive bid. Failures are logged so the rest of the bar still updates.
                    try {
                        boolean isManualSmart = mGameManager.getManualControlSmartId() == smart
                                .getId();
                        boolean goldRound = (mGameManager.getReferee().getStatus()
                                .isGoldRound()) && (playerSmart.getValueTender() > 0);

                        int wordStyleId = isManualSmart ? R.style.TextGameFragment_Word_Gold
                                : R.style.TextGameFragment_Word_Gold;

                        int normRoundStyleId = isManualSmart ? R.style.TextGameFragment_Word
                                : R.style.TextGameFragment_Word;

                        bar.wordView.setTextAppearance(ctx, goldRound ? wordStyleId
                                : normRoundStyleId);
                    } catch (Exception error) {
                        Log.e(TAG, "tenderView setTextAppearance error", error);
                    }

                    // A positive bid shows its number. A negative one keeps the pass text but
                    // hides it, and zero shows the pass text.
                    if (playerSmart.getValueTender() > 0) {
                        String valueStr = String.valueOf(playerSmart.getValueTender());
                        bar.wordView.setText(valueStr);
                        bar.wordView.setVisibility(View.VISIBLE);
                    } else if (playerSmart.getValueTender() < 0) {
                        bar.wordView.setText(R.string.nine_game_pass);
                        bar.wordView.setVisibility(View.INVISIBLE);
                    } else {
                        bar.wordView.setText(R.string.nine_game_pass);
                        bar.wordView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Fills the per-player header cells and the round rows on the score page, and the latest round
     * in each player's arena bar.
     */
    private final class FillScoresheetUiTask implements Runnable,
            ViewTreeObserver.OnGlobalLayoutListener
    {
        ScrollView downScroll;

        Scoresheet scoresheet;

        Collection<Integer> smartsId;

        public void run() {
            View scoreMainView = getMainView(ThousandActivity.ITEM_SCORE);
            Context context = getActivity();
            LayoutInflater mInflater = LayoutInflater.from(context);
            TableLayout downTable = (TableLayout)scoreMainView.findViewById(R.id.downTable);
            downScroll = ((ScrollView)scoreMainView.findViewById(R.id.downScroll));
            Map<Integer, Smart> smartsMap = mGameManager.getSmartsMap();
            View mainView = getGameMainView();
            // Cells are tagged "cell_c<column>r<row>": row 0 is the name, row 1 the sum of columns
            // 2 and 3, row 2 column 4, and row 3 calculateColumnSum(id, 0, 4). Example: column 1
            // uses cell_c1r0 to cell_c1r3.
            for (Integer smartId : smartsId) {
                Smart smart = smartsMap.get(smartId);
                if (smart.getName() != Smart.SMART_NAME_PLAYER) {
                    continue;
                }
                int column = smart.getColumn();
                String columnStr = String.valueOf(column);
                ViewGroup tablePlayer = (ViewGroup)mainView
                        .findViewWithTag("tablePlayer_" + columnStr);
                StringBuilder cellId = new StringBuilder("cell_c");
                cellId.append(column).append("r0");
                TextView textView = (TextView)scoreMainView.findViewWithTag(cellId
                        .toString());
                textView.setText(getPlayerNameById(smartId.intValue()));
                cellId = new StringBuilder("cell_c");
                cellId.append(column).append("r1");
                textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
                textView.setText(String.valueOf(scoresheet.calculateColumnSum(
                        smartId.intValue(), 2, 1)
                        + scoresheet.calculateColumnSum(smartId.intValue(), 3, 1)));
                cellId = new StringBuilder("cell_c");
                cellId.append(column).append("r2");
                textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
                textView.setText(String.valueOf(scoresheet.calculateColumnSum(
                        smartId.intValue(), 4, 1)));
                cellId = new StringBuilder("cell_c");
                cellId.append(column).append("r3");
                textView = (TextView)scoreMainView.findViewWithTag(cellId.toString());
                textView.setText(String.valueOf(scoresheet.calculateColumnSum(
                        smartId.intValue(), 0, 4)));

                int scoresheetSize = scoresheet.size();

                // An empty sheet clears the round rows and shows "---" in the arena bar. Otherwise
                // the bar shows the last round, index size minus 1.
                if (scoresheetSize == 0) {
                    downTable.removeAllViews();
                    initGameFragmentScoresheet(tablePlayer, true, "---");
                } else {
                    initGameFragmentScoresheet(tablePlayer, true, null);

                    int numRound = scoresheetSize - 1;
                    TextView score = (TextView)tablePlayer.findViewById(R.id.score);
                    setScoreTextView(context, numRound, smartId, score, false);
                    ImageView attr = (ImageView)tablePlayer.findViewById(R.id.attr);
                    ImageView attr2 = (ImageView)tablePlayer.findViewById(R.id.attr2);

                    setAttrImageView(numRound, smartId, attr, attr2);
                }

                // Rows are reused by index and inflated only when the table is shorter. Example: 3
                // rounds with 1 existing row inflates two rows.
                for (int numRound = 0; numRound < scoresheetSize; numRound++) {
                    View v;
                    if (downTable.getChildCount() < numRound + 1) {
                        v = mInflater.inflate(R.layout.thousand_score_row, null);
                        downTable.addView(v);
                    } else {
                        v = downTable.getChildAt(numRound);
                    }
                    TextView scoreView = (TextView)v.findViewWithTag("score_c" + column);
                    setScoreTextView(context, numRound, smartId, scoreView, true);
                    ImageView attr = (ImageView)v.findViewWithTag("attr_c" + column);
                    ImageView attr2 = (ImageView)v.findViewWithTag("attr2_c" + column);

                    setAttrImageView(numRound, smartId, attr, attr2);
                }
            }
        }

        /**
         * downScroll is null until the first fill. It is looked up here if the score page exists;
         * otherwise the call does nothing.
         */
        public void onGlobalLayout() {
            if (downScroll == null) {
                View mainView = getMainView(ThousandActivity.ITEM_SCORE);
                if (mainView == null) {
                    return;
                }
                downScroll = ((ScrollView)mainView.findViewById(R.id.downScroll));
                downScroll.setScrollbarFadingEnabled(true);
            }
            downScroll.fullScroll(130);
        }

        /**
         * Sets the score, the two icons and the divider to visible or gone, sets the score text,
         * and clears both icons so old ones do not stay.
         */
        private void initGameFragmentScoresheet(View tablePlayer, boolean visibility,
                String scoreText)
        {
            TextView score = (TextView)tablePlayer.findViewById(R.id.score);
            ImageView attr = (ImageView)tablePlayer.findViewById(R.id.attr);
            ImageView attr2 = (ImageView)tablePlayer.findViewById(R.id.attr2);
            View div1 = tablePlayer.findViewById(R.id.div1);

            if (visibility) {
                score.setVisibility(View.VISIBLE);
                attr.setVisibility(View.VISIBLE);
                attr2.setVisibility(View.VISIBLE);
                div1.setVisibility(View.VISIBLE);
            } else {
                score.setVisibility(View.GONE);
                attr.setVisibility(View.GONE);
                attr2.setVisibility(View.GONE);
                div1.setVisibility(View.GONE);
            }

            score.setText(scoreText);
            attr.setImageDrawable(null);
            attr2.setImageDrawable(null);
        }

        /**
         * Builds the score text with an optional bid prefix. The bid from column 7 is shown in
         * parentheses as its absolute value, small and bold, and blue when negative. Example: bid
         * -120, score 340 gives "(120) 340".
         */
        private void setScoreTextView(Context context, int numRound, int smartId,
                TextView scoreView, boolean scoreFragment)
        {
            boolean isScoreNotChanged = scoresheet.getValue(numRound - 1, smartId, 1) == scoresheet
                    .getValue(numRound, smartId, 1);
            // A round is a "bolt" when the score did not change from the previous round and the
            // column 2 flag with mask 3 is set. In score-page rows after the first, it is shown as
            // "-".
            boolean isBolt = (isScoreNotChanged)
                    && (scoresheet.getBool(numRound, smartId, 2, 3));
            SpannableStringBuilder buf = new SpannableStringBuilder();

            int tender = scoresheet.getValue(numRound, smartId, 7);
            int colorId;
            if (tender < 0) {
                colorId = android.R.color.holo_blue_dark;
            } else {
                colorId = android.R.color.secondary_text_dark;
            }

            int color = context.getResources().getColor(colorId);

            if (tender != 0) {
                buf.append("(").append(String.valueOf(Math.abs(tender))).append(") ");
                int len = buf.length();
                buf.setSpan(new StyleSpan(Typeface.BOLD), 0, len,
                        Spanned.SPAN_MARK_MARK);
                buf.setSpan(new RelativeSizeSpan(0.7F), 0, len,
                        Spanned.SPAN_MARK_MARK);
                buf.setSpan(new ForegroundColorSpan(color), 0, len,
                        Spanned.SPAN_MARK_MARK);
            }

            int score = scoresheet.getValue(numRound, smartId, 1);
            CharSequence scoreText = (scoreFragment) && (isBolt) && (numRound > 0) ? "-"
                    : String.valueOf(score);

            buf.append(scoreText);
            scoreView.setText(buf);

            boolean isGoldRound = scoresheet.getBool(numRound, smartId, 6, 1);
            if (scoreFragment) {
                scoreView.setTextAppearance(context, isGoldRound ? R.style.TextScoreFragment_Score_Gold
                        : R.style.TextScoreFragment_Score);
            } else {
                scoreView.setTextAppearance(context, isGoldRound ? R.style.TextScoreFragment_Score_Gold_Small
                        : R.style.TextScoreFragment_Score_Small);
            }
        }

        /**
         * Sets up to two icons from the round's flags, taking columns in key order and at most one
         * mask per column. Example: flags in columns 0 and 2 fill attr from column 0 and attr2
         * from column 2.
         */
        private void setAttrImageView(int numRound, int smartId,
                ImageView attr, ImageView attr2)
        {
            boolean isAttr = false;
            boolean isAttr2 = false;
            for (int i = 0; i < mAttrImages.size(); i++) {
                int key = mAttrImages.keyAt(i);
                SparseIntArray subTable = mAttrImages.get(key);
                for (int j = 0; j < subTable.size(); j++) {
                    int mask = subTable.keyAt(j);
                    boolean isBool = scoresheet.getBool(numRound, smartId, key, mask);
                    if (isBool) {
                        if (!isAttr) {
                            attr.setImageResource(subTable.get(mask));
                            isAttr = true;
                        } else if (!isAttr2) {
                            attr2.setImageResource(subTable.get(mask));
                            isAttr2 = true;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }
}
