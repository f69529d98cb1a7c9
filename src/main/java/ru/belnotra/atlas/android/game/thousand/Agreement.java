/*
 * Keeps the Thousand house rules in a private SharedPreferences file. The constructor loads each
 * rule's default from resources into three maps, one per value type, and writes any key missing
 * from the file. The getters read either that file or, after setMpRemote(true, map), a map
 * received from the server, falling back to the defaults. isDefault and isAllDefault compare the
 * values in force with those defaults. getMpRemotePreferences copies the local file for sending to
 * clients, and the stream methods name extra files after the preferences file.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.AndroidConfiguration;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;

/**
 * The Thousand house rules: a preferences file seeded from the def_value_thousand_* resources, or
 * the server's rules while this device is a multiplayer client.
 */
public class Agreement extends GamePreferences {

	/** Rule switches and their defaults. The "all default" switch general1 is no rule. */
	private static final int[][] BOOL_RULES = {
			{R.string.config_key_thousand_dark1, R.bool.def_value_thousand_dark1},
			{R.string.config_key_thousand_dark2, R.bool.def_value_thousand_dark2},
			{R.string.config_key_thousand_fines1, R.bool.def_value_thousand_fines1},
			{R.string.config_key_thousand_fines2, R.bool.def_value_thousand_fines2},
			{R.string.config_key_thousand_fines3, R.bool.def_value_thousand_fines3},
			{R.string.config_key_thousand_fines4, R.bool.def_value_thousand_fines4},
			{R.string.config_key_thousand_fines5, R.bool.def_value_thousand_fines5},
			{R.string.config_key_thousand_fines9, R.bool.def_value_thousand_fines9},
			{R.string.config_key_thousand_limits1, R.bool.def_value_thousand_limits1},
			{R.string.config_key_thousand_limits2, R.bool.def_value_thousand_limits2},
			{R.string.config_key_thousand_limits3, R.bool.def_value_thousand_limits3},
			{R.string.config_key_thousand_limits4, R.bool.def_value_thousand_limits4},
			{R.string.config_key_thousand_limits5, R.bool.def_value_thousand_limits5},
			{R.string.config_key_thousand_limits6, R.bool.def_value_thousand_limits6},
			{R.string.config_key_thousand_painting1, R.bool.def_value_thousand_painting1},
			{R.string.config_key_thousand_painting4, R.bool.def_value_thousand_painting4},
			{R.string.config_key_thousand_painting5, R.bool.def_value_thousand_painting5},
			{R.string.config_key_thousand_painting6, R.bool.def_value_thousand_painting6},
			{R.string.config_key_thousand_painting7, R.bool.def_value_thousand_painting7},
			{R.string.config_key_thousand_retake1, R.bool.def_value_thousand_retake1},
			{R.string.config_key_thousand_retake2, R.bool.def_value_thousand_retake2},
			{R.string.config_key_thousand_retake3, R.bool.def_value_thousand_retake3},
			{R.string.config_key_thousand_retake4, R.bool.def_value_thousand_retake4},
			{R.string.config_key_thousand_retake5, R.bool.def_value_thousand_retake5},
			{R.string.config_key_thousand_retake6, R.bool.def_value_thousand_retake6},
			{R.string.config_key_thousand_trumps1, R.bool.def_value_thousand_trumps1},
			{R.string.config_key_thousand_trumps2, R.bool.def_value_thousand_trumps2},
			{R.string.config_key_thousand_trumps3, R.bool.def_value_thousand_trumps3},
			{R.string.config_key_thousand_trumps4, R.bool.def_value_thousand_trumps4}};

	/** The numbers of the CheckAndNumber rules, stored under the rule key + "_int". */
	private static final int[][] INT_RULES = {
			{R.string.config_key_thousand_fines1, R.integer.def_value_thousand_fines1_int},
			{R.string.config_key_thousand_fines2, R.integer.def_value_thousand_fines2_int},
			{R.string.config_key_thousand_fines9, R.integer.def_value_thousand_fines9_int},
			{R.string.config_key_thousand_retake1, R.integer.def_value_thousand_retake1_int},
			{R.string.config_key_thousand_retake2, R.integer.def_value_thousand_retake2_int}};

	/**
	 * Application context, so this object does not hold the activity it was built with. The file
	 * streams use it.
	 */
	private final Context mContext;
	private final Resources mRes;
	private final SharedPreferences mPreferences;

	/**
	 * Keys are the resolved key strings, not resource ids. Only keys in this map count as rule
	 * switches in isDefault and isAllDefault.
	 */
	private final HashMap<String, Boolean> mDefBool = new HashMap<String, Boolean>();
	/**
	 * Keys are the number keys from getKeyNumberStr. A number is judged only through its switch,
	 * except when isDefault is called with the number key itself.
	 */
	private final HashMap<String, Integer> mDefInt = new HashMap<String, Integer>();
	/**
	 * Holds a single entry, the distribution2 rule.
	 */
	private final HashMap<String, String> mDefString = new HashMap<String, String>();

	/** The server's rules; null while the local rules apply. */
	private HashMap<String, Object> mRemotePreferences;

	public Agreement(Context context) {
		super(context.getPackageName() + AndroidConfiguration.PREFERENCES_SUFFIX_THOUSAND_AGREEMENT,
				Context.MODE_PRIVATE);
		mContext = context.getApplicationContext();
		mRes = context.getResources();
		// Name and mode are the ones passed to the superclass constructor.
		mPreferences = context.getSharedPreferences(getPreferencesName(), getPreferencesMode());

		for (int[] rule : BOOL_RULES)
			mDefBool.put(mRes.getString(rule[0]), mRes.getBoolean(rule[1]));
		for (int[] rule : INT_RULES)
			mDefInt.put(getKeyNumberStr(rule[0]), mRes.getInteger(rule[1]));
		mDefString.put(getKeyStr(R.string.config_key_thousand_distribution2),
				mRes.getString(R.string.def_value_thousand_distribution2));

		// The rules screen only visits keys that are already in the file, so every key is written.
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<String, Boolean> entry : mDefBool.entrySet())
			if (!mPreferences.contains(entry.getKey()))
				editor.putBoolean(entry.getKey(), entry.getValue());
		for (Map.Entry<String, Integer> entry : mDefInt.entrySet())
			if (!mPreferences.contains(entry.getKey()))
				editor.putInt(entry.getKey(), entry.getValue());
		for (Map.Entry<String, String> entry : mDefString.entrySet())
			if (!mPreferences.contains(entry.getKey()))
				editor.putString(entry.getKey(), entry.getValue());
		// general1 gets its default in the file but is not in mDefBool. So isAllDefault skips it,
		// and getBool gives false for it when the value is missing.
		String general1 = getKeyStr(R.string.config_key_thousand_general1);
		if (!mPreferences.contains(general1))
			editor.putBoolean(general1, mRes.getBoolean(R.bool.def_value_thousand_general1));
		// commit writes synchronously, so the file holds every key by the time the constructor
		// returns.
		editor.commit();
	}

	public String getKeyStr(int resId) {
		return mRes.getString(resId);
	}

	public String getKeyNumberStr(int resId) {
		return CheckAndNumberPreference.getKeyNumber(getKeyStr(resId));
	}

	public boolean getBool(int resId) {
		return getBool(getKeyStr(resId));
	}

	public boolean getBool(String key) {
		boolean defValue = getDefaultBool(key);
		if (mRemotePreferences == null)
			return mPreferences.getBoolean(key, defValue);
		Object value = mRemotePreferences.get(key);
		// A missing remote value, or one of another type, gives the default. Example: the string
		// "true" where a Boolean is expected gives the resource default.
		return value instanceof Boolean ? (Boolean) value : defValue;
	}

	public int getInt(String key) {
		Integer def = mDefInt.get(key);
		// A key with no known default reads as 0 when missing.
		int defValue = def == null ? 0 : def;
		if (mRemotePreferences == null)
			return mPreferences.getInt(key, defValue);
		Object value = mRemotePreferences.get(key);
		return value instanceof Integer ? (Integer) value : defValue;
	}

	public String getString(String key) {
		// Null for keys outside mDefString, so a missing key of that kind reads as null.
		String defValue = getDefaultString(key);
		if (mRemotePreferences == null)
			return mPreferences.getString(key, defValue);
		Object value = mRemotePreferences.get(key);
		return value instanceof String ? (String) value : defValue;
	}

	public boolean getDefaultBool(String key) {
		Boolean value = mDefBool.get(key);
		// Unknown keys default to false.
		return value != null && value;
	}

	public String getDefaultString(String key) {
		return mDefString.get(key);
	}

	/**
	 * A number counts only while its switch is on. Keys that are no rule are always default.
	 */
	public boolean isDefault(String key) {
		if (mDefBool.containsKey(key)) {
			boolean value = getBool(key);
			String keyNumber = CheckAndNumberPreference.getKeyNumber(key);
			// Example: fines1 is on and on by default, but its number differs from the default, so
			// the rule is not default. With the switch off and off by default, the number is
			// ignored.
			return value == getDefaultBool(key)
					&& (!value || !mDefInt.containsKey(keyNumber) || isDefault(keyNumber));
		}
		if (mDefString.containsKey(key))
			return getDefaultString(key).equals(getString(key));
		return !mDefInt.containsKey(key) || getInt(key) == mDefInt.get(key);
	}

	public boolean isAllDefault() {
		// Numbers are checked only through their switches, so a changed number under a switch that
		// is off does not count.
		for (String key : mDefBool.keySet())
			if (!isDefault(key))
				return false;
		for (String key : mDefString.keySet())
			if (!isDefault(key))
				return false;
		return true;
	}

	/**
	 * With remote true the getters read the server's preferences, missing values giving the
	 * defaults; with false the local file again.
	 */
	public void setMpRemote(boolean remote, HashMap<String, Object> preferences) {
		// The map is kept as given, not copied. Passing remote true with a null map also means the
		// local file is read.
		mRemotePreferences = remote ? preferences : null;
	}

	/**
	 * The local rules, for the clients of a multiplayer game.
	 */
	public HashMap<String, Object> getMpRemotePreferences() {
		// A copy of every entry in the file, including general1.
		return new HashMap<String, Object>(mPreferences.getAll());
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return mPreferences;
	}

	@Override
	protected OutputStream openFileOutput(String key) throws FileNotFoundException {
		// Example: key "k" opens the private file named "<preferences name>_k".
		return mContext.openFileOutput(getPreferencesName() + "_" + key, Context.MODE_PRIVATE);
	}

	@Override
	protected InputStream openFileInput(String key) throws FileNotFoundException {
		return mContext.openFileInput(getPreferencesName() + "_" + key);
	}

	@Override
	protected String getProfileConfigKey() {
		// The profile key comes from resources, like all the rule keys.
		return mRes.getString(R.string.config_key_profile);
	}
}
