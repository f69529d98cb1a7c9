/*
 * Connects a card-game screen to Android and to Google Play Games sign-in, achievements and
 * leaderboards, and also handles game-switching menus, hardware keys, confirmation dialogs,
 * sounds, and theme or language changes. When sign-in succeeds, an invitation for a different game
 * switches to that game; otherwise the player info is shown and pending scores and achievements
 * are flushed through pushAccomplishments. Menu choices go through appMenuSelected to
 * switchAnotherGame or to the game start paths. Dialog answers come back through onClick, keyed by
 * the DIALOG_ ids. The network receiver is registered in onResume and unregistered in onPause, so
 * those two calls must stay paired. The nested Runnables draw the in-arena game dialog and the
 * "your move" text.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.example.games.basegameutils.GameHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.BackgroundGameTools;
import ru.belnotra.atlas.android.preference.ProfilesSettingsFragment;
import ru.belnotra.atlas.android.preference.SettingsNotFullScreenActivity;
import ru.belnotra.atlas.android.receivers.NetworkChangeReceiver;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivityController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.game.AccomplishmentsOutbox;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameDialog;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Status;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Abstract base for a game screen that listens for both MediaPlayer completion and GameHelper
 * sign-in events; subclasses may override getLeaderboardId and getCardsView, which return null
 * here.
 */
public abstract class AndroidActivityController extends GameScreenController implements MediaPlayer.OnCompletionListener, GameHelper.GameHelperListener
{
    @Override
    public void onSignInFailed()
    {
        // A failed sign-in brings the sign-in button back so the user can retry by hand.
        menuManager.setShowSignInButton(true);
    }

    @Override
    public void onSignInSucceeded()
    {  
        //  Если нас пригласили в мультиплеер другой игры
    	GameHelper gameHelper = mController.getGameHelper();
    	// Without a GameHelper nothing happens: no player info is set and nothing is pushed.
    	if(gameHelper != null){
	    	Invitation invitation = gameHelper.getInvitation();
	    	// An invitation whose variant differs from this game's id is matched against
	    	// AndroidController.GAMES_ID_MULTIPLAYER; a match switches games and returns early, so
	    	// player info and pushAccomplishments are skipped on this screen.
	    	if(invitation != null && invitation.getVariant() != getGameId()){
	    		for(int gameId : AndroidController.GAMES_ID_MULTIPLAYER){
	    			if(gameId == invitation.getVariant()){
	    				restartActivity = true;
	    				switchAnotherGame(getController(), gameId);
	    				return;
	    			}
	    		}
	    		// An unknown variant is only logged, and control falls through to the normal
	    		// signed-in handling below.
	    		Log.w(TAG, "Multiplayer game not found. Variant=" + invitation.getVariant());
	    	}
			
			// Reset on every normal sign-in, so the flag is true only right after the invitation
			// branch above has switched games.
			restartActivity = false;
	  		menuManager.setShowSignInButton(false);
	  		GoogleApiClient apiClient = gameHelper.getApiClient();
	  		
	  		Player p = Games.Players.getCurrentPlayer(apiClient);
	  		String name;
	  		// The current player can be null; the menu then shows "???" and gets a null icon URI
	  		// instead of failing.
	  		if (p == null) {
	  			Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
	  			name = "???";
	  		} else {
	  			name = p.getDisplayName();
	  		}
	  		
	  		menuManager.setPlayerInfo(name, p == null ? null : p.getIconImageUri());
	  		
	  		//  Рассылаем отложеные достижения
	  		pushAccomplishments();
    	}
    }
    
    /**
     * Starts the interactive sign-in flow; the result arrives later through onSignInSucceeded or
     * onSignInFailed. Does nothing when no GameHelper exists.
     */
    public void onSignInButtonClicked() {
    	GameHelper gameHelper = mController.getGameHelper();
    	
    	if(gameHelper != null){
    		gameHelper.beginUserInitiatedSignIn();
    	}
    }
    
    /**
     * The configuration's updateStates runs before logging out, and the sign-in button is shown
     * again even when there is no GameHelper to log out.
     */
    public void onSignOutButtonClicked() {
		mController.getConfiguration().updateStates();
		GameHelper gameHelper = mController.getGameHelper();
		if(gameHelper != null){
			gameHelper.logOut();
		}
		
		menuManager.setShowSignInButton(true);
	}
    
    public boolean isSignedIn() {
    	GameHelper gameHelper = mController.getGameHelper();
		// Reports false rather than failing when no GameHelper exists.
		return gameHelper == null ? false : gameHelper.isSignedIn();
	}
    
    /**
     * When signed in, opens the Play Games achievements screen; otherwise starts sign-in instead,
     * and the user has to ask again after signing in.
     */
    @Override
    public void onShowAchievementsRequested() {
		GameHelper gameHelper = mController.getGameHelper();
		if(gameHelper != null){
	    	GoogleApiClient apiClient = gameHelper.getApiClient();
	    	
			if (isSignedIn()) {
				Intent intent = Games.Achievements.getAchievementsIntent(apiClient);
				
				getActivity().startActivityForResult(intent, RC_UNUSED);
			} else {
				gameHelper.beginUserInitiatedSignIn();
			}
		}
	}

    @Override
	public void onShowLeaderboardsRequested(View v) {
    	GameHelper gameHelper = mController.getGameHelper();
		// Signed in: with no leaderboard id, opens the list of all leaderboards at once; with an
		// id, offers a popup that chooses between that board and the full list. Not signed in:
		// starts sign-in.
		if (gameHelper != null) {
			if (isSignedIn()) {
				String leaderboardId = getLeaderboardId();
				GoogleApiClient apiClient = gameHelper.getApiClient();
				
				// Both intents are built before the id check and are final so the anonymous popup
				// listener can capture them.
				final Intent allLeadboardsIntent = Games.Leaderboards.getAllLeaderboardsIntent(apiClient);
				final Intent leadboardIntent = Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardId);
				
				if (Utilites.isEmptyOrNull(leaderboardId)) {
					getActivity().startActivityForResult(allLeadboardsIntent, RC_UNUSED);
				}
				else{
					PopupMenu popup = new PopupMenu(getActivity(), v);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.leadderboards_mode, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					    @Override
					    public boolean onMenuItemClick(MenuItem item) {
					        // Every click is reported as handled, including unknown item ids,
					        // which do nothing.
					        switch (item.getItemId()) {
					            case R.id.leaderboards_selcted:
					            	getActivity().startActivityForResult(leadboardIntent,
											RC_UNUSED);
					                return true;
					            case R.id.leaderboards_all:
					            	getActivity().startActivityForResult(allLeadboardsIntent,
											RC_UNUSED);
					            	return true;
					            default :
					            	break;
					        }
					        return true;
					    }
					});
		
					popup.show();
				}
			} else {
				gameHelper.beginUserInitiatedSignIn();
			}
		}
	}
    
    /**
     * The base returns null, so unless a subclass overrides this, the leaderboards button always
     * opens the full list.
     */
    public String getLeaderboardId(){
    	return null;
    }
    
	/**
	 * Sends queued results from the game manager's outbox. It returns early when not signed in and
	 * leaves the outbox untouched, so entries wait for a later sign-in.
	 */
	public void pushAccomplishments() {
		if (!isSignedIn()) {
			return;
		}
		
		AccomplishmentsOutbox outbox = getGameManager().getOutbox();
		// The GameHelper is used without a null check because isSignedIn above returns true only
		// when one exists.
		GoogleApiClient apiClient = mController.getGameHelper().getApiClient();
		
		// A score of -1 means nothing is pending, so a pending score of 0 is still sent. After
		// submitting, the entry is set to -1 instead of being removed. Example: {a=120, b=-1}
		// submits 120 for a, then leaves {a=-1, b=-1}.
		Iterator<String> it = outbox.score.keySet().iterator();
		String id;
		int score;
		while (it.hasNext()) {
			id = it.next();
			score = outbox.score.get(id);
			if (score > -1) {
				Games.Leaderboards.submitScore(apiClient, id, score);
				outbox.score.put(id, -1);
				Log.d(TAG, "submitScore  leaderboardId=" + id + " score=" + score);
			}
		}
		
		// Step counts work the same way, with 0 meaning nothing is pending: {x=3} sends an
		// increment of 3 and leaves {x=0}.
		it = outbox.achievementSteps.keySet().iterator();
		while (it.hasNext()) {
			id = it.next();
			int  numSteps = outbox.achievementSteps.get(id);
			if (numSteps > 0) {
				Games.Achievements.increment(apiClient, id, numSteps);
				outbox.achievementSteps.put(id, 0);
				Log.d(TAG, "incrementAchievemen  achievementId=" + id + " achievementSteps=" + numSteps);
			}
		}
		
		// Unlocked entries are removed through the iterator itself, which is the only way to drop
		// map entries while walking its key set. Entries set to false stay in the map.
		it = outbox.achievementUnlocks.keySet().iterator();
		while (it.hasNext()) {
			id = it.next();
			boolean achive = outbox.achievementUnlocks.get(id);
			if (achive) {
				Games.Achievements.unlock(apiClient, id);
				it.remove();
				Log.d(TAG, "unlockAchievemen  achievementId=" + id);
			}
		}
	}

	private static final String TAG = "AndroidActivityController";
    /**
     * RC_UNUSED is the request code for every startActivityForResult call in this class.
     */
    final int RC_RESOLVE= 5000;
	final int RC_UNUSED = 5001;
    
    /**
     * The same Controller that is passed to super; it supplies the GameHelper, configuration and
     * customization used throughout.
     */
    private Controller mController;
    /**
     * Created in the constructor as a DrawerMenuManager; menu, action bar and sign-in button state
     * are all handled through it.
     */
    protected IMenuManager menuManager;

    /**
     * Set by onSignInSucceeded: true right after it switches to another game for an invitation,
     * false after a normal sign-in.
     */
    protected boolean restartActivity;

    /**
     * Registered in onResume and unregistered in onPause, so the receiver is only active while the
     * screen is in the foreground.
     */
    private final NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver();
	
	/**
	 * Menu item ids that appMenuSelected maps to AndroidController game ids; getMenuGameItems
	 * creates items with these ids.
	 */
	public static final int MENU_SOLITAIRE_ID = 1001;
	public static final int MENU_SPIDER_ID = 1002;
	public static final int MENU_FREECELL_ID = 1003;
	public static final int MENU_NINE_ID = 1004;
	public static final int MENU_THOUSAND_ID = 1005;
	public static final int MENU_DURAK_ID = 1006;
	public static final int MENU_PYRAMID_ID = 1007;
	
	/**
	 * DIALOG_ values are the ids given to AlertDialogFragment.Builder.setId; onClick receives the
	 * same id back and chooses its branch by it.
	 */
	public static final int DIALOG_GAME_OVER = 2;
    public static final int DIALOG_GAME_OVER2 = 3;
    
    static final int DIALOG_NEWGAME = 0;
    static final int DIALOG_RESTART = 1;
    
    public static final int DIALOG_STATSTIC_RESET = 4;
    public static final int DIALOG_STATSTIC = 5;
    
    public static final int DIALOG_START_NEXT_FAZE = 6;
    
    /**
     * Taken from the controller and used by both showToast overloads.
     */
    private final DisplayManager dm;
    
    private Resources res;
    
    /**
     * An invisible, disabled item used by setMenuItemsMultipleOfFour to pad menu lists.
     */
    public final ListMenuItem blankMenuItem;
    
    /**
     * Also invisible and disabled; its icon comes from the current theme instead of a fixed
     * drawable.
     */
    public final ListMenuItem blankActionBarItem;
    
    /**
     * menuManager and res are assigned here, before the blank items are built and before any other
     * method can use them.
     */
    public AndroidActivityController(Controller controller, Activity activity){
    	super(controller, activity);
    	
    	mController = controller;
    	dm = controller.getDisplayManager();
    	menuManager = new DrawerMenuManager(this);
    	res = activity.getResources();
    	blankMenuItem = new ListMenuItem(MENU_BLANK_ID, res.getString(R.string.menu_new_game), R.drawable.ic_menu_newgame).setVisible(false).setEnable(false);
    	
    	// Index 2 of R.styleable.Theme supplies the icon resource, with 0 if the theme leaves it
    	// unset. The TypedArray is recycled right after the read, as the platform requires.
    	TypedArray a = activity.obtainStyledAttributes(R.styleable.Theme);
    	blankActionBarItem = new ListMenuItem(MENU_BLANK_ID, null, a.getResourceId(2, 0)).setVisible(false).setEnable(false);
    	a.recycle();
    }
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Appends the shared blankMenuItem until the size divides by four; for example 6 items gain 2
     * to make 8, while 0 or 4 items are left unchanged. The list must accept add, and the same
     * instance is added every time.
     */
    public void setMenuItemsMultipleOfFour(List<ListMenuItem> menuItems){
    	for(;;){
    		if(menuItems.size() % 4 > 0){
    			menuItems.add(blankMenuItem);
    		}
    		else break;
    	}
    }
    
    /**
     * Walks R.array.games_name in order and, for each entry equal to one of seven game-name
     * strings, adds a menu item (disabled for currentGameId) and an index from 0 to 6. Either list
     * may be null to skip it, and names that match none are ignored. Example: an array of
     * [solitaire, durak] yields indexes [2, 3] and two items in that order.
     */
    public static void getMenuGameItems(Context context,
    		List<ListMenuItem> menuItems,
    		List<Integer> availableGamesId,
    		int currentGameId){
    	
    	Resources res = context.getResources();
    	String[] gamesName = res.getStringArray(R.array.games_name);
    	
    	String gameName;
    	for(int i = 0; i < gamesName.length; i++){
    		gameName = gamesName[i];
    		
			// Matching compares the full localized strings, so each array entry must equal the
			// matching game_name_ resource exactly.
			if(res.getString(R.string.game_name_nine).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_NINE_ID, res.getString(R.string.nine_game_name), R.drawable.ic_menu_nine).setEnable(currentGameId != AndroidController.GAME_ID_NINE));
				if(availableGamesId != null)
					availableGamesId.add(0);
			}
			else if(res.getString(R.string.game_name_thousand).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_THOUSAND_ID, res.getString(R.string.thousand_game_name), R.drawable.ic_menu_thousand).setEnable(currentGameId != AndroidController.GAME_ID_THOUSAND));
				if(availableGamesId != null)
					availableGamesId.add(1);
			}
			else if(res.getString(R.string.game_name_solitaire).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_SOLITAIRE_ID, res.getString(R.string.solit_game_name), R.drawable.ic_menu_solitaire).setEnable(currentGameId != AndroidController.GAME_ID_SOLITAIRE));
				if(availableGamesId != null)
					availableGamesId.add(2);
			}
			else if(res.getString(R.string.game_name_durak).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_DURAK_ID, res.getString(R.string.durak_game_name), R.drawable.ic_menu_durak).setEnable(currentGameId != AndroidController.GAME_ID_DURAK));
				if(availableGamesId != null)
					availableGamesId.add(3);
			}
			else if(res.getString(R.string.game_name_spider).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_SPIDER_ID, res.getString(R.string.spider_game_name), R.drawable.ic_menu_spider).setEnable(currentGameId != AndroidController.GAME_ID_SPIDER));
				if(availableGamesId != null)
					availableGamesId.add(4);
			}
			else if(res.getString(R.string.game_name_freecell).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_FREECELL_ID, res.getString(R.string.freecell_game_name), R.drawable.ic_menu_freecell).setEnable(currentGameId != AndroidController.GAME_ID_FREECELL));
				if(availableGamesId != null)
					availableGamesId.add(5);
			}
			else if(res.getString(R.string.game_name_pyramid).equals(gameName)){
				if(menuItems != null)
					menuItems.add(new ListMenuItem(AndroidActivityController.MENU_PYRAMID_ID, res.getString(R.string.pyramid_game_name), R.drawable.ic_menu_pyramid).setEnable(currentGameId != AndroidController.GAME_ID_PYRAMID));
				if(availableGamesId != null)
					availableGamesId.add(6);
			}
    	}
    }

    
    /**
     * Static version with no same-game check: it stores the selection, shows that game's main
     * screen from ac, and then finishes ac's activity.
     */
    public static void startAnotherGame(Controller controller, IActivityController ac, int gameId){  
    	int screenId = controller.getCustomization().getGameCustom(gameId).getMainScreenId();
    	
		controller.getConfiguration().setSelectedGame(gameId);
		controller.showScreen(ac, screenId);
		ac.getActivity().finish();
   }
    
    /**
     * Does nothing if gameId is already the selected game. Otherwise it closes the menu and
     * finishes the current activity, then stores the selection and shows the new game's main
     * screen.
     */
    public void switchAnotherGame(Controller controller, int gameId){  
    	int screenId = controller.getCustomization().getGameCustom(gameId).getMainScreenId();
    	
    	if(controller.getConfiguration().getSelectedGame() != gameId){ // another game
			onMenu(false);
			getActivity().finish();
			
			controller.getConfiguration().setSelectedGame(gameId);
			controller.showScreen(this, screenId);
    	}
    }
    
    @Override
    public void updateConfiguration(Configuration newConfig) {
    	// The menu manager always gets the new orientation; the language check follows.
    	super.updateConfiguration(newConfig);
    	
    	menuManager.updateConfiguration(newConfig.orientation);
    	
    	  //  Смена языка
    	String oldLanguage = getController().getConfiguration().getLanguage();
  	  	String newLanguage = newConfig.locale.getLanguage();
			  		
      	// A null stored language never equals the new one, so it counts as a change: the menu is
      	// destroyed and the locale is reapplied with App's redefined languages.
      	if(!newLanguage.equalsIgnoreCase(oldLanguage)){
      		Log.v(TAG, "onConfigurationChanged newLanguage");
      		
      		menuManager.destroyMenu();
			
			Utilites.updateLocale(getActivity(), getController(), App.i().getRedefinedLanguages());
      	}
      	// A menu that was open is opened again so it is laid out for the new orientation.
      	if(isOpenMenu()){
      		menuManager.openMenu(true, newConfig.orientation, false);
    	}
      	
      	// The game background is reapplied on every configuration change, whether or not the
      	// language changed.
      	BackgroundGameTools.setBackgroundGame((Activity)getActivity(), this);
    }

    
    @Override
    public void onGameMainView(ViewGroup mainView) {
    	super.onGameMainView(mainView);
    }
    
    /**
     * The Menu key opens the action bar first, and later presses toggle the menu. Back closes an
     * open menu; otherwise it runs action 10 (the undo item id used in setEnableUndoRedo) when
     * back is set to undo, or exits.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            	if(!isOpenActionBar())
            		openActionBar(true);
            	else
            		openMenu(!isOpenMenu());
            	
                return handled;
            case KeyEvent.KEYCODE_BACK:{
            	if(isOpenMenu()){
                	openMenu(false);
                }
            	else if(getGameConfig().isBackButtonUndo()){
            		appMenuSelected(10, null);
            	}
            	else{
            		onClickExitApp();	
            		// Returning false after onClickExitApp lets the platform go on handling the
            		// Back key.
            		return false;
            	}
            }
            	
            // Keys other than Menu and Back return false and are not consumed.
            return handled;
        }
        
        return false;
    }
    
    /**
     * In undo mode a short Back press never exits, so a long press exits and finishes the
     * activity. In other modes the long press is not consumed.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	if(App.i().DEBUG)
    		Log.v(TAG, "onKeyLongPress keyCode=" + keyCode);
        switch (keyCode) {
        	case KeyEvent.KEYCODE_BACK:{
        		if(getGameConfig().isBackButtonUndo()){
        			onClickExitApp();
        			getActivity().finish();
        			return true;
        		}
        	}
        }

        return false;
    }

	/**
	 * Заполняем поле возвращая вью для информации о игроках(правый и левый борт)
	 * @param cardsView
	 * @return правый и левый борт
	 */
	public View getCardsView(View cardsView){
		// The base fills in nothing and returns null.
		return null;
	}
	
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    	super.onCreate(activity, savedInstanceState);
    	
    	Log.d(TAG, "onCreate");
    	
    	// Runs after super.onCreate because it reads the game config and activity that the
    	// superclass prepares.
    	checkRemoteResources();
    }

    @Override
    public void onDestroy() {
    	Log.v(TAG, "onDestroy");
    	
    	// Super runs first; the menu manager is told about the destroyed activity afterwards.
    	super.onDestroy();
    	menuManager.onDestroyActivity();
    }
    
    public void onOpenActionBar(boolean open){
    	
    }

	@Override
	public void playSound(int id){
    	// Each call creates a new MediaPlayer, which onCompletion frees. MediaPlayer.create
    	// returns null on failure, and the resulting exception is caught and logged instead of
    	// crashing the game.
    	if(getGameConfig().isSound()){
    		try{
    			MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), id);
            	mediaPlayer.setOnCompletionListener(this);
            	mediaPlayer.start();
    		}
    		catch(Throwable th){
    			Log.e(TAG, "playSound error ", th);
    		}
    	}
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Freeing each player when it finishes keeps players from piling up, one per played sound.
		mp.release();
	}

	@Override
	public void showToast(int resId, int colorResId) {
		// A colorResId of 0 means no color, so null is passed to the display manager instead of a
		// resolved color.
		dm.showMessage(this, res.getString(resId), colorResId == 0 ? null : res.getColor(colorResId));
	}
	
	@Override
	public void showToast(CharSequence text) {
		dm.showMessage(this, text);
	}
	
	@Override
	public void onResume(){
		Log.v(TAG, "onResumeActivity");
		
		super.onResume();
		// Apps targeting API 24+ get CONNECTIVITY_ACTION only through a receiver registered at run time.
		getActivity().registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		menuManager.onResumeActivity();
		
		// The stored theme and language are compared with the ones this activity was built with; a
		// null language counts as English.
		int themeId = mController.getConfiguration().getThemeId();
		
		String language = mController.getConfiguration().getLanguage();
		if(language == null)
			language = Locale.ENGLISH.getLanguage();
		
		// On a mismatch the new values are recorded first, then action bar items and the menu are
		// discarded and the activity is restarted so the theme and locale take effect.
		if(getCurrentThemeId() != themeId
				|| !language.equalsIgnoreCase(getLanguage())){
			
			Log.v(TAG, "theme=" + themeId);
			
			setCurrentThemeId(themeId);
			setLanguage(language);
	    	
			menuManager.clearActionBarItems();
			menuManager.destroyMenu();
			
			recreateActivity();
		}

	    // These still run when recreateActivity was just called, because recreation finishes the
	    // activity without returning early here.
	    checkRemoteResources();
	    
	    invalidateKeepScreenOn();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Must pair with the registration in onResume; the platform throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		getActivity().unregisterReceiver(mNetworkChangeReceiver);
	}
	
	@Override
	public boolean appMenuSelected(int itemId, View view) {
		boolean result = true;
		// The superclass gets the first chance; ids are examined here only if it did not handle
		// them.
		if(!super.appMenuSelected(itemId, view)){
			Controller controller = getController();
			
			switch (itemId){
		        // Id 100 shows the preset screen only in debug builds, but it is reported as
		        // handled either way.
		        case 100: { //  Debug
		        	if(App.i().DEBUG)
		        		controller.showScreen(this, AndroidController.PRESET_SCREEN_ID);
		        	break;
		        }
		        case MENU_NINE_ID:
		        	switchAnotherGame(getController(), AndroidController.GAME_ID_NINE);
		        	break;
		        case MENU_THOUSAND_ID:
		        	switchAnotherGame(getController(), AndroidController.GAME_ID_THOUSAND);
		        	break;
        		case MENU_SOLITAIRE_ID:
        			switchAnotherGame(getController(), AndroidController.GAME_ID_SOLITAIRE);
		        	break;
        		case MENU_SPIDER_ID:
        			switchAnotherGame(getController(), AndroidController.GAME_ID_SPIDER);
		        	break;
        		case MENU_PYRAMID_ID:
        			switchAnotherGame(getController(), AndroidController.GAME_ID_PYRAMID);
		        	break;
        		case MENU_FREECELL_ID:
        			switchAnotherGame(getController(), AndroidController.GAME_ID_FREECELL);
		        	break;
        		case MENU_DURAK_ID:
        			switchAnotherGame(getController(), AndroidController.GAME_ID_DURAK);
		        	break;
			    default:
			    	// Unhandled ids report false, so callers can treat the item as not consumed.
			    	result = false;
		    }
		}
	    	
		return result;
	}
	
	@Override
	public void openMenu(boolean open){
    	// Passes the current orientation from resources so the menu manager can lay the menu out
    	// for it.
    	menuManager.openMenu(open, res.getConfiguration().orientation, true);
    }
	
	@Override
    public void openActionBar(boolean open){
    	menuManager.openActionBar(open);
    }
	
	@Override
	public boolean isOpenMenu(){
    	return menuManager.isOpenMenu();
    }
	
	@Override
	public boolean isOpenActionBar(){
    	return menuManager.isOpenActionBar();
    }
	
	@Override
	public void setEnableUndoRedo(boolean undo, boolean redo){
		// Action bar items 10 and 11 are the undo and redo buttons; both are refreshed together on
		// the UI thread after the enable flags change.
		menuManager.getActionBarItem(10).setEnable(undo);
		menuManager.getActionBarItem(11).setEnable(redo);
		menuManager.updateActionBarOnUiThread(10, 11);
	}
	
	@Override
	public ListMenuItem getActionBarItem(int id) {
		return menuManager.getActionBarItem(id);
	}
    
	@Override
	public void updateActionBarOnUiThread(int... itemsId){
		menuManager.updateActionBarOnUiThread(itemsId);
	}

	public void onEnabledActionBarItem(boolean enable) {
		menuManager.onEnabledActionBarItem(enable);
	}
	
	
	@Override
	public void showCreditsScreen() {
		super.showCreditsScreen();
		
		ru.belnotra.cardsdk.client.configuration.Configuration config = getController().getConfiguration();
		// States are reloaded before getCredits so the balance reflects credits added elsewhere,
		// for example by onGameStopwatch.
		config.loadStates();
		int credits = config.getCredits();
		
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// getQuantityString picks the plural form for the count; with 5 credits the argument
		// becomes "5 " followed by the plural that fits 5.
		builder.append(res.getString(R.string.shop_dialog_balans, credits + " " + res.getQuantityString(R.plurals.credits, credits)));
		builder.append("\n\n");
		
		GameCustom gameCustom = getGameCustom();
    	int achievementScore = gameCustom.getAchievementScoreTimeGameNet();
    	SpannableString s = new SpannableString(res.getString(R.string.shop_dialog_note, gameCustom.getGameName(), achievementScore  + " " + res.getQuantityString(R.plurals.credits, achievementScore)));
    	int length = s.length();
    	// The note paragraph is shown at 80% of normal text size, with a span that covers the
    	// whole string.
    	s.setSpan(new RelativeSizeSpan(0.8f), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		builder.append(s);
		
		AlertDialogFragment f = new AlertDialogFragment.Builder().setMessage(builder).create();
		
		FragmentManager fm = getActivity().getFragmentManager();
		f.show(fm, "dialogCredits");
	}
	
	@Override
	public void showHelp(){
		Activity activity = getActivity();
		activity.startActivity(new Intent(activity, HelpActivity.class));
	}
	
	@Override
	public void showSettingScreen() {
	}
	
	  
    @Override
    public void setFullScreen(boolean fullScreen) {
    	ActivityControllerTools.setFullScreen(getActivity(), fullScreen);
    }
	    
    @Override
	public void newGameSelected(){
		GameManager gameManager = getGameManager();
    	if(!gameManager.isGameInProgress())
    		startGaming(0);
    	else{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder()
			  						  .setPositiveButton(R.string.dialog_yes)
			  						  .setNegativeButton(R.string.dialog_no)
			  						  .setId(DIALOG_NEWGAME)
		    		
			  						  .setMessage(R.string.dialog_confirm_newgame);
		
			AlertDialogFragment f = builder.create();
		
			FragmentManager fm = getActivity().getFragmentManager();
			f.show(fm, "dialogConfirmNewgame");
    	}
    }
    
    @Override
	public void restartGameSelected(){
		GameManager gameManager = getGameManager();
    	if(!gameManager.isGameInProgress())
    		startGaming(2);
    	else{
    		AlertDialogFragment f = new AlertDialogFragment.Builder()
    							  .setId(DIALOG_RESTART)
    							  .setMessage(R.string.dialog_confirm_restart)
    							  .setPositiveButton(R.string.dialog_yes)
    							  .setNegativeButton(R.string.dialog_no)
    							  .create();
    		
    		FragmentManager fm = getActivity().getFragmentManager();
    		f.show(fm, "confirmRestart");
    	}
    }
    
    @Override
	public void startGaming(int typeStart){
    	// The menu is closed before the game manager starts the game.
    	openMenu(false);
		
		GameManager gameManager = getGameManager();
		gameManager.startGame(typeStart);
	}

    
    
    /**
	 * Пересоздаем Активити
	 */
	public void recreateActivity(){
		Log.v(TAG, "recreateActivity");
		
		ControlledActivity activity = (ControlledActivity)getActivity();
		
		activity.release();
		for (int i = 0; i < fragmenControllers.size(); i++) {
			ControlledFragment fragment = (ControlledFragment) fragmenControllers.valueAt(i).getControlledFragment();
			if(fragment != null){
				fragment.release();
			}
		}
		
		activity.finish();
		activity.startActivity(activity.getIntent());
	}


    @Override
	public void setActivationDragMode(final boolean dragMode) {
		// Card layouts are views, so the update is posted to the UI thread; it touches only
		// non-null layouts whose supportDragMode is set.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SparseArray<CardLayout> cardLayouts = AndroidActivityController.this.cardLayouts;
		  		for(int i=0; i<cardLayouts.size(); i++){
		  			CardLayout cardLayout = cardLayouts.valueAt(i);
			  		if(cardLayout != null && cardLayout.supportDragMode)
			  			cardLayout.setActivationDragMode(dragMode);
		  		}		
			}
		});
	}


	@Override
    public void setPlayerBar(Collection<Integer> colors, Status status){
    }
	
	
	@Override
	public void onGameStopwatch(int time, int effectiveTime, int netEffectiveTime) {
		// A zero effectiveTime is skipped, which avoids dividing by zero. The percentage uses
		// integer division: net 45 of effective 60 gives 75, which earns credits if the resource
		// threshold is, say, 70. Credits are added on every call that meets the threshold.
		if(effectiveTime > 0){
			int netEffectiveTimePercent = netEffectiveTime * 100 / effectiveTime;
	    		
			int percentProug = res.getInteger(R.integer.achievement_percen_time_game_net);
			if(netEffectiveTimePercent >= percentProug){
				ru.belnotra.cardsdk.client.configuration.Configuration config = getController().getConfiguration();
				config.addCredits(getGameCustom().getAchievementScoreTimeGameNet());
			}
		}
		
		if(App.i().DEBUG)
		Log.d(TAG, "time=" + time + " effectiveTime=" + effectiveTime + " netEffectiveTime=" + netEffectiveTime + " Achievement=" + getController().getConfiguration().getCredits());
	}
    
	@Override
	public void showGameDialog(GameDialog gameDialog) {
		if(gameDialog != null){
			switch (gameDialog.getId()) {
			case 0:{ //  Автоход
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
				  						  
				builder.setId(DIALOG_START_NEXT_FAZE)
	    		
				  		.setMessage(R.string.game_dialog_auto_move)
				  		.setPositiveButton(R.string.dialog_yes)
				  		.setNegativeButton(R.string.dialog_no)
				  		.setCancelable(false);

				AlertDialogFragment f = builder.create();
			
				FragmentManager fm = getActivity().getFragmentManager();
				f.show(fm, String.valueOf(DIALOG_START_NEXT_FAZE));
				break;
			}
			default:
				break;
			}
		}
	}  
    
    
    @Override
    public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
		Activity activity = getActivity();
		
		// Routes answers by dialog id; ids without a case, and buttons without a branch, are
		// ignored.
		switch(id){
			case DIALOG_NEWGAME:{
				if(which == DialogInterface.BUTTON_POSITIVE)
					startGaming(0);
				break;
			}
			case DIALOG_RESTART:{
				if(which == DialogInterface.BUTTON_POSITIVE)
					startGaming(2);
				break;
			}
			case DIALOG_GAME_OVER:{
				if(which == DialogInterface.BUTTON_POSITIVE)
					doPositiveActionDialogGameOver();
				else if(which == DialogInterface.BUTTON_NEGATIVE){
					// Declining after a game over unlocks the game arena before the activity is
					// finished.
					onLockGameArena(false);
					activity.finish();
				}
				break;
			}
			case DIALOG_GAME_OVER2:{
				
                // Here the game is saved and started again with type 0 at once, and the ad is
                // shown with no follow-up callback.
                if(which == DialogInterface.BUTTON_POSITIVE){
                	saveGame();
                	getGameManager().startGame(0);
                	
                	onShowAd(null);
                }
                else if(which == DialogInterface.BUTTON_NEGATIVE){
                	onLockGameArena(false);
                	activity.finish();
                }
				break;
        	}
			case DIALOG_START_NEXT_FAZE:{
				GameManager gameManager = getGameManager();
				// The raw button code is forwarded, so the game manager decides what each answer
				// means.
				gameManager.onDialogAction(which);
				break;
        	}
		}
	}

    /**
     * Shows an indeterminate progress dialog and saves the game on a worker thread. In multiplayer
     * the game restarts with type 1 straight from that thread; otherwise an ad is shown on the UI
     * thread and the game restarts only from the ad's completion callback.
     */
    private void doPositiveActionDialogGameOver(){
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(res.getString(R.string.dialog_please_wait));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				saveGame();
				
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				if(isMPClient() || isMPServer()){
					getGameManager().startGame(1);
				}
				else{
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AndroidActivityController.this.onShowAd(new Runnable() {
								
					            @Override
					            public void run() {
					            	getGameManager().startGame(1);
					            }
							});
						}
					});
				}
			}
		});
		t.start();
    } 	

	
    /**
     * When a custom deck or background is selected and AtlasServicesUtil.isAtlasServicesAvailable
     * returns non-zero, both settings are reset to 0. The cached card drawables are evicted and
     * the pack's image ids are refreshed so no old design images stay in use, and then the
     * background is reapplied.
     */
    private void checkRemoteResources(){
    	GameConfig gameConfig = getGameConfig();
    	int designDeck = gameConfig.getDesignDeck();
    	int designDrawableBg = gameConfig.getBgGame();
    	
		Activity activity = getActivity();
		if((designDeck != 0 || designDrawableBg != 0) && AtlasServicesUtil.isAtlasServicesAvailable(activity) != 0){//  Необходимо очистить кеш здесь и дальше
			Cards.sCashCardDrawable.evictAll();

			gameConfig.setDesignDeck(0, null);
			Cards packOfCards = getGameManager().getPackOfCards();
			if(packOfCards != null){
				packOfCards.refreshImagesId(0, 0);
			}
			
			gameConfig.setBgGame(0, null, null);
			BackgroundGameTools.setBackgroundGame((Activity)activity, this);
		}
    }

    /**
	 * Открываем настройки профиля игрока
	 * @param smartId
	 */
	protected void showSettingProfile(int smartId){
		// Opens the settings activity with the profile fragment's class name under "class" and a
		// bundle holding smartId under "args". If editing is not allowed, a toast with no color is
		// shown instead.
		if(allowedEditProfile(smartId)){
			Activity activity = getActivity();
			Intent intent = new Intent(activity, SettingsNotFullScreenActivity.class);
   			intent.putExtra("class", ProfilesSettingsFragment.class.getName());
   			Bundle args = new Bundle();
   			args.putInt("smartId", smartId);
	    	intent.putExtra("args", args);

	   		activity.startActivity(intent);
		}
		else{
			showToast(R.string.settings_dialog_edit_profile_not_available, 0);
		}
	}

    /**
     * Draws a title, body and up to two buttons inside the game view's gameDialogCont container.
     * The public fields must be set before run, which has to execute on the UI thread because it
     * changes views.
     */
    public static class GameDialogUiTask implements Runnable {
    	

    	public int leftButtonTextId;
    	public int rightButtonTextId;
    	
    	public CharSequence title;	
    	public CharSequence bodyText;
    	
    	GameScreenController mGameScreenController;
    	
    	public GameDialogUiTask(GameScreenController gameScreenController){
    		mGameScreenController = gameScreenController;
    	}
    	
		@Override
		public void run() {
			if(App.i().DEBUG)
				Log.d(TAG, "ShowGameDialogUiTask run");
			
			// The game arena is locked before the dialog is shown.
			mGameScreenController.onLockGameArena(true);
			
			ViewGroup mainView = (ViewGroup)mGameScreenController.getGameMainView().findViewById(R.id.gameDialogCont);
			mainView.setVisibility(View.VISIBLE);
			
			View view = LayoutInflater.from(mGameScreenController.getActivity()).inflate(R.layout.game_dialog_title_text_2button, null);
			
			// Existing children are removed first, so only one game dialog is ever shown in the
			// container.
			mainView.removeAllViews();
			mainView.addView(view);
			
			View divTitleView;
			TextView titleView;

			TextView bodyTextView;
			Button leftButton;
			Button rightButton;
			
			titleView = (TextView)view.findViewById(R.id.title);
			divTitleView = (View)view.findViewById(R.id.divTitle);
			bodyTextView = (TextView)view.findViewById(R.id.bodyText);
			leftButton = (Button)view.findViewById(R.id.leftButton);
			rightButton = (Button)view.findViewById(R.id.rightButton);
			
			// A null title hides both the title and its divider.
			if(title != null){
				titleView.setVisibility(View.VISIBLE);
				divTitleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}
			else{
				titleView.setVisibility(View.GONE);
				divTitleView.setVisibility(View.GONE);
			}
			
			// A text id of 0 hides a button. The right button sends the negative code and the left
			// button sends the positive one.
			if(rightButtonTextId != 0){
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(getNegativeButtonClickListener());
				rightButton.setText(rightButtonTextId);
			}
			else
				rightButton.setVisibility(View.GONE);
				
			if(leftButtonTextId != 0){
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setOnClickListener(getPositiveButtonClickListener());
    			leftButton.setText(leftButtonTextId);
			}
			else
				leftButton.setVisibility(View.GONE);
			
			
			bodyTextView.setText(bodyText);
		}
		
		/**
		 * Listener for positive button selection.
		 */
		protected View.OnClickListener getPositiveButtonClickListener() {
			return new GameDialogButtonClickListener(mGameScreenController, DialogInterface.BUTTON_POSITIVE);
		}
		
		/**
		 * Listener for negative button selection.
		 */
		protected View.OnClickListener getNegativeButtonClickListener() {
			return new GameDialogButtonClickListener(mGameScreenController, DialogInterface.BUTTON_NEGATIVE);
		}
		
		
		/**
		 * Hides the dialog container and removes its children.
		 */
		public static class DismissGameDialog implements Runnable {
	    	
	    	GameScreenController mGameScreenController;
	    	
	    	public DismissGameDialog(GameScreenController mGameScreenController){
	    		this.mGameScreenController = mGameScreenController;
	    	}

			@Override
			public void run() {
				ViewGroup dialogCont = (ViewGroup)mGameScreenController.getGameMainView().findViewById(R.id.gameDialogCont);
				dialogCont.setVisibility(View.GONE);
				dialogCont.removeAllViews();
				
			}
		}	
	
		/**
		 * Sends the stored DialogInterface button code to the game manager when the button is
		 * clicked.
		 */
		public static class GameDialogButtonClickListener implements View.OnClickListener {
	
			GameScreenController mGameScreenController;
			
			int buttonKey;
			
	        /**
	         * Constructor.
	         * 
	         * @param buttonKey button code passed to the game manager on click
	         */
	        public GameDialogButtonClickListener(GameScreenController gameScreenController, int buttonKey) {
	        	mGameScreenController = gameScreenController;
	        	this.buttonKey = buttonKey;
	        }
	        
	        @Override
			public void onClick(View v) {
	        	if(App.i().DEBUG)
	        		Log.d(TAG, "GameDialogButtonClickListener onClick");
	        	
	        	// Clicks are dropped while the game dialog is locked, so neither the dismissal nor
	        	// the action runs.
	        	if(mGameScreenController.isLockGameDialog()){
	        		if(App.i().DEBUG)
	    				Log.d(TAG, "GameDialogButtonClickListener lock");
	        	}
	        	else{
	        		// The dialog is removed before the game manager reacts; a dialog shown in
	        		// response is therefore not wiped by this removal.
	        		new DismissGameDialog(mGameScreenController).run();
	        		mGameScreenController.getGameManager().onDialogAction(buttonKey);
	        	}
	        }
	     }
	}
    
	/**
	 * Shows text in a TextSwitcher only when it changes, keeping the last shown text in the view's
	 * tag. setYourMoveView must be called before run, and it resets both the children and the tag.
	 */
	public static class YoreMoveUiTask implements Runnable {

		public String text;
    	
    	private TextSwitcher mYourMoveView;
    	
    	/**
    	 * The widest width seen so far, starting at 0; it only grows.
    	 */
    	private int mMinW;
		
    	public void setYourMoveView(TextSwitcher yourMoveView){
    		mYourMoveView = yourMoveView;
    		if(mYourMoveView != null){
    			mYourMoveView.removeAllViews();
    			mYourMoveView.setTag(null);
    		}
    	}
    	
    	@Override
        public void run() {
                  
        	String oldText = (String)mYourMoveView.getTag();
                
	   		// Both null means nothing happens. A change to null shows null, and equal text is
	   		// skipped. Example: tag "A" with text "A" does nothing, while tag "A" with text "B"
	   		// switches the text and stores "B" in the tag.
	   		if(text != null || oldText != null){
	   			if(text == null
	   					|| ! text.equals(oldText)){
		   		    		   		    		
    			    mYourMoveView.setText(text);
    			    
    			    mYourMoveView.setTag(text);
    			    
    			    int w;
    			    // The width reflects the switcher's last layout. Raising the minimum width to
    			    // the widest value seen keeps the switcher from shrinking when shorter text
    			    // appears.
    			    if((w = mYourMoveView.getWidth()) > mMinW){
        				mYourMoveView.setMinimumWidth(w);
        				mMinW = w;
        			}	
	   			}
   		
	   		}
        }
		
		/**
		 * Builds each child TextView for the switcher: left-aligned and vertically centered, with
		 * the phase text style and a black shadow of radius 1 offset by 1,1.
		 */
		public static class TextViewFactory implements ViewSwitcher.ViewFactory{
			
			private Context mContext;
			
			public TextViewFactory(Context context){
				mContext = context;
			}
			
			@Override
			public View makeView(){
				TextView t = new TextView(mContext);
		        t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		        
		        t.setTextAppearance(mContext, R.style.TextGameFragment_Faze);
		        
		        t.setShadowLayer(1, 1, 1, Color.BLACK);
		        return t;	
			}
		}       
	}
}
