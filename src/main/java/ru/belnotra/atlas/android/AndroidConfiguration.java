/*
 * Android storage for the card-game Configuration. Settings live in a SharedPreferences file whose
 * name and mode the subclass passes in, with most keys read from string resources. Files go to
 * app-private storage under names prefixed with the preferences name. Per-game GameConfig and
 * AccumulatedStatistics objects are built on first request and cached in the base class, so later
 * requests return the same instance. Setters write through the one editor made in the constructor
 * and commit immediately. The theme getters map the stored theme name to a style resource, with
 * the Atlas style as the fallback.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.belnotra.atlas.client.configuration.DurakConfig;
import ru.belnotra.atlas.client.configuration.FreeCellConfig;
import ru.belnotra.atlas.client.configuration.NineConfig;
import ru.belnotra.atlas.client.configuration.PyramidConfig;
import ru.belnotra.atlas.client.configuration.SolitaireConfig;
import ru.belnotra.atlas.client.configuration.SpiderConfig;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GameConfig;

public abstract class AndroidConfiguration extends Configuration {
	
	public final static String USER_AGENT="SyncClient";
	public final static String NAME_PREFERENCES="_configuration";
	public final static String PREFERENCES_SUFFIX_DURAK="_preferences_durak";
	public final static String PREFERENCES_SUFFIX_SOLITAIRE="_preferences_solitaire";
	public final static String PREFERENCES_SUFFIX_GAME="_preferences_game";
	public final static String PREFERENCES_SUFFIX_NINE="_preferences_nine";	
	public final static String PREFERENCES_SUFFIX_FREECELL="_preferences_freecell";
	public final static String PREFERENCES_SUFFIX_THOUSAND="_preferences_thousand";
	public final static String PREFERENCES_SUFFIX_GAME_AS="_preferences_game_as";
	public final static String PREFERENCES_SUFFIX_PYRAMID="_preferences_pyramid";
	public final static String PREFERENCES_SUFFIX_SPIDER="_preferences_sdider";
	public final static String PREFERENCES_SUFFIX_THOUSAND_AGREEMENT="_preferences_thousand_agreement";
	
	private static final String TAG="AndroidConfiguration";
	protected SharedPreferences settings;
	protected SharedPreferences.Editor editor;
	protected Resources res;
	private Context context;

	/**
	 * The name and mode go both to the base class and to getSharedPreferences. The editor created
	 * here is shared by every setter, so any pending change is written by the next commit from any
	 * method.
	 */
	protected AndroidConfiguration(Context context, String preferencesName, int mode) {
		super(preferencesName, mode);
		this.context=context;
		settings=context.getSharedPreferences(preferencesName, mode);
		editor=settings.edit();
		res=context.getResources();

	}



	@Override
	public String saveStringSetting(String param, String value) {
		// commit() writes synchronously before the stored value is handed back to the caller.
		editor.putString(param, value).commit();
		return value;
	}


	@Override
	public boolean saveBooleanSetting(String param, boolean value) {
		editor.putBoolean(param, value).commit();
		return value;
	}


	@Override
	public void onPreferencesUpdated(String prefName) {
		
	}
	

	@Override
	public AccumulatedStatistics getAccumulatedStatistics(int gameId) {
		// The base-class cache is checked first. Only on a miss is a new
		// AndroidAccumulatedStatistics created and put into the inherited map under gameId, so
		// each id keeps a single instance.
		AccumulatedStatistics accumulatedStatistics=super.getAccumulatedStatistics(gameId);
		if (accumulatedStatistics!=null) {
			return accumulatedStatistics;
		}
		accumulatedStatistics=new AndroidAccumulatedStatistics(context, gameId);
		this.accumulatedStatistics.put(gameId, accumulatedStatistics);
		return accumulatedStatistics;
	}



	@Override
	public GameConfig getGameConfig(int id) {
		// This follows the same cache-first pattern as the statistics. An id outside the seven
		// game ids, such as 7, matches no case, so null is passed to putGameConfig and returned.
		GameConfig config=super.getGameConfig(id);
		if (config!=null) {
			return config;
		}
		switch (id) {
			case AndroidController.GAME_ID_NINE:
				config=new NineConfig(context);
				break;
				
			case AndroidController.GAME_ID_THOUSAND:
				config=new ThousandConfig(context);
				break;
				
			case AndroidController.GAME_ID_SOLITAIRE:
				config=new SolitaireConfig(context);
				break;
				
			case AndroidController.GAME_ID_DURAK:
				config=new DurakConfig(context);
				break;
				
			case AndroidController.GAME_ID_SPIDER:
				config=new SpiderConfig(context);
				break;
	
			case AndroidController.GAME_ID_FREECELL:
				config=new FreeCellConfig(context);
				break;
				
			case AndroidController.GAME_ID_PYRAMID:
				config=new PyramidConfig(context);
				break;
			default:
				break;
		}
		super.putGameConfig(id, config);
		return config;
	}




	@Override
	public int getSelectedGame() {
		// -1 means no game has been selected yet; the game ids in AndroidController run from 0 to
		// 6.
		int gameId=settings.getInt(res.getString(R.string.configuration_key_game_select), -1);
		Log.d(TAG,"getSelectedGame="+gameId);
		return gameId;
	}


	@Override
	public void setSelectedGame(int gameId) {
		editor.putInt(res.getString(R.string.configuration_key_game_select), gameId);
		editor.commit();
		Log.d(TAG,"setSelectedGame="+gameId);
	}
	
	@Override
	public String getLogLevel() {
		// When no level has been saved, the default comes from a string resource.
		return settings.getString(res.getString(R.string.config_key_log_level), res.getString(R.string.def_value_log_level));
	}
	

	@Override
	public void setLogLevel(String level) {
		editor.putString(res.getString(R.string.config_key_log_level), level);
		editor.commit();
	}
	
	@Override
	public String getHistoryVersions() {
		// Returns null when no history has been stored.
		return settings.getString(res.getString(R.string.config_key_history_versions), null);
	}
		
	@Override
	public void setHistoryVersions(String version) {
		editor.putString(res.getString(R.string.config_key_history_versions), version);
		editor.commit();
	}	

	
	@Override
	public String getTheme() {
		return settings.getString(res.getString(R.string.config_key_themes), res.getString(R.string.def_value_themes));
	}
	
	@Override
	public void setTheme(String entryvalue) {
		editor.putString(res.getString(R.string.config_key_themes), entryvalue);
		editor.commit();
	}
	
	
	@Override
	public int getThemeId() {
		// The Atlas style stays when the stored name equals the Atlas entry or matches none of the
		// other three. The comparisons ignore case. For example, a value equal to
		// settings_themes_black yields Theme_Android_Black, and an unrecognised value yields
		// Theme_Atlas.
		int themeId=R.style.Theme_Atlas;
		String theme=settings.getString(res.getString(R.string.config_key_themes), res.getString(R.string.def_value_themes));
		if (!theme.equalsIgnoreCase(res.getString(R.string.settings_themes_atlas))) {
			if (theme.equalsIgnoreCase(res.getString(R.string.settings_themes_android))) {
				themeId=R.style.Theme_Android;
			}
			else if (theme.equalsIgnoreCase(res.getString(R.string.settings_themes_black))) {
				themeId=R.style.Theme_Android_Black;
			}
			else if (theme.equalsIgnoreCase(res.getString(R.string.settings_themes_light))) {
				themeId=R.style.Theme_Android_Light;
			}
		}
		return themeId;
	}
	
	
	@Override
	public int getThemeDialogId() {
		// This is the same mapping as getThemeId but onto the dialog styles, so a new theme has to
		// be added to both methods.
		int themeId=R.style.Theme_Atlas_Dialog;
		String theme=settings.getString(res.getString(R.string.config_key_themes), res.getString(R.string.def_value_themes));
		if (!theme.equalsIgnoreCase(res.getString(R.string.settings_themes_atlas))) {
			if (theme.equalsIgnoreCase(res.getString(R.string.settings_themes_android))) {
				themeId=R.style.Theme_Android_Dialog;
			}
			else if (theme.equalsIgnoreCase(res.getString(R.string.settings_themes_black))) {
				themeId=R.style.Theme_Android_Dialog_Black;
			}
			else if (theme.equalsIgnoreCase(res.getString(R.string.settings_themes_light))) {
				themeId=R.style.Theme_Android_Dialog_Light;
			}
		}
		return themeId;
	}	
	

	@Override
	public void setLanguage(String value) {
		editor.putString(res.getString(R.string.config_key_locale), value);
		editor.commit();
	}
	
	
	@Override
	public String getLanguage() {
		// Returns null when no language has been chosen.
		return settings.getString(res.getString(R.string.config_key_locale), null);
	}	
	

	@Override
	public boolean isRecentChanges() {
		return settings.getBoolean(res.getString(R.string.configuration_key_recent_changes), false);
	}

	

	@Override
	public void setRecentChanges(boolean showChanges) {
		editor.putBoolean(res.getString(R.string.configuration_key_recent_changes), showChanges);
		editor.commit();
	}



	@Override
	public SharedPreferences getSharedPreferences() {
		return settings;
	}


	@Override
	public String getUserId() {
		// Returns "1" in every case; the value that setUserId stores under
		// config_key_account_active is not read here.
		String active=null;
		if (active==null) {
			active=String.valueOf(1);
		}
		return active;
	}


	@Override
	public void setUserId(String userId) {
		// A null id removes the key instead of storing a value.
		if (userId==null) {
			editor.remove(res.getString(R.string.config_key_account_active));
			editor.commit();
		}
		else {
			editor.putString(res.getString(R.string.config_key_account_active), userId);
			editor.commit();
		}
	}


	@Override
	public String getAccountName() {
		return settings.getString(res.getString(R.string.config_key_account), res.getString(R.string.def_value_account));
	}

	
	@Override
	public void setAccountName(String accountName) {
		editor.putString(res.getString(R.string.config_key_account), accountName).commit();
	}


	@Override
	public int getCredits() {
		// Returns 0 when no credit count has been saved.
		return settings.getInt(res.getString(R.string.config_key_credits), 0);
	}


	@Override
	public void addCredits(int add) {
	}



	
	@Override
	public void setAcquiredContent(String objectId, boolean active) {
		// Each item gets its own boolean key, made of the resource prefix followed by objectId, so
		// an id never saved reads as false.
		String key=res.getString(R.string.config_key_shop_acquired_item_id)+objectId;
		editor.putBoolean(key, active).commit();
	}



	@Override
	public boolean getAcquiredContent(String objectId) {
		String key=res.getString(R.string.config_key_shop_acquired_item_id)+objectId;
		return settings.getBoolean(key, false);
	}
	

	@Override
	public Bundle getAcquiredContents() {
		return null;
	}
	

	@Override
	protected String getProfileConfigKey() {
		return res.getString(R.string.config_key_profile);
	}	
	
	
	@Override
	public void setMoveByClickOnlyAllGame(boolean param) {
		GameConfig gameConfig=null;
		// getGameConfig builds and caches a config for each of the seven ids, so after this loop
		// every game's config exists and carries the flag.
		for(int gameId:AndroidController.GAMES_ID_ALL) {
			gameConfig=getGameConfig(gameId);
			gameConfig.setMoveByClickOnly(param);
		}
		
	}
	

	@Override
	public void setKeepScreenOnAllGame(boolean keep) {
		GameConfig gameConfig=null;
		// This uses the same loop as setMoveByClickOnlyAllGame, applying the keep-screen-on flag
		// to every game.
		for(int gameId:AndroidController.GAMES_ID_ALL) {
			gameConfig=getGameConfig(gameId);
			gameConfig.setKeepScreenOn(keep);
		}
		
	}

	


	@Override
	protected InputStream openFileInput(String fileName) throws FileNotFoundException {
		// File names are namespaced as the preferences name, "_" and fileName, so different
		// configurations do not share files.
		StringBuilder stringBuffer=new StringBuilder(getPreferencesName());
		stringBuffer.append("_").append(fileName);
		return context.openFileInput(stringBuffer.toString());
	}



	@Override
	protected OutputStream openFileOutput(String fileName) throws FileNotFoundException {
		StringBuilder stringBuffer=new StringBuilder(getPreferencesName());
		stringBuffer.append("_").append(fileName);
		// Mode 0 is Context.MODE_PRIVATE, so an existing file is replaced rather than appended to.
		return context.openFileOutput(stringBuffer.toString(), 0);
	}


	
}
