/*
 * Keeps two per-game values, the last game date and a seven-day week count, in a private
 * SharedPreferences file. Each setter commits at once through one shared editor. Each getter
 * returns 0 until a value has been saved.
 */
package ru.belnotra.atlas.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ru.belnotra.cardsdk.client.configuration.AccumulatedStatistics;

public class AndroidAccumulatedStatistics implements AccumulatedStatistics {

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
	
	@SuppressLint("CommitPrefEdits")
	public AndroidAccumulatedStatistics(Context context, int game_id) {
		// The file name is the package name plus PREFERENCES_SUFFIX_GAME_AS, "_" and the game id,
		// so each game id gets its own file.
		StringBuilder stringBuffer = new StringBuilder(context.getPackageName());
		stringBuffer.append(AndroidConfiguration.PREFERENCES_SUFFIX_GAME_AS);
		stringBuffer.append("_").append(game_id);	
		mPreferences = context.getSharedPreferences(stringBuffer.toString(), Context.MODE_PRIVATE);
		// A single editor is reused by both setters, and each setter commits its own change.
		mEditor = mPreferences.edit();
	}

	public long getLastGameDate() {
		return mPreferences.getLong("LastGameDate", 0l);
	}

	public void setLastGameDate(long utc) {
		mEditor.putLong("LastGameDate", utc).commit();
	}

	public int getSevenDaysWeekCount() {
		return mPreferences.getInt("SevenDaysWeekCount", 0);
	}

	public void setSevenDaysWeekCount(int sevenday) {
		mEditor.putInt("SevenDaysWeekCount", sevenday).commit();
	}

}
