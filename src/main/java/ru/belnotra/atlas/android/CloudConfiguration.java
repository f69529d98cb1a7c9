/*
 * Keeps shop data (a synced credit total and per-item acquired flags) in its own SharedPreferences
 * file and syncs it with cloud app-state slot 0 through AppStateManager, while credits earned
 * since the last sync wait as a delta in the base settings. After sign-in, loadStates uploads
 * pending changes when changeSettings is set and then lists the cloud states; onResult either
 * merges a conflict through resolveConflictShop or copies the cloud map into the shop file. Shop
 * maps travel as Java-serialized HashMaps, and they are read back through a stream that only
 * resolves classes in STATE_CLASSES. Reported credits are the synced total plus the local delta.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppState;
import com.google.android.gms.appstate.AppStateBuffer;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateManager.StateListResult;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.belnotra.atlas.android.R.string;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.util.Utilites;

public class CloudConfiguration extends AndroidConfiguration implements
		ResultCallback<StateListResult> {
	
	private static final String TAG = "CloudConfiguration";

	/**
	 * App-state slot used for shop data; it is also the suffix of the shop preferences file name.
	 */
	public static final int STATE_KEY_SHOP = 0;

	/**
	 * Class names accepted when state bytes are deserialized: HashMap for the top-level map,
	 * HashSet for string-set values, and the boxed value types. Number is listed because the
	 * stream also resolves the serializable superclass of Integer, Long and Float.
	 */
	private static final Set<String> STATE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String",
			"java.lang.Number", "java.lang.Integer", "java.lang.Boolean",
			"java.lang.Long", "java.lang.Float"));

	/**
	 * Lazily created singleton; later calls to getInstance ignore their context argument and
	 * return the first instance.
	 */
	private static CloudConfiguration instance = null;

	private Controller mController;
	/**
	 * True when local shop data or the credit delta has changed and still has to be uploaded. It
	 * is cleared once an upload is sent, or after an account switch resets the data.
	 */
	private boolean changeSettings;

	private SharedPreferences mShopSettings;
	private Editor mShopEditor;

	protected CloudConfiguration(Context context, String preferencesName,
			int preferencesMode) {
		super(context, preferencesName, preferencesMode);
	}

	private CloudConfiguration(Context context) {
		// With package "pkg", the base file is "pkg_preferences_game" and the shop file opened
		// below is "pkg_preferences_game_0".
		this(context, context.getPackageName() + "_preferences_game", Context.MODE_PRIVATE);
		mShopSettings = context.getSharedPreferences(getPreferencesName() + "_"
				+ STATE_KEY_SHOP, getPreferencesMode());

		mShopEditor = mShopSettings.edit();
		// Must run after mShopEditor is assigned, because the migration writes through it.
		convertCredits();
	}

	public static CloudConfiguration getInstance(Context context) {
		if (instance == null) {
			instance = new CloudConfiguration(context);
		}
		return instance;
	}

	/**
	 * Returns null if serialization fails, so callers must check for null. The map and all of its
	 * values must be Serializable.
	 */
	public static byte[] convertToByteArray(Map<String, ?> value) {
		byte[] result = null;
		ObjectOutputStream stream = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			stream = new ObjectOutputStream(bos);
			stream.writeObject(value);
			result = bos.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "convertToByteArray error ", e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * resolveClass throws InvalidClassException for any class name outside STATE_CLASSES before
	 * that class is loaded, so readObject fails and the callers' catch blocks handle the error.
	 */
	private static ObjectInputStream openStateStream(byte[] data) throws IOException {
		return new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!STATE_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in state data");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Returns null when reading fails or the top object is not a HashMap; the cast does not check
	 * key or value types.
	 */
	public static HashMap<String, Serializable> convertToMap(byte[] value) {
		HashMap<String, Serializable> result = null;
		ObjectInputStream stream = null;
		try {
			stream = openStateStream(value);
			Object object = stream.readObject();
			if (object instanceof HashMap<?, ?>) {
				result = (HashMap<String, Serializable>) object;
			}
		} catch (Exception e) {
			Log.e(TAG, "convertToMap error ", e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Values of any other type, such as Double or a nested map, are skipped without an error. Sets
	 * are assumed to hold only strings.
	 */
	public static void putToEditor(Editor editor, String key, Object value) {
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Set) {
			editor.putStringSet(key, (Set<String>) value);
		}
	}

	/**
	 * Returns true as soon as any prefix matches; an empty list gives false.
	 */
	public static boolean startsWith(ArrayList<String> prefixs, String value) {
		for (String str : prefixs) {
			if (value.startsWith(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Must be set before any call that reaches getApiClient, which dereferences mController.
	 */
	public void setController(Controller controller) {
		mController = controller;
	}

	@SuppressWarnings("deprecation")
	private void convertCredits() {
		// Migration runs only when the base settings still hold the exact credits key. Each
		// credits-prefixed key overwrites the delta with its own value, so if several match, the
		// last one iterated wins. Acquired-item flags move into the shop file, and both files are
		// then committed.
		if (settings.contains(res.getString(string.config_key_credits))) {
			Log.d(TAG, "convertCredits");
			Map<String, ?> valuesMap = settings.getAll();
			String creditsKey = res.getString(string.config_key_credits);
			String acquiredKey = res
					.getString(string.config_key_shop_acquired_item_id);

			for (String key : valuesMap.keySet()) {
				if (key.startsWith(creditsKey)) {
					editor.putInt(res
							.getString(string.config_key_credits_delta),
							settings.getInt(key, 0));
					editor.remove(key);
				} else if (key.startsWith(acquiredKey)) {
					mShopEditor.putBoolean(key, settings.getBoolean(key, false));
					editor.remove(key);
				}
			}
			editor.commit();

			mShopEditor.commit();
		}
	}

	@Override
	public void onSignInSucceeded() {
		GoogleApiClient apiClient = getApiClient();
		if (apiClient != null) {
			String localAccountName = getAccountName();
			String accountName = Plus.AccountApi.getAccountName(apiClient);
			Log.d(TAG, "localAccountName=" + localAccountName
					+ " accountName=" + accountName);
			if (!Utilites.isEmptyOrNull(localAccountName)
					&& accountName != null && !accountName.equals(localAccountName)) {
				Log.d(TAG, "Clear settings for new account");
				mShopEditor.clear().commit();
				commitCredits(0);
				changeSettings = false;
			} else {
				changeSettings = true;
			}
			setAccountName(accountName);
		}
		loadStates();
	}

	@Override
	public void loadStates() {
		Log.d(TAG, "loadStates");
		GoogleApiClient apiClient = getApiClient();
		if (apiClient != null) {
			if (changeSettings) {
				updateStates();
			}
			AppStateManager.list(apiClient).setResultCallback(this);
		}
	}

	@Override
	public void updateStates() {
		Log.d(TAG, "updateStates");
		if (changeSettings) {
			GoogleApiClient apiClient = getApiClient();
			if (apiClient != null) {
				setLastUpdateTime(mShopEditor, System.currentTimeMillis());
				byte[] data = convertToByteArray(mShopSettings.getAll());
				if (data != null) {
					Log.d(TAG, "updateState size=" + data.length);
					AppStateManager.update(apiClient, STATE_KEY_SHOP, data);
					changeSettings = false;
				}
			}
		}
	}

	@Override
	public int getCredits() {
		String keyCredits = res.getString(string.config_key_credits);
		String keyDelta = res.getString(string.config_key_credits_delta);
		return mShopSettings.getInt(keyCredits, 0) + settings.getInt(keyDelta, 0);
	}

	@Override
	public void addCredits(int value) {
		String keyDelta = res.getString(string.config_key_credits_delta);
		int delta = settings.getInt(keyDelta, 0) + value;
		editor.putInt(keyDelta, delta).commit();
		changeSettings = true;
	}
	
	int getDeltaCredits() {
		String keyDelta = res.getString(string.config_key_credits_delta);
		return settings.getInt(keyDelta, 0);
	}
	
	/**
	 * Folds the delta into an absolute total: the total is written to the shop file and the delta
	 * key is removed, so getCredits then returns exactly the credits argument.
	 */
	void commitCredits(int credits) {
		String keyCredits = res.getString(string.config_key_credits);
		String keyDelta = res.getString(string.config_key_credits_delta);
		mShopEditor.putInt(keyCredits, credits).commit();
		editor.remove(keyDelta).commit();
	}

	@Override
	public void setAcquiredContent(String uid, boolean value) {
		String key = res.getString(string.config_key_shop_acquired_item_id) + uid;
		mShopEditor.putBoolean(key, value).commit();
		changeSettings = true;
	}

	@Override
	public boolean getAcquiredContent(String uid) {
		String key = res.getString(string.config_key_shop_acquired_item_id) + uid;
		return mShopSettings.getBoolean(key, false);
	}

	@Override
	public Bundle getAcquiredContents() {
		Map<String, ?> shopSettings = mShopSettings.getAll();
		Bundle result = new Bundle();
		String prefix = res.getString(string.config_key_shop_acquired_item_id);
		for (String key : shopSettings.keySet()) {
			if (key.contains(prefix)) {
				boolean value = (Boolean) shopSettings.get(key);
				String id = key.substring(prefix.length());
				result.putBoolean(id, value);
			}
		}
		return result;
	}

	public static class Credits {

		public void add(int credits) {

		}

		public int sum(int credits) {
			return 0;
		}

		public void sub(int credits) {

		}

		public int get() {
			return 0;
		}
	}

	@Override
	public void onResult(StateListResult stateListResult) {
		Log.d(TAG, "onResult");
		Status status = stateListResult.getStatus();
		int statusCode = status.getStatusCode();
		AppStateBuffer appStateBuffer = stateListResult.getStateBuffer();
		if (statusCode == AppStateStatusCodes.STATUS_OK) {
			for (AppState appState : appStateBuffer) {
				if (appState.isDataValid()) {
					int stateKey = appState.getKey();
					byte[] localData = appState.getLocalData();
					if (appState.hasConflict()) {
						byte[] serverData = appState.getConflictData();
						onStateConflict(stateKey, appState.getConflictVersion(), localData, serverData);
					} else {
						onStateLoaded(statusCode, stateKey, localData);	
					}
				}
			}
		}
		appStateBuffer.close();
	}
	
	/**
	 * Nothing is sent when resolution returns null, which resolveConflict does only for slot keys
	 * it does not handle.
	 */
	public void onStateConflict(int stateKey, String stateKeyVersion, byte[] localData, byte[] serverData) {
		Log.d(TAG, "onStateConflict stateKey=" + stateKey + " resolvedVersion=" + stateKeyVersion);
		GoogleApiClient apiClient = getApiClient();
		if (apiClient != null) {
			byte[] resolvedData = resolveConflict(stateKey, localData, serverData);
			if (resolvedData != null) {
				AppStateManager.resolve(apiClient, stateKey, stateKeyVersion, resolvedData);
			}
		}
	}

	public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
		Log.d(TAG, "onStateLoaded statusCode=" + statusCode + " stateKey=" + stateKey);
		if (statusCode == AppStateStatusCodes.STATUS_OK) {
			onStateLoadedOk(stateKey, localData);
		}
	}
	
	/**
	 * Only the shop slot has a merge; any other key yields null.
	 */
	private byte[] resolveConflict(int stateKey, byte[] localData, byte[] serverData) {
    	byte[] resolvedData = null;
		switch (stateKey) {
		case STATE_KEY_SHOP:
			resolvedData = resolveConflictShop(localData, serverData);
			break;
		}
		return resolvedData;
	}

	/**
	 * Example: server credits 100 with a local delta of 5 resolve to 105, and commitCredits stores
	 * 105 and drops the delta. The local credits value itself is never used. An integer that is 3
	 * locally and 7 on the server resolves to 7. A local true flag wins over the server, while a
	 * local false keeps the server value. Other types present on both sides, such as Long or
	 * String, keep the server value.
	 */
	@SuppressWarnings("deprecation")
	protected byte[] resolveConflictShop(byte[] oLocalData, byte[] serverData) {
		byte[] result = null;
		ObjectInputStream localStream = null;
		ObjectInputStream serverStream = null;
		try {
			localStream = openStateStream(oLocalData);
			serverStream = openStateStream(serverData);
			Object oLocal = localStream.readObject();
			Object oServer = serverStream.readObject();
			HashMap<String, Serializable> resolveMap = new HashMap<String, Serializable>();
			HashMap<String, Serializable> localMap = (HashMap<String, Serializable>)oLocal;
			HashMap<String, Serializable> serverMap = (HashMap<String, Serializable>)oServer;
			
			// Start from the server values; keep local-only keys, acquired items,
			// larger local integers, and add the local credit delta to server credits.
			for (String key: serverMap.keySet()) {
				resolveMap.put(key, serverMap.get(key));
			}
			
			for (String key: localMap.keySet()) {
				Object localValueObject = localMap.get(key);
				if (!serverMap.containsKey(key)) {
					resolveMap.put(key, (Serializable)localValueObject);
				} else {
					if (localValueObject instanceof Boolean && (Boolean)localValueObject) {
						resolveMap.put(key, (Serializable)localValueObject);
					} else {
						Serializable serverValueObject = serverMap.get(key);
						String keyCredits = res.getString(string.config_key_credits);
						if (key.equals(keyCredits)) {
							int value = ((Integer)serverValueObject) + getDeltaCredits();
							resolveMap.put(key, value);
							// Persisting right away clears the delta, so the same earnings are not
							// added again by a later merge.
							commitCredits(value);
						} else if (localValueObject instanceof Integer && serverValueObject instanceof Integer) {
							resolveMap.put(key, Math.max((Integer)localValueObject, (Integer)serverValueObject));
						}
					}
				}
			}
			
			result = convertToByteArray(resolveMap);
			if (result == null) {
				// Throwing routes a failed serialization into the catch block, which falls back to
				// the server data.
				throw new NullPointerException();
			}
		} catch (Exception e) {
			Log.e(TAG, "resolveConflictShop error", e);
			result = serverData;
		} finally {
			if (localStream != null) try {localStream.close();} catch (Exception e) {}
			if (serverStream != null) try {serverStream.close();} catch (Exception e) {}
		}
		return result;
	}

	/**
	 * Keys from the cloud map overwrite matching shop entries, and keys absent from it are left as
	 * they are. The local credit delta is untouched, so getCredits still adds it to the loaded
	 * total.
	 */
	private void onStateLoadedOk(int stateKey, byte[] localData) {
		if (localData != null) {
			switch (stateKey) {
			case STATE_KEY_SHOP:
				try {
					HashMap<String, Serializable> resultMap = convertToMap(localData);
					for (String key : resultMap.keySet()) {
						Object value = resultMap.get(key);
						putToEditor(mShopEditor, key, value);
					}
					mShopEditor.commit();
				} catch (Exception e) {
					Log.e(TAG, "onStateLoadedOk error stateKey=" + stateKey, e);
				}
				
				break;
			}
		}
	}

    /**
     * Returns null when there is no helper or the user is not signed in; callers treat null as a
     * reason to skip all cloud work.
     */
    private GoogleApiClient getApiClient() {
        GameHelper gameHelper = mController.getGameHelper();
        if (gameHelper != null) {
	    	if (gameHelper.isSignedIn()) {
	    		return gameHelper.getApiClient();
	    	}
        }
		return null;
    }
    
    /**
     * Commits the given editor, so any other pending edits on it are written at the same time.
     */
    private void setLastUpdateTime(Editor editor, long time) {
        String key = res.getString(string.config_key_last_update_time);
        editor.putLong(key, time).commit();
    }
}
