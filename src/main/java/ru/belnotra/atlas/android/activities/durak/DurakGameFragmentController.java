/*
 * Builds the Durak game screen fragment and fills it with card containers. It inflates the layout,
 * registers the main and arena views with the screen controller, and adds two orientation banners
 * plus an interstitial. Once the activity exists, it starts the game manager. The card listeners
 * made in the constructor are shared: the nested fill task gives them to player 0's container, and
 * onLockGameArena locks them together. The fill task hides every opponent slot, then shows only
 * seated ones and links each home pile to its attack pile. Landscape top-row spacing is recomputed
 * after a delay and on every configuration change.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import java.util.Collection;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AdContainer;
import ru.belnotra.atlas.android.activities.InterstitialAdContainer;
import ru.belnotra.atlas.android.g4.activities.FillCardContainerUiTask;
import ru.belnotra.atlas.android.g4.widget.CardLayoutHomeDurak;
import ru.belnotra.atlas.android.g4.widget.CardLinearLayout;
import ru.belnotra.atlas.android.game.durak.DurakSmart;
import ru.belnotra.cardsdk.android.g4.widget.BlankView;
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

public class DurakGameFragmentController extends FragmentController
{
	private static final String TAG = "DurakGameFragmentController";

	/**
	 * Value in dp, used only when player 1's blank view has no height; it is multiplied by the
	 * display density, so at density 2 it becomes -90 px.
	 */
	private static final float PLAYER_EW_CONT_MARGIN = -45f;
	
	/**
	 * Given to player 0's card layout by FillCardContainer, cancelled in onPause and locked
	 * together with the arena.
	 */
	private CardTouchListener cardTouchListener;
	private CardClickListener cardClickListener;
	private CardFocusListener cardFocusListener;
	/**
	 * Set on the first child image of each home card layout, not on player cards, and
	 * onLockGameArena does not lock it.
	 */
	private CardClickListener homeCardClickListener;
	
	protected DurakGameFragmentController(GameScreenController gsc)
	{
		super(gsc);
		this.cardTouchListener = new CardTouchListener(gsc);
		this.cardClickListener = new PlayerCardClickListener(gsc);
		this.cardFocusListener = new CardFocusListener();
		this.homeCardClickListener = new HomeCardClickListener(gsc);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreateView");
		
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// root itself.
		final View rootView = inflater.inflate(R.layout.durak_game_screen_v1g4, container, false);
		
		final ViewGroup mainView = (ViewGroup) rootView.findViewById(R.id.view_game_screen);
		
		// setNordTablePlaersLayout later reads this view back through gsc.getGameMainView(), so it
		// must be registered before any layout adjustment runs.
		gsc.setMainView(gsc.getGameFragmentId(), mainView);		
		gsc.setGameArenaView((ViewGroup) rootView.findViewById(R.id.gameArena));
				
		Activity activity = getActivity();
		
		String adunitid = activity.getString(R.string.adunitid_durak_game);
		// Each banner container is tied to one orientation and both share one ad unit id; create()
		// below receives the current orientation.
		adController.add(new AdContainer(activity, mainView, adunitid, R.id.portraitAdCont, Configuration.ORIENTATION_PORTRAIT));
		adController.add(new AdContainer(activity, mainView, adunitid, R.id.landscapeAdCont, Configuration.ORIENTATION_LANDSCAPE));
		// The interstitial takes its skip count from the game's custom settings.
		adController.add(new InterstitialAdContainer(activity, activity.getString(R.string.adunitid_interstitial), gsc.getGameCustom().interstitialAdSkeepCount()));
        
        adController.create(getResources().getConfiguration().orientation);
        
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.v(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Runs after super.onActivityCreated, so the game manager starts only once the fragment's
		// activity has been created.
		gsc.onStartGameManager();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		cardTouchListener.onCancel();
	}
	
	@Override
	public void onLockGameArena(boolean isLock)
	{
		super.onLockGameArena(isLock);
		// Touch, single-click and double-click handling are locked together; the focus and
		// home-click listeners keep working.
		cardTouchListener.setLockTouch(isLock);
		cardClickListener.setLockTouch(isLock);
		gsc.getCardDoubleClickListener().setLockTouch(isLock);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Recomputes the top-row offset for the new orientation; in portrait the margin is reset
		// to 0.
		setNordTablePlaersLayout(newConfig);
	}
	
	// In landscape, shifts the top players row up by the space player 1's blank card takes beyond the avatar block
	private void setNordTablePlaersLayout(Configuration config)
	{	
		// Stays 0 in portrait and when the blank card fits within the avatar block, which clears
		// any earlier negative offset.
		int margin = 0;		
		final View mainView = gsc.getGameMainView();
			
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
			final CardLayout cardLayout = (CardLayout) mainView.findViewById(R.id.cardsContPlayer_1);
			final BlankView blankView = cardLayout.blankView;
			
			float hBlankView = 0;
			int paddingBottom = 0;
			
			// With no blank view the height stays 0 and the fixed fallback margin is used instead.
			if(blankView != null)
				{
				hBlankView = blankView.getHeight();
				paddingBottom = blankView.getPaddingBottom(); 
				}
			
			// A zero height (no blank view, or not yet laid out) takes the else branch: round(-45
			// × density).
			if(hBlankView != 0)
				{
				final Resources res = getResources();
				int nomHeight = res.getDimensionPixelOffset(R.dimen.game_arena_avatar_size); 				
				int marginBottom = res.getDimensionPixelOffset(R.dimen.durak_bar_cont_margin_bottom);
				
				// Example: avatar 48 px, bottom margin 8, padding 4 gives 60; a 90 px blank card
				// yields margin -30, while a 55 px card leaves margin 0.
				int avatarContH = nomHeight + marginBottom + paddingBottom;
				
				if(hBlankView > avatarContH) 
					{ 					
					margin = Math.round(hBlankView - avatarContH);
					margin *= -1;
					}	
				}
			else margin = Math.round((PLAYER_EW_CONT_MARGIN) * App.i().getDensity());
			}
		
		View view = mainView.findViewById(R.id.nordTablePlaers);
		
		ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
		
		// Only the top margin is set, and the other three margins are overwritten with 0.
		params.setMargins(0, margin, 0, 0);
		
		// requestLayout makes the changed margin take effect on the next layout pass.
		view.requestLayout();
	}
	
	public static DurakGameFragmentController getInstance(GameScreenController gsc)
	{
		// Key 1 of the controller map caches the instance, so repeated calls return the same
		// controller; any other type stored at key 1 would fail the cast below.
		IFragmentController iFragmentController = gsc.fragmenControllers.get(1);
		if(iFragmentController == null)
		{
			iFragmentController = new DurakGameFragmentController(gsc);
			gsc.fragmenControllers.put(1, iFragmentController);
		}
		
		return (DurakGameFragmentController) iFragmentController;		
	}
	
	public Runnable createFillCardContainerAction(Collection<Smart> smarts, Runnable drawCompletedAction)
	{
		// The returned Runnable builds the containers for the given smarts and passes
		// drawCompletedAction to the base task.
		return new FillCardContainer(gsc, smarts, drawCompletedAction);
	}
	
	private final class FillCardContainer extends FillCardContainerUiTask
	{
		/**
		 * The opponent branch of getCardLayout dereferences this table, so initCardContainers must
		 * have assigned it first.
		 */
		private TableLayout tostContPlayer_1_3;
				
		public FillCardContainer(GameScreenController gameScreenController, Collection<Smart> smarts, Runnable drawCompletedAction) 
		{		
			super(gameScreenController, smarts, drawCompletedAction);
		}		
		@Override
		protected CardLayout getCardLayout(Smart smart)
		{
			// Any smart name not handled by the switch returns null.
			CardLayout cardLayout = null;
			
			switch (smart.getName())
				{
				case Smart.SMART_NAME_DECK: 
					cardLayout = (CardLayout) mainView.findViewById(R.id.deckCardsCont);
					cardLayout.blankImageNameDef = "blankcard";				
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					break;
					
				case Smart.SMART_NAME_HOME: 
					
					final CardLinearLayout centrCont = (CardLinearLayout) mainView.findViewById(R.id.homeCardsCont);					
					// Home piles are the children of homeCardsCont, indexed by the smart's column.
					cardLayout = (CardLayout) centrCont.getChildAt(smart.getColumn());					
					cardLayout.blankImageNameDef = "blankcard";				
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					
					// The home layout's first child is cast to an ImageView and receives the home
					// click listener.
					final ImageView bvHomeCardsCont = (ImageView) cardLayout.getChildAt(0);					
					bvHomeCardsCont.setOnClickListener(homeCardClickListener);
					break;
					
				case Smart.SMART_NAME_TRASH:
					cardLayout = (CardLayout) mainView.findViewById(R.id.trashCards);
					cardLayout.blankImageNameDef = "blankcard";
					cardLayout.imgBgCardResId = R.drawable.bg_card;
					break;
					
				case Smart.SMART_NAME_PLAYER: 
					// The container id is resolved by name, e.g. column 2 looks up
					// cardsContPlayer_2.
					cardLayout = (CardLayout) mainView.findViewById(getCardsContPlayerId(smart.getColumn()));
					cardLayout.blankImageNameDef = "blankcard";
					
					// Column 0 is the local player and is the only one given listeners and drag
					// support; drag mode is off when the config allows moves by click only.
					if(smart.getColumn() == 0)
					{
						cardLayout.imgBgCardResId = R.drawable.bg_card;
						cardLayout.cardTouchListener = cardTouchListener;
						cardLayout.cardClickListener = cardClickListener;
						cardLayout.cardFocusListener = cardFocusListener;
						cardLayout.supportDragMode = true;
						cardLayout.dragMode = !gameConfig.isMoveByClickOnly();
					}
					else
					{
						mainView.findViewById(getContPlayerId(smart.getColumn())).setVisibility(View.VISIBLE);
						// Table columns 0–2 hold players 1–3, so player column 3 un-collapses
						// table column 2.
						tostContPlayer_1_3.setColumnCollapsed(smart.getColumn() - 1, false);
					}
					break;
				}
			
			return cardLayout;
		}
		
		@Override
		protected void initCardContainers()
		{
			// All opponent containers start hidden and collapsed, so getCardLayout shows only the
			// columns that a player smart actually occupies.
			mainView.findViewById(R.id.contPlayer_1).setVisibility(View.GONE);
			mainView.findViewById(R.id.contPlayer_2).setVisibility(View.GONE);
			mainView.findViewById(R.id.contPlayer_3).setVisibility(View.GONE);
			
			tostContPlayer_1_3 = (TableLayout) mainView.findViewById(R.id.tostContPlayer_1_3);
			tostContPlayer_1_3.setColumnCollapsed(0, true);
			tostContPlayer_1_3.setColumnCollapsed(1, true);
			tostContPlayer_1_3.setColumnCollapsed(2, true);
			
			super.initCardContainers();
						
			// For each home smart that is not its own attack pile, links its layout to the attack
			// pile's layout; both are looked up by id in gsc.cardLayouts, so those entries must
			// already exist.
			for(Smart smart: getSmarts())
			{
				if(smart.getName() == Smart.SMART_NAME_HOME)
				{
					final DurakSmart ds = (DurakSmart) smart;
					
					final int idAttackHomeSmart = ds.getAttackHomeSmart().getId();
					
					if(ds.getId() != idAttackHomeSmart)
					{					
						final CardLayoutHomeDurak cardLayoutAttackHomeSmart = (CardLayoutHomeDurak) gsc.cardLayouts.get(idAttackHomeSmart);
						final CardLayoutHomeDurak cardLayoutHomeSmart = (CardLayoutHomeDurak) gsc.cardLayouts.get(ds.getId());
						cardLayoutHomeSmart.setRelativeContainer(cardLayoutAttackHomeSmart);						
					}	
				}
			}
			
			// The one-second delay lets the blank view get a height; the null check skips the
			// adjustment if the fragment lost its activity meanwhile.
			mainView.postDelayed(new Runnable() 
			{				
				@Override
				public void run() 
				{
					Activity activity = getActivity();
					if(activity != null) setNordTablePlaersLayout(activity.getResources().getConfiguration());					
				}
			}, 1000);
		}
		
		private int getCardsContPlayerId(int numColumn)
		{
			// The resource id is found at runtime from the column number through
			// Resources.getIdentifier.
			return getActivity().getResources().getIdentifier("cardsContPlayer_" + numColumn, "id", getActivity().getPackageName());
		}
		
		private int getContPlayerId(int numColumn)
		{
			return getActivity().getResources().getIdentifier("contPlayer_" + numColumn, "id", getActivity().getPackageName());
		}		
	}
}
