/*
 * Maps the game's settings contract onto one SharedPreferences file. Most keys come from string
 * resources and their defaults from string or bool resources, while the market background, deck
 * and chat-level keys are literal strings that each getter and setter pair must spell the same
 * way. Plain reads go straight to the preferences. Every setter stages its values on the one
 * editor made in the constructor and then commits. Game snapshot, statistic and move log go
 * through the parent's serializable helpers, under keys prefixed with the preferences name.
 */
package ru.belnotra.atlas.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;

import java.io.Serializable;

import ru.belnotra.cardsdk.client.configuration.GameConfig;

public abstract class AndroidGameConfig extends AndroidConfiguration implements GameConfig {
	
	private SharedPreferences mPreferences;
	/**
	 * Obtained once and shared by all setters; each setter stages its values and then commits, so
	 * values staged together are written together.
	 */
	private SharedPreferences.Editor mEditor;
	private Resources mRes;

	/**
	 * Lint flags edit() without a matching commit(); the commits happen later in the setters,
	 * which is why the warning is suppressed here.
	 */
	@SuppressLint("CommitPrefEdits")
	public AndroidGameConfig(Context context, String preferencesName,
			int preferencesMode) {
		super(context, preferencesName, preferencesMode);
		// getSharedPreferences() is inherited, so the super call must run first to open the file
		// named by preferencesName.
		mPreferences = getSharedPreferences();
		mEditor = mPreferences.edit();
		mRes = context.getResources();
	}
	
	@Override
	public int getOrientation() {
		// The stored value is a label string, not an int, and is matched against the option label
		// resources. Any unmatched value falls through to SCREEN_ORIENTATION_SENSOR. For example,
		// a stored value equal to settings_orientation_landscape yields
		// SCREEN_ORIENTATION_LANDSCAPE.
		String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_orientation),
				mRes.getString(R.string.def_value_orientation));
		int value = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		if (valueStr.equals(mRes.getString(R.string.settings_orientation_sensor))) {
			value = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else if (valueStr.equals(mRes.getString(R.string.settings_orientation_portrait))) {
			value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (valueStr.equals(mRes.getString(R.string.settings_orientation_landscape))) {
			value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (valueStr.equals(mRes.getString(R.string.settings_orientation_user))) {
			value = ActivityInfo.SCREEN_ORIENTATION_USER;
		}
		return value;
	}

	@Override
	public int getPlayersSize() {
		// Fixed at 0; no stored value is read.
		return 0;
	}
	
	@Override
	public int getBgGame() {
		// This key and the two in the getters below are literals that setBgGame writes under the
		// same names, so renaming one side breaks the link.
		return mPreferences.getInt("config_key_design_bggame_from_market", 0);
	}
	
	@Override
	public String getBgGameId() {
		return mPreferences.getString("config_key_id_bggame_from_market", "bg_game_tile_0");
	}

	@Override
	public String getNameRefBackground() {
		return mPreferences.getString("config_key_name_ref_bggame_from_market", "atlas_market_background_name_b0");
	}

	@Override
	public void setBgGame(int bg, String nameRef, String id) {
		mEditor.putInt("config_key_design_bggame_from_market", bg);
		mEditor.putString("config_key_name_ref_bggame_from_market", nameRef);
		mEditor.putString("config_key_id_bggame_from_market", id);
		mEditor.commit();
	}
	
	@Override
	public int getAnimationDealing() {
		String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_anim_dealing),
				mRes.getString(R.string.def_value_nine_anim_dealing));
		// Stored as a string, so a non-numeric value makes parseInt throw NumberFormatException;
		// the default resource must also hold integer text.
		return Integer.parseInt(valueStr);
	}

	@Override
	public void setAnimationDealing(int anim) {
		// Written as a decimal string so getAnimationDealing can parse it back.
		mEditor.putString(mRes.getString(R.string.config_key_anim_dealing), String.valueOf(anim));
		mEditor.commit();
	}
	
	@Override
	public int getAnimationMove() {
		String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_anim_move),
				mRes.getString(R.string.def_value_anim_move));
		// Same string-to-int parse as the dealing animation, with the same failure on non-numeric
		// text.
		return Integer.parseInt(valueStr);
	}
	
	@Override
	public int getDesignDeck() {
		return mPreferences.getInt("config_key_design_deck_from_market", 0);
	}

	@Override
	public String getNameRefDeck() {
		return mPreferences.getString("config_key_name_ref_deck_from_market", "atlas_market_deck_name_d0");
	}

	@Override
	public void setDesignDeck(int design, String nameRef) {
		mEditor.putInt("config_key_design_deck_from_market", design);
		// The chained commit writes both the design index and the name reference staged on the
		// shared editor.
		mEditor.putString("config_key_name_ref_deck_from_market", nameRef).commit();
	}

	@Override
	public float getFactorSizeCards() {
		String valueStr = mPreferences.getString(mRes.getString(R.string.config_key_size_deck),
				mRes.getString(R.string.def_value_size_deck));
		// Parsed with parseFloat, so the stored text and its default must be decimal numbers;
		// other text throws NumberFormatException.
		return Float.parseFloat(valueStr);
	}

	@Override
	public float getGameRating() {
		// Returns 0.0f until setGameRating has stored a value.
		return mPreferences.getFloat(mRes.getString(R.string.config_key_game_rating), 0.0f);
	}
	
	@Override
	public void setGameRating(float rating) {
		mEditor.putFloat(mRes.getString(R.string.config_key_game_rating), rating);
		mEditor.commit();
	}

	@Override
	public void saveGame(Serializable game) {
		// The key is the preferences name followed by a fixed suffix: with a preferences name of
		// "cfg" the key is "cfgconfig_key_game_snapshot". loadGame builds the same key, so the two
		// must stay in step.
		StringBuilder buffer = new StringBuilder(getPreferencesName());
		buffer.append("config_key_game_snapshot");
		saveSerializableKey(buffer.toString(), game);
	}

	@Override
	public Object loadGame() {
		StringBuilder buffer = new StringBuilder(getPreferencesName());
		buffer.append("config_key_game_snapshot");
		return loadSerializableKey(buffer.toString());
	}

	@Override
	public void saveStatistic(Serializable statistic) {
		StringBuilder buffer = new StringBuilder(getPreferencesName());
		// Unlike the snapshot, the suffix comes from a string resource; loadStatistic appends the
		// same resource, so both use one key.
		buffer.append(mRes.getString(R.string.config_key_statistic));
		saveSerializableKey(buffer.toString(), statistic);
	}

	@Override
	public Object loadStatistic() {
		StringBuilder buffer = new StringBuilder(getPreferencesName());
		buffer.append(mRes.getString(R.string.config_key_statistic));
		return loadSerializableKey(buffer.toString());
	}

	@Override
	public void saveMoveLog(Serializable moveLog) {
		StringBuilder buffer = new StringBuilder(getPreferencesName());
		// Key built the same way as in loadMoveLog; the two must match for the log to be found
		// again.
		buffer.append(mRes.getString(R.string.config_key_move_log));
		saveSerializableKey(buffer.toString(), moveLog);
	}

	
	@Override
	public Object loadMoveLog() {
		StringBuilder buffer = new StringBuilder(getPreferencesName());
		buffer.append(mRes.getString(R.string.config_key_move_log));
		return loadSerializableKey(buffer.toString());
	}
	
	public String getPlayerName() {
		return mPreferences.getString(
				mRes.getString(R.string.config_key_player_name),
				mRes.getString(R.string.def_value_player_name));
	}
	
	@Override
	public int getDifficultyLevel() {
		// Fixed at 0, as is getOrderSortedCards below.
		return 0;
	}
	
	@Override
	public int getOrderSortedCards() {
		return 0;
	}
	
	@Override
	public boolean showDialogueRoundCompleted() {
		// As in the other boolean getters, both the key and the fallback come from resources, so
		// the resource default applies until a value is written under that key.
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_dialog_round_finish),
				mRes.getBoolean(R.bool.def_value_dialog_round_finish));
	}
	
	@Override
	public int getConnectionTechnology() {
		return mPreferences.getInt(mRes.getString(R.string.config_key_connection_technology), 0);
	}
	
	@Override
	public void setConnectionTechnology(int techn) {
		mEditor.putInt(mRes.getString(R.string.config_key_connection_technology), techn).commit();
	}

	@Override
	public boolean isSound() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_sound),
				mRes.getBoolean(R.bool.def_value_sound));
	}
	
	@Override
	public boolean isFullScreen() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_full_screen),
				mRes.getBoolean(R.bool.def_value_full_screen));
	}
	
	@Override
	public boolean isHiddenScreenMenu() {
		// Fixed at false; no preference backs this value, and the same holds for
		// isPagingGameScreen.
		return false;
	}
	
	@Override
	public boolean isBackButtonUndo() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_back_button_undo),
				mRes.getBoolean(R.bool.def_value_back_button_undo));
	}
	
	@Override
	public boolean isMoveByTapping() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_move_by_tapping),
				mRes.getBoolean(R.bool.def_value_move_by_tapping));
	}
	
	@Override
	public boolean isMoveByClickOnly() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_move_by_click_only),
				mRes.getBoolean(R.bool.def_value_move_by_click_only));
	}
	
	@Override
	public void setMoveByClickOnly(boolean moveByclick) {
		mEditor.putBoolean(mRes.getString(R.string.config_key_move_by_click_only), moveByclick).commit();
	}
	
	@Override
	public boolean isChatNotification() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_chat_notification_enabled),
				mRes.getBoolean(R.bool.def_value_chat_notification_enabled));
	}
	
	@Override
	public boolean isChatNotificationVibrate() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_chat_notification_vibrate),
				mRes.getBoolean(R.bool.def_value_chat_notification_vibrate));
	}
	
	@Override
	public boolean isChatNotificationSound() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_chat_notification_sound),
				mRes.getBoolean(R.bool.def_value_chat_notification_sound));
	}
	
	@Override
	public int getChatLevel() {
		// setChatLevel uses this exact literal, so both spellings must stay identical.
		return mPreferences.getInt("config_key_chat_merssage_level", 0);
	}
	
	@Override
	public void setChatLevel(int chatLevel) {
		mEditor.putInt("config_key_chat_merssage_level", chatLevel).commit();
	}
	
	@Override
	public boolean isPagingGameScreen() {
		return false;
	}
	
	@Override
	public boolean isAutoMove() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_auto_move),
				mRes.getBoolean(R.bool.def_value_auto_move));
	}
	
	@Override
	public boolean isKeepScreenOn() {
		return mPreferences.getBoolean(mRes.getString(R.string.config_key_keep_screen_on),
				mRes.getBoolean(R.bool.def_value_keep_screen_on));
	}
	
	@Override
	public void setKeepScreenOn(boolean isKeepScrOn) {
		mEditor.putBoolean(mRes.getString(R.string.config_key_keep_screen_on), isKeepScrOn).commit();
	}
	
}
