/*
 * Sets up the Nine card game screen for one GameScreenController. It inflates the layout, hands
 * the main view and the game arena to the controller, and attaches portrait, landscape and
 * interstitial ad containers. Once the activity exists, it starts the game manager. getInstance
 * keeps one instance in the controller's fragment map under key 0, so later calls reuse it. The
 * click, touch and focus listeners are built once; the fill task wires them into card layouts, and
 * locking the arena or pausing acts on those same objects. density is read in onCreateView and
 * used later for the portrait side margins.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.android.widget.CardClickListener;
import ru.belnotra.cardsdk.android.widget.CardFocusListener;
import ru.belnotra.cardsdk.android.widget.HomeCardClickListener;
import ru.belnotra.cardsdk.android.widget.PlayerCardClickListener;
import ru.belnotra.cardsdk.client.controller.FragmentController;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IFragmentController;
import ru.belnotra.cardsdk.game.Smart;

public class NineGameFragmentController extends FragmentController {
    /**
     * Side container margin in dp, converted to pixels with the screen density; for example,
     * density 2.0 gives Math.round(-30.0) = -30 px.
     */
    private static final float PLAYER_EW_CONT_MARGIN = -15f;
    private static final String TAG = "NineGameFragmentController";

    /**
     * Set in onCreateView; before that it is 0, so updateConfiguration would compute a zero
     * margin.
     */
    private float density;

    private final CardClickListener cardClickListener;
    private final CardClickListener homeCardClickListener;
    private final CardTouchListener cardTouchListener;
    private final CardFocusListener cardFocusListener;

    /**
     * Each listener is built once here and shared by every card layout the fill task configures.
     */
    protected NineGameFragmentController(GameScreenController gsc) {
        super(gsc);
        cardTouchListener = new CardTouchListener(gsc);
        cardClickListener = new PlayerCardClickListener(gsc);
        homeCardClickListener = new HomeCardClickListener(gsc);
        cardFocusListener = new CardFocusListener();
    }

    public static NineGameFragmentController getInstance(GameScreenController gsc) {
        // Key 0 is this fragment's slot; the first lookup returns null, so an instance is created
        // and stored, and every later call returns that same one. The cast assumes nothing else
        // was stored under key 0.
        IFragmentController fragmentController = gsc.fragmenControllers.get(0); //0 - id nine game fragment
        if (fragmentController == null) {
            fragmentController = new NineGameFragmentController(gsc);
            gsc.fragmenControllers.put(0, fragmentController);
        }
        return (NineGameFragmentController)fragmentController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.nine_game_screen_v1g4, container, false);

        // Kept for updateConfiguration, which converts the dp margin with it.
        density = getResources().getDisplayMetrics().density;
        ViewGroup mainView = (ViewGroup) view.findViewById(R.id.view_game_screen);
        gsc.setMainView(gsc.getGameFragmentId(), mainView);
        gsc.setGameArenaView((ViewGroup) view.findViewById(R.id.gameArena));
        Activity activity = getActivity();
        String adunitid = activity.getString(R.string.adunitid_nine_game);
        // Both banner containers share one ad unit and differ only in their view slot and the
        // orientation each is tied to; create then receives the current orientation.
        adController.add(new AdContainer(activity, mainView, adunitid, R.id.portraitAdCont, Configuration.ORIENTATION_PORTRAIT));
        adController.add(new AdContainer(activity, mainView, adunitid, R.id.landscapeAdCont, Configuration.ORIENTATION_LANDSCAPE));
        // The interstitial takes its own ad unit and the skip count from the game's custom
        // settings.
        adController.add(new InterstitialAdContainer(activity,
                activity.getString(R.string.adunitid_interstitial),
                gsc.getGameCustom().interstitialAdSkeepCount()));
        adController.create(getResources().getConfiguration().orientation);
        return view;
    }

    @Override
    public void updateConfiguration(Configuration newConfig) {
        super.updateConfiguration(newConfig);
        View mainView = gsc.getGameMainView();
        // In portrait the negative margin pulls the west container out on its left and the east
        // container out on its right; in landscape both margins are reset to 0.
        int margin = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? Math.round(density * PLAYER_EW_CONT_MARGIN) : 0;
        ((ViewGroup.MarginLayoutParams)mainView.findViewById(R.id.playerWestCont).getLayoutParams()).setMargins(margin, 0, 0, 0);
        ((ViewGroup.MarginLayoutParams)mainView.findViewById(R.id.playerEastCont).getLayoutParams()).setMargins(0, 0, margin, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Called after super, when the main view and arena registered in onCreateView are already
        // set on the controller.
        gsc.onStartGameManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the touch listener's current gesture when the fragment pauses.
        cardTouchListener.onCancel();
    }

    @Override
    public void onLockGameArena(boolean lock) {
        super.onLockGameArena(lock);

        // The touch listener, the player click listener and the controller's double-click listener
        // all receive the same lock flag as the arena.
        cardTouchListener.setLockTouch(lock);
        cardClickListener.setLockTouch(lock);
        gsc.getCardDoubleClickListener().setLockTouch(lock);
    }

    /**
     * Returns the task without running it; the caller chooses when to run it, and
     * drawCompletedAction is handed to the base task.
     */
    public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction) {
        return new FillCardContainer(gsc, smarts, drawCompletedAction);
    }

    private final class FillCardContainer extends FillCardContainerUiTask {
        public FillCardContainer(GameScreenController gameScreenController, Collection<Smart> smarts, Runnable drawCompletedAction) {
            super(gameScreenController, smarts, drawCompletedAction);
        }

        @Override
        protected CardLayout getCardLayout(Smart smart) {
            CardLayout cardLayout = null;

            switch (smart.getName()) {
                case Smart.SMART_NAME_HOME:
                    RelativeLayout centrCont = (RelativeLayout)mainView.findViewById(R.id.view_card_center);
                    // The column is used as the child index, so the center container must hold at
                    // least column + 1 children.
                    cardLayout = (CardLayout) centrCont.getChildAt(smart.getColumn());
                    cardLayout.imgBgCardResId = R.drawable.bg_card;
                    cardLayout.blankImageNameDef = getBlankImageName(smart.getColumn());
                    cardLayout.cardClickListener = NineGameFragmentController.this.homeCardClickListener;
                    cardLayout.supportDragMode = true;
                    // Drag is supported, but it is switched off when the config allows moves by
                    // click only.
                    cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
                    break;
                case Smart.SMART_NAME_PLAYER:
                    cardLayout = (CardLayout) mainView.findViewById(getContId(smart.getColumn()));
                    cardLayout.blankImageNameDef = "blankcard";
                    // Only column 0, the south container, gets the background, the listeners and
                    // drag; west and east keep just the blank image.
                    if (smart.getColumn() == 0) {
                        cardLayout.imgBgCardResId = R.drawable.bg_card;
                        cardLayout.cardTouchListener = NineGameFragmentController.this.cardTouchListener;
                        cardLayout.cardClickListener = NineGameFragmentController.this.cardClickListener;
                        cardLayout.cardFocusListener = NineGameFragmentController.this.cardFocusListener;
                        cardLayout.supportDragMode = true;
                        cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
                    }
                    break;
            }
            return cardLayout;
        }

        /**
         * Columns 0, 1 and 2 map to the south, west and east containers.
         */
        private int getContId(int numColumn) {
            switch (numColumn) {
                case 0:
                    return R.id.view_card_players_south;
                case 1:
                    return R.id.view_card_players_west;
                case 2:
                    return R.id.view_card_players_east;
                default:
                    return 0;
            }
        }

        /**
         * Columns 0 to 3 each get their own blank image; any other column falls back to blankcard.
         */
        private String getBlankImageName(int column) {
            switch (column) {
                case 0:
                    return "c9s1";
                case 1:
                    return "c9s3";
                case 2:
                    return "c9s2";
                case 3:
                    return "c9s4";
                default:
                    return "blankcard";
            }
        }
    }
}
