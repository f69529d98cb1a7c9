/*
 * Single process-wide controller for the card games. It fixes the numeric ids of the seven games
 * and of their screens, and lists the games that allow multiplayer. It adds a ProfileManager on
 * top of the base Controller. getInstance creates the instance on its first call and then keeps
 * returning it, ignoring the arguments of later calls.
 */
package ru.belnotra.atlas.android;

import android.content.Context;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.ControllerDataFactory;
import ru.belnotra.cardsdk.client.controller.IApp;
import ru.belnotra.cardsdk.client.customization.Customization;

public final class AndroidController extends Controller {
	/**
	 * The ids 0 to 6 are the case labels in AndroidConfiguration.getGameConfig and
	 * AndroidCustomization.getGameCustom, and also their cache keys. They must stay distinct and
	 * match those switches.
	 */
	public final static int GAME_ID_NINE=0;
	public final static int GAME_ID_THOUSAND=1;
	public final static int GAME_ID_SOLITAIRE=2;
	public final static int GAME_ID_DURAK=3;
	public final static int GAME_ID_SPIDER=4;	
	public final static int GAME_ID_FREECELL=5;	
	public final static int GAME_ID_PYRAMID=6;	
	

	
	public final static int NINE_SCREEN_ID=1000;
	public final static int THOUSAND_SCREEN_ID=1002;
	public final static int THOUSAND_SCORE_SCREEN_ID=1003;
	public final static int THOUSAND_GAME_PAGER_SCREEN_ID=1004;
	public final static int DURAK_GAME_PAGER_SCREEN_ID=1009;
	public final static int SOLITAIRE_GAME_PAGER_SCREEN_ID=1007;
	public final static int SPIDER_GAME_PAGER_SCREEN_ID=1012;
	public final static int FREECELL_GAME_PAGER_SCREEN_ID=1014;
	public final static int PYRAMID_GAME_PAGER_SCREEN_ID=1016;
	
	public final static int PRESET_SCREEN_ID=100;
	

	/**
	 * Игры с многопользовательским режимом.
	 */
	public final static int[] GAMES_ID_MULTIPLAYER={
		GAME_ID_NINE,
		GAME_ID_THOUSAND,
		GAME_ID_DURAK,
	};	
	
	
	
	/**
	 * Все игровые режимы.
	 */
	public final static int[] GAMES_ID_ALL={
		GAME_ID_NINE,
		GAME_ID_THOUSAND,
		GAME_ID_SOLITAIRE,
		GAME_ID_DURAK,
		GAME_ID_SPIDER,
		GAME_ID_FREECELL,
		GAME_ID_PYRAMID,
	};
	
	/**
	 * Set by the first getInstance call and never reset in this class.
	 */
	private static AndroidController instance;
	private ProfileManager profileManager;
	
	public static AndroidController getInstance(Context context, ControllerDataFactory fact, Configuration configuration, Customization customization, IApp app) {
		if (instance==null) {
			instance=new AndroidController(context, fact, configuration, customization, app);
		}
		return instance;
	}
	
	private AndroidController(Context context, ControllerDataFactory fact, Configuration configuration, Customization customization, IApp app) {
		super(fact, configuration, customization, app);
		// The profile manager receives only the multiplayer ids: Nine, Thousand and Durak.
		profileManager=new ProfileManager(context, GAMES_ID_MULTIPLAYER);

	}
	

	@Override
	public ProfileManager getProfileManager() {
		return profileManager;
	}
}
