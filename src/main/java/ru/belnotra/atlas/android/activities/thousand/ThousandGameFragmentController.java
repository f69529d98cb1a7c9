/*
 * Builds and drives the 1000 game board. It inflates the board layout, registers its views and ads
 * with the GameScreenController, and decides which CardLayout shows each group of cards.
 * getInstance caches one instance per screen controller under key 1. FillCardContainer maps a
 * Smart's name and column to a layout and wires in the touch, click and focus listeners held here,
 * which onLockGameArena locks and unlocks together. setModeCardContainerCenter forwards a mode to
 * the centre layout on the UI thread.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collection;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.atlas.android.g4.widget.CardLayoutCenterThousand;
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

/**
 * Контроллер, ответственный за игровое поле 
 * игры <b>1000</b>
 */
public class ThousandGameFragmentController extends FragmentController {
    
    /**
     * Creates the controller lazily and stores it in gsc.fragmenControllers, so every call with
     * the same gsc returns the same instance.
     */
    public static ThousandGameFragmentController getInstance(
                                                  GameScreenController gsc) {
        
        // 1 - ключ контроллера игрового поля
        IFragmentController fragmentController 
                = gsc.fragmenControllers.get(1);
        if (fragmentController == null)
        {
            fragmentController 
                = new ThousandGameFragmentController(gsc);
            gsc.fragmenControllers.put(1, 
                                              fragmentController);
        }
        // The cast assumes only this class is ever stored under key 1; any other type there throws
        // ClassCastException.
        return (ThousandGameFragmentController) fragmentController;
    }
    
    /** метка в журнале */
    private static final String TAG 
            = "ThousandGameFragmentController";
    
    /**
     * Only the south hand, column 0, gets this focus listener.
     */
    private final CardFocusListener cardFocusListener 
            = new CardFocusListener();
    
    /** обработчик прикосновения к карте */
    private final CardTouchListener cardTouchListener;
    
    /** слушатель одиночного клика по карте */
    private final CardClickListener cardClickListener;
    
    /** 
     * Слушатель клика по карте, 
     * находящейся в <em>домашней куча</em> 
     */
    private final CardClickListener homeCardClickListener;
    
    /**
     * Null until onCreateView runs, which is why setModeCardContainerCenter checks it.
     */
    private CardLayoutCenterThousand mCardLayoutCenter;
    
    /**
     * Protected so that instances come through getInstance. The listeners are built once here and
     * reused for every view this controller inflates, including views inflated again later.
     */
    protected ThousandGameFragmentController(GameScreenController gsc) {
        super(gsc);
        cardClickListener = new PlayerCardClickListener(gsc);
        homeCardClickListener = new HomeCardClickListener(gsc);
        cardTouchListener = new CardTouchListener(gsc);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, 
                                    ViewGroup container, 
                                    Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        
        final View view 
                = inflater.inflate(R.layout.thousand_game_screen_v1g4, container, false);
        // Card views are looked up under view_game_screen, while the arena is found from the
        // inflated root.
        ViewGroup mainView = (ViewGroup) view.findViewById(R.id.view_game_screen);
        mCardLayoutCenter = (CardLayoutCenterThousand) 
                                mainView.findViewById(R.id.view_card_center);
        
        // The main view is registered under the game fragment's id.
        gsc.setMainView(gsc.getGameFragmentId(), mainView);
        gsc.setGameArenaView((ViewGroup) view.findViewById(R.id.gameArena));
        
        Activity activity = getActivity();
        String adunitid = activity.getString(R.string.adunitid_thousand_game);

        // идентификаторы реклам 
        // привязаны к макетам
        adController.add(new AdContainer(activity, 
                                         mainView, 
                                         adunitid, 
                                         R.id.portraitAdCont, 
                                         1));
        adController.add(new AdContainer(activity, 
                                         mainView, 
                                         adunitid, 
                                         R.id.landscapeAdCont, 
                                         2));
        
        // The interstitial ad uses its own unit id and a skip count taken from the game's custom
        // settings.
        adController.add(new 
                InterstitialAdContainer(activity, 
                                        activity.getString(R.string.adunitid_interstitial), 
                                        gsc.getGameCustom().interstitialAdSkeepCount()));
        
        // Ads are created for the orientation in effect when the view is created.
        adController.create(getResources().getConfiguration().orientation);
        
        return view;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The same touch listener serves the south hand and every move container, so this single
        // cancel covers all of them.
        cardTouchListener.onCancel();
    }
    
    @Override
    public void onLockGameArena(boolean lock) {
        super.onLockGameArena(lock);
        // One lock flag covers touch, single clicks and the controller's shared double-click
        // listener together.
        cardTouchListener.setLockTouch(lock);
        cardClickListener.setLockTouch(lock);
        gsc.getCardDoubleClickListener().setLockTouch(lock);
    }
    
    public Runnable createFillCardContainerAction(Collection<Smart> smarts,
            Runnable drawCompletedAction) {
        // Requires gsc to be a ThousandActivityController; otherwise the cast throws.
        return new FillCardContainer(
                        (ThousandActivityController) gsc, 
                        smarts, 
                        drawCompletedAction);
    }
    
    /**
     * Информировать расшаренный <em>CardLayout</em>,
     * который на центре игрового поля,
     * какой иметь режим.
     * <p/>Состояние, когда игрок играет обязательно
     * только двумя картами (<code>true</code>) и
     * когда карт должно быть 3. 
     * @param mode режим в CardLayout
     */
    public void setModeCardContainerCenter(final boolean mode) {
        // The check runs on the caller's thread, so before the view exists the mode is dropped
        // rather than queued.
        if (mCardLayoutCenter != null)
        {
            // CardLayout is a view, so setMode is posted to the UI thread whichever thread calls
            // in.
            getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mCardLayoutCenter.setMode(mode);
                }
            });
        }
    }
    
    private final class FillCardContainer 
                            extends FillCardContainerUiTask {

        ThousandActivityController mTac;
        
        public FillCardContainer(ThousandActivityController tac, 
                                        Collection<Smart> smarts, 
                                        Runnable drawCompletedAction) {
            super(tac, smarts, drawCompletedAction);
            mTac = tac;
        }
        
        @Override
        protected CardLayout getCardLayout(Smart smart) {
            // Stays null for a Smart name that no case matches.
            CardLayout cardLayout = null;
            
            switch (smart.getName()) {
            // карты игроков
            case Smart.SMART_NAME_PLAYER:
                // Column 0 is the south hand. getContId, getMoveContId and getTrickContId map
                // columns to south, west and east in the same way, so a column's hand, move and
                // trick views all belong to one seat.
                cardLayout 
                        = (CardLayout) mainView.findViewById(
                                        getContId(smart.getColumn()));
                cardLayout.blankImageNameDef = "blankcard";
                if (smart.getColumn() == 0)
                {
                    // Only the south hand gets the card background, the touch, click and focus
                    // listeners and drag support. Drag mode is off when the config allows moves by
                    // click only.
                    cardLayout.imgBgCardResId = R.drawable.bg_card;
                    cardLayout.cardTouchListener = cardTouchListener;
                    cardLayout.cardClickListener = cardClickListener;
                    cardLayout.cardFocusListener = cardFocusListener;
                    
                    cardLayout.supportDragMode = true;
                    cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
                }
                else
                {
                    // The west and east hands take focus and handle touch themselves, without any
                    // card listeners.
                    cardLayout.setFocusable(true);
                    cardLayout.setFocusableInTouchMode(true);
                    
                    final int smartId = smart.getId();
                    cardLayout.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Masking drops the pointer-index bits, so multi-touch actions compare
                            // as their base action.
                            int action = event.getAction() & MotionEvent.ACTION_MASK;
                            switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                // The player's bar hides while a finger is down or moving and
                                // reappears on any other action, such as up or cancel. Returning
                                // true consumes every event.
                                mTac.setVisibilityPlayerBar(smartId, false);
                                break;
                            default:
                                mTac.setVisibilityPlayerBar(smartId, true);
                            }
                            return true;
                        }
                    });
                }
                break;
            
            // карты хода
            case Smart.SMART_NAME_HOME:
                cardLayout 
                        = (CardLayout) mainView.findViewById(
                                getMoveContId(smart.getColumn()));
                // Move containers drag like the south hand but have no card click listener. A
                // click on their first child, which must be an ImageView, goes to
                // homeCardClickListener.
                cardLayout.imgBgCardResId = R.drawable.bg_card;
                cardLayout.blankImageNameDef = "blankcard";
                
                cardLayout.supportDragMode = true;
                cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
                
                cardLayout.cardTouchListener = cardTouchListener;
                
                ImageView blankView = (ImageView) cardLayout.getChildAt(0);
                blankView.setOnClickListener(homeCardClickListener);
                break;
            
            // взятки
            case Smart.SMART_NAME_TRICK:
                cardLayout 
                        = (CardLayout) mainView.findViewById(
                                getTrickContId(smart.getColumn()));
                // Trick piles only get the blank image name and receive no listeners.
                cardLayout.blankImageNameDef = "blankcard";
                break;
            }
            
            return cardLayout;
        }
        
        /**
         * Any column other than 0, 1 or 2 yields 0 as the view id; the two methods below do the
         * same.
         */
        int getContId(int numColumn) {
            int contId = 0;
            switch (numColumn) {
            case 0:
                contId = R.id.view_card_players_south;
                break;
            case 1:
                contId = R.id.view_card_players_west;
                break;
            case 2:
                contId = R.id.view_card_players_east;
                break;
            }

            return contId;
        }
        
        int getTrickContId(int numColumn) {
            int trickContId = 0;
            
            switch (numColumn) {
            case 0:
                trickContId = R.id.trickCardsPlayer_south;
                break;
            case 1:
                trickContId = R.id.trickCardsPlayer_west;
                break;
            case 2:
                trickContId = R.id.trickCardsPlayer_east;
                break;
            }
            return trickContId;
        }

        int getMoveContId(int numColumn) {
            int moveContId = 0;
            
            switch (numColumn)
            {
            case 0:
                moveContId = R.id.moveSouthCont;
                break;
            case 1:
                moveContId = R.id.moveWestCont;
                break;
            case 2:
                moveContId = R.id.moveEastCont;
                break;
            }
            
            return moveContId;
        }
    }
}
