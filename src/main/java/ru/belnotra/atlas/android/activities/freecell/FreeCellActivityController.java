/*
 * Drives the FreeCell game screen. getInstanse keeps one instance per Controller: the constructor
 * registers itself and loads the saved game from FreeCellConfig, or starts a new
 * FreeCellGameManager. onCreate binds the layout, ads and menu, then starts the game manager,
 * whose callbacks post the deal number and remaining cards to the UI thread. FillCardContainer
 * maps each Smart to its CardLayout. The statistics reset flow goes from the StatisticDialog reset
 * button to a confirmation with id DIALOG_STATSTIC_RESET, then to onClick, which resets and saves
 * the statistics and reopens the dialog.
 */
package ru.belnotra.atlas.android.activities.freecell;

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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.atlas.android.g4.widget.BaseParentColumn;
import ru.belnotra.atlas.android.game.freecell.FreeCellGameListener;
import ru.belnotra.atlas.android.game.freecell.FreeCellGameManager;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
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
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.Status;

public final class FreeCellActivityController extends AndroidActivityController 
    implements FreeCellGameListener {

    /**
     * One listener instance of each kind is shared by every CardLayout set up in
     * FillCardContainer, so a lock set in onLockGameArena applies to all card views at once.
     */
    private final CardFocusListener cardFocusListener =
            new CardFocusListener();
    private final LockedOnClickListener cardClickListener =
            new CardClickListener(this);
    private final CardTouchListener cardTouchListener =
            new CardTouchListener(this);

    private final Resources mRes;
    private final Configuration mConfiguration;
    private final Customization mCustomization;
    private FreeCellConfig mGameConfig;
    private FreeCellGameManager mGameManager;

    private FreeCellActivityController(Controller controller, Activity activity) {
        super(controller, activity);
        // getInstanse later looks this registration up by GAME_ID_FREECELL, which is the value
        // getGameId returns.
        controller.putGameScreenController(this);

        mRes = getActivity().getResources();
        mConfiguration = controller.getConfiguration();
        mCustomization = controller.getCustomization();
        mGameConfig = (FreeCellConfig)mConfiguration.getGameConfig(getGameId());
        // A null result means there is no saved game, and a new manager is created below. A
        // non-null saved manager must be a FreeCellGameManager or the cast throws.
        mGameManager = (FreeCellGameManager)mGameConfig.loadGame();

        if(mGameManager == null) {
            mGameManager = new FreeCellGameManager();
        }
        mGameManager.init(this, true);
        setGameManager(mGameManager);
    }

    public static FreeCellActivityController getInstanse(Controller controller, Activity activity) {
        FreeCellActivityController gsc = 
                (FreeCellActivityController)controller.getGameScreenController(AndroidController.GAME_ID_FREECELL);
        // When an instance already exists, the activity argument is ignored.
        if(gsc == null) {
            gsc = new FreeCellActivityController(controller, activity);
        }

        return gsc;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // The content view must be set before the findViewById calls below, otherwise they find
        // nothing.
        activity.setContentView(R.layout.freecell_game_screen_v1g4);
        ViewGroup mainView = (ViewGroup)activity.findViewById(R.id.view_game_screen);
        setMainView(getGameFragmentId(), mainView);

        setGameArenaView((ViewGroup)activity.findViewById(R.id.gameArena));

        dealNumberView = (TextView)activity.findViewById(R.id.dealNumber_text);
        remainsCardsView = (TextView)activity.findViewById(R.id.remainsCards_text);

        Resources res = activity.getResources();
        final String adunitid = res.getString(R.string.adunitid_freecell_game);
        // Two banner containers share one ad unit id, one for each orientation. create is given
        // the current orientation.
        adController.add(new AdContainer(activity, 
                mainView, adunitid, R.id.portraitAdCont, android.content.res.Configuration.ORIENTATION_PORTRAIT));
        adController.add(new AdContainer(activity, 
                mainView, adunitid, R.id.landscapeAdCont, android.content.res.Configuration.ORIENTATION_LANDSCAPE));
        adController.add(new InterstitialAdContainer(activity, 
                res.getString(R.string.adunitid_interstitial),
                getGameCustom().interstitialAdSkeepCount()));
        adController.create(res.getConfiguration().orientation);

        menuManager.onCreate();

        // The game manager is started last because its callbacks write into dealNumberView and
        // remainsCardsView, which are bound above.
        onStartGameManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any touch or drag in progress so it does not outlive the pause.
        cardTouchListener.onCancel();
    }

    @Override
    public void onLockGameArena(boolean lock) {
        super.onLockGameArena(lock);
        cardTouchListener.setLockTouch(lock);
        cardClickListener.setLockTouch(lock);
    }

    // Start drawing section

    @Override
    public int getGameId() {
        return AndroidController.GAME_ID_FREECELL;
    }

    private TextView dealNumberView;
    /**
     * One Runnable is reused for every update. Its field is overwritten before each post, so two
     * calls made before the UI thread runs both show the latest value.
     */
    private final SetDealNumberUiTask dealNumberUiTask = new SetDealNumberUiTask();

    @Override
    public void setDealNumber(int dealNumber) {
        // For example, deal 42 is shown as "#42".
        dealNumberUiTask.dealNumber = "#" + String.valueOf(dealNumber);
        getActivity().runOnUiThread(dealNumberUiTask);
    }

    private final class SetDealNumberUiTask implements Runnable {

        private String dealNumber;

        @Override
        public void run() {
            dealNumberView.setText(dealNumber);
        }
    } //SetDealNumberUiTask

    private TextView remainsCardsView;
    private final SetRemainsCardsUiTask remainsCardsUiTask = new SetRemainsCardsUiTask();

    @Override
    public void setRemainsCards(int remainsCards) {
        // Uses the same reused-Runnable pattern as setDealNumber: the last value written before
        // the UI thread runs is the one displayed.
        remainsCardsUiTask.remainsCards = String.valueOf(remainsCards);
        getActivity().runOnUiThread(remainsCardsUiTask);
    }

    private final class SetRemainsCardsUiTask implements Runnable {

        private String remainsCards;

        @Override
        public void run() {
            remainsCardsView.setText(remainsCards);
        }
    } //SetRemainsCardsUiTask

    @Override
    public void setPlayerBar(Collection<Integer> smartsId, Status status) {
    }

    //end drawing section

    @Override
    public View getCardsView(View container) {
        View cardsView = container.findViewById(R.id.table_cards);
        return cardsView;
    }
    //end game screen section

    @Override
    public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction) {
        // Column-type card containers are laid out inside cardsColumnRow through a
        // BaseParentColumn wrapper.
        ViewGroup cardsColumnRow = (ViewGroup)getGameMainView().findViewById(R.id.cardsColumnRow);
        BaseParent baseParent = new BaseParentColumn(cardsColumnRow);
        return new FillCardContainer(this, smarts, drawCompletedAction, baseParent);
    }

    private final class FillCardContainer extends FillCardContainerUiTask {
        public FillCardContainer(GameScreenController gameScreenController,
                Collection<Smart> smarts, Runnable drawCompletedAction, BaseParent baseParent) {
            super(gameScreenController, smarts, drawCompletedAction, baseParent);
        }

        @Override
        protected CardLayout getCardLayout(Smart smart) {
            CardLayout cardLayout = null;
            switch(smart.getName()) {
            case Smart.SMART_NAME_COLUMN:
                TableLayout tableCards = (TableLayout)mainView.findViewById(R.id.table_cards);
                TableRow downRowCards = (TableRow)tableCards.getChildAt(0);
                cardLayout = (CardLayout)downRowCards.getVirtualChildAt(smart.getColumn());
                cardLayout.imgBgCardResId = R.drawable.bg_card;
                cardLayout.blankImageNameDef = "blankcard_p";
                cardLayout.cardTouchListener = cardTouchListener;
                cardLayout.cardClickListener = cardClickListener;
                cardLayout.cardFocusListener = cardFocusListener;
                cardLayout.supportDragMode = true;
                // Dragging is turned off when the configuration allows moves by click only.
                // supportDragMode still stays true.
                cardLayout.dragMode = gameConfig.isMoveByClickOnly() ? false : true;
                break;
                
            case Smart.SMART_NAME_HOME:
                tableCards = (TableLayout)mainView.findViewById(R.id.home_cards);
                TableRow upRowCards = (TableRow)tableCards.getChildAt(0);
                cardLayout = (CardLayout)upRowCards.getVirtualChildAt(smart.getColumn());
                cardLayout.imgBgCardResId = R.drawable.bg_card;
                cardLayout.blankImageNameDef = "blankcard_a";
                cardLayout.cardTouchListener = cardTouchListener;
                cardLayout.cardClickListener = cardClickListener;
                cardLayout.cardFocusListener = cardFocusListener;
                cardLayout.supportDragMode = true;
                cardLayout.dragMode = gameConfig.isMoveByClickOnly() ? false : true;
                break;
                
            case Smart.SMART_NAME_STORE:
                tableCards = (TableLayout)mainView.findViewById(R.id.store_cards);
                TableRow upRowStore = (TableRow)tableCards.getChildAt(0);
                cardLayout = (CardLayout)upRowStore.getVirtualChildAt(smart.getColumn());
                cardLayout.imgBgCardResId = R.drawable.bg_card;
                cardLayout.blankImageNameDef = "blankcard";
                cardLayout.cardTouchListener = cardTouchListener;
                cardLayout.cardClickListener = cardClickListener;
                cardLayout.cardFocusListener = cardFocusListener;
                cardLayout.supportDragMode = true;
                cardLayout.dragMode = gameConfig.isMoveByClickOnly() ? false : true;
                break;
                
            case Smart.SMART_NAME_NEWDECK:
                cardLayout = (CardLayout)mainView.findViewById(R.id.new_deck);
                cardLayout.blankImageNameDef = "blankcard";
                break;
            }
            return cardLayout;
        }
    }
    //end card control section

    @Override
    public List<ListMenuItem> getActionBarItems() {
        Context context = (Context)getActivity();
        // Icons come from the Theme styleable at indices 2, 3 and 4. Index 2 is reused for the
        // hidden blank item. The array is recycled once it has been read.
        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Theme);
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(4);
        items.add(new ListMenuItem(MENU_MENU_ID, null, typedArray.getResourceId(2, 0)).setClickAnimated(true));
        items.add(new ListMenuItem(MENU_UNDO_ID, null, typedArray.getResourceId(3, 0)).setClickAnimated(true));
        items.add(new ListMenuItem(MENU_REDO_ID, null, typedArray.getResourceId(4, 0)).setClickAnimated(true));
        // An invisible, disabled item fills the fourth slot in the action bar.
        items.add(new ListMenuItem(MENU_BLANK_ID, null, typedArray.getResourceId(2, 0)).setVisible(false).setEnable(false));
        typedArray.recycle();
        return items;
    }
    //end for ActionBar section

    @Override
    public List<ListMenuItem> getAppMenuItems() {
        ArrayList<ListMenuItem> items = new ArrayList<ListMenuItem>(16);
        items.add(new ListMenuItem(MENU_NEW_GAME_ID, 
                mRes.getString(R.string.menu_new_game), 
                R.drawable.ic_menu_newgame));
        items.add(new ListMenuItem(MENU_RESTART_ID, 
                mRes.getString(R.string.menu_restart), 
                R.drawable.ic_menu_restart));
        items.add(new ListMenuItem(MENU_SETTINGS_ID,
                mRes.getString(R.string.menu_settings), 
                R.drawable.ic_menu_settings));
        items.add(new ListMenuItem(MENU_ACHIEVEMENTS_ID, 
                    mRes.getString(R.string.menu_achievements), 
                    R.drawable.ic_menu_achievements));
        // Without ad support, blankMenuItem takes the credits slot, so there are always eight
        // fixed items before the game items.
        if(mCustomization.isSupportAds()) {
            items.add(new ListMenuItem(MENU_CREDITS_ID,
                    mRes.getString(R.string.menu_credits), 
                    R.drawable.ic_menu_credits));
        } else {
            items.add(blankMenuItem);
        }
            items.add(new ListMenuItem(MENU_LEADERBOARDS_ID, 
                    mRes.getString(R.string.menu_leaderboard), 
                    R.drawable.ic_menu_leaderboard));
        items.add(new ListMenuItem(MENU_STATS_ID,
                mRes.getString(R.string.menu_stats), 
                R.drawable.ic_menu_statistics));

        items.add(new ListMenuItem(MENU_HELP_ID,
                mRes.getString(R.string.menu_help), 
                R.drawable.ic_menu_faq_book));

        List<ListMenuItem> gameItems = new ArrayList<ListMenuItem>();
        // gameItems is filled for this game id, passed through setMenuItemsMultipleOfFour, and
        // then appended after the fixed items.
        getMenuGameItems(getActivity(), gameItems, null, getGameId());
        setMenuItemsMultipleOfFour(gameItems);
        items.addAll(gameItems);
        return items;
    }

    @Override
    public void showSettingScreen() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, FreecellPreferenceWithHeaders.class);
        activity.startActivity(intent);
    }

    @Override
    public void showStatisticScreen(int index) {
        FragmentManager fm = getActivity().getFragmentManager();
        // Any statistics dialog already shown under the same tag is dismissed first, so reopening
        // after a reset replaces it instead of stacking a second one.
        Fragment statisticDialog = fm.findFragmentByTag(String.valueOf(DIALOG_STATSTIC));
        if(statisticDialog instanceof DialogFragment) {
            DialogFragment dialog = (DialogFragment)statisticDialog;
            dialog.dismiss();
        }

        Statistic statistic = mGameManager.getStatistic();
        Bundle data = new Bundle();
        // The "statistic" key is the one StatisticDialog reads from its "data" bundle.
        data.putSerializable("statistic", statistic);
        data.putInt("index", index);
        
        AlertDialogFragment dialogFragment =
                new StatisticDialog.Builder()
            .setTitle(R.string.menu_stats)
            .setIcon(R.drawable.icon_19_piediagram)
            .setData(data)
            .create();

        dialogFragment.show(fm, String.valueOf(DIALOG_STATSTIC));
    }

    @Override
    public void gameOver(Statistic statistic) {
        // Accomplishments are pushed before the game-over dialog is built.
        pushAccomplishments();
        
        Bundle data = new Bundle();
        data.putSerializable("statistic", statistic);

        AlertDialogFragment.Builder builder =
                new GameOverDialog.Builder();
        builder.setId(DIALOG_GAME_OVER2)
                .setPositiveButton(R.string.dialog_new_game)
                .setNegativeButton(R.string.dialog_exit)
                .setData(data)
                .setCancelable(false);
        AlertDialogFragment dialogFragment = builder.create();

        FragmentManager fm = getActivity().getFragmentManager();
        dialogFragment.show(fm, "dialogExit");
    }

    @Override
    public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
        switch(id) {

        case DIALOG_STATSTIC_RESET: {
            // Only the positive answer resets; a negative answer does nothing. After saving, the
            // statistics dialog is reopened with index -1 and shows the cleared values.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                Statistic statistic = mGameManager.getStatistic();
                statistic.reset();
                mGameConfig.saveStatistic(statistic);
                showStatisticScreen(-1);
            }
            break;
        }

        default:
            // Any other dialog id is handled by the base controller.
            super.onClick(dialog, which, id, data);
            break;
        }
    }

}
