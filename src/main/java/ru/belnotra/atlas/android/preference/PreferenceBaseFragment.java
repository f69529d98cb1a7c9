/*
 * Shared base for settings fragments. onCreate looks up the configuration and the controller for
 * the selected game, points the PreferenceManager at that game's preferences file, and takes a
 * snapshot of all stored values. PreferenceChangeListener compares each new value with that
 * snapshot. The first change that differs is parked in mTmpPreferences, and a dialog asks whether
 * to restart; yes replays the change, no drops it. While mTmpPreferences holds entries, further
 * changes apply without asking, and onPause restarts the game and clears the map.
 */
package ru.belnotra.atlas.android.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.atlas_market.AtlasMarketResult;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.DialogOnClickListener;
import ru.belnotra.cardsdk.client.controller.GameScreenController;

public abstract class PreferenceBaseFragment extends PreferenceFragment implements DialogOnClickListener
{
	public static final String TAG = "SettingsFragment";

	/**
	 * Request codes used by subclasses for market activities and matched in their
	 * onActivityResult.
	 */
	static final int REQUEST_CODE_ATLAS_MARKET_BACKGROUNDS = 1;
	static final int REQUEST_CODE_ATLAS_MARKET_DECKS = 2;
	
	/**
	 * Taken once in onCreate, so each comparison is against the values as they were when the
	 * screen opened.
	 */
	private Map<String, ?> mAllSharedPreferences;
	
	/**
	 * Keys of confirmed or pending changes that need a game restart; its being non-empty is the
	 * restart condition.
	 */
	private HashMap<String, Object> mTmpPreferences = new HashMap<String, Object>();
		
	protected GameScreenController gameScreenController;
	protected Configuration configuration;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Configuration is needed before anything else, and the file mode and name are set here
		// before subclasses add their preferences after this returns, so those preferences use the
		// game's file.
		initControllers();
		configuration.loadStates();
		super.onCreate(savedInstanceState);
		if (gameScreenController != null)
		{
			final PreferenceManager preferenceManager = getPreferenceManager();
			GamePreferences gamePreferences = getGamePreferences();
			preferenceManager.setSharedPreferencesMode(gamePreferences.getPreferencesMode());
			preferenceManager.setSharedPreferencesName(gamePreferences.getPreferencesName());
			mAllSharedPreferences = preferenceManager.getSharedPreferences().getAll();
			setHasOptionsMenu(true);
		}
	}
	
	protected GamePreferences getGamePreferences()
	{
		int selGameId = configuration.getSelectedGame();

		return (GamePreferences) configuration.getGameConfig(selGameId);
	}
	
	/**
	 * Default of 0 for subclasses that do not override it.
	 */
	protected int getPreferencesResource()
	{
		return 0;
	}
	
	/**
	 * Takes an editor from the first stored key that has a Preference on this screen; editors here
	 * all write the same file. It then re-puts each stored Boolean, Integer or String value whose
	 * key has no Preference on screen, committing after each one. If no stored key matches a
	 * Preference, nothing is written.
	 */
	public void initPreferences()
	{
		SharedPreferences.Editor editorPreference = null;
		PreferenceManager preferenceManager = getPreferenceManager();
		Map<String, ?> all = preferenceManager.getSharedPreferences().getAll();
		for (String key: all.keySet())
		{
			Preference findPreference = preferenceManager.findPreference(key);
			if (findPreference != null)
			{
				editorPreference = findPreference.getEditor();
				break;
			}
		}
		for (String key: all.keySet())
		{
			Preference findPreference = preferenceManager.findPreference(key);
			Object value = all.get(key);
			if (findPreference == null && editorPreference != null)
			{
				if (value instanceof Boolean)
				{
					editorPreference.putBoolean(key, (Boolean)value);
				}
				else if (value instanceof Integer)
				{
					editorPreference.putInt(key, (Integer)value);
				}
				else if (value instanceof String)
				{
					editorPreference.putString(key, (String)value);
				}
				editorPreference.commit();
			}
		}
	}
	
	public Map<String, Object> getmTmpPreferences()
	{
		return mTmpPreferences;
	}

	public Map<String, ?> getmAllSharedPreferences()
	{
		return mAllSharedPreferences;
	}

	private void initControllers()
	{
		Controller controller = App.i().getAppInitializer().getController();
		configuration = controller.getConfiguration();
		int selGame = configuration.getSelectedGame();
		gameScreenController = controller.getGameScreenController(selGame);
	}
	
	public void showDialogAfteChangeOtions(final Preference.OnPreferenceChangeListener listener, final Preference preference, final Object newValue)
	{
		DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Because mTmpPreferences already holds this key, the listener now applies the
				// value instead of asking again.
				listener.onPreferenceChange(preference, newValue);
				if (newValue instanceof String)
				{
					preference.getEditor().putString(preference.getKey(), (String)newValue);
				}
			}
		};
		
		DialogInterface.OnClickListener noAction = new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{		
				// Declining drops the pending key; the preference keeps its old value because the
				// listener rejected the original change.
				mTmpPreferences.remove(preference.getKey());
			}
		};
		
		new AlertDialog.Builder(getActivity()).setMessage(R.string.settings_dialog_confirm_restart).setPositiveButton(R.string.dialog_yes, yesAction).setNegativeButton(R.string.dialog_no, noAction).show();

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null)
		{
			 getActivity().setTitle(preferenceScreen.getTitle());
		}
	}
	
	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
		// Any pending restart-worthy change restarts the game once when leaving the screen, and
		// the map is then emptied for the next visit.
		if (isConditionRestartingGame())
		{
			gameScreenController.startGame(2);
			mTmpPreferences.clear();
		}
		
	}

	public boolean isConditionRestartingGame()
	{
		return mTmpPreferences.size() > 0;
	}
	
	public void invalidate()
	{
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data)
	{
		
	}
	
	void showDialogApplyForAllGame(DialogInterface.OnClickListener yesAction)
	{
		new AlertDialog.Builder(getActivity()).setMessage(R.string.settings_dialog_confirm_apply_all_game).setPositiveButton(R.string.dialog_yes, yesAction).setNegativeButton(R.string.dialog_no, null).show();
	}
	
	public static class PreferenceChangeListener implements Preference.OnPreferenceChangeListener
	{
		private PreferenceBaseFragment settingsFragment;
		
		public PreferenceChangeListener(PreferenceBaseFragment settingsFragment)
		{
			this.settingsFragment = settingsFragment;
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean result = true;
			// A null preference or value is accepted without any other handling.
			if (preference == null || newValue == null) return result;
			if (!settingsFragment.isConditionRestartingGame())
			{
				Map<String, ?> allSharedPreferences = settingsFragment.getmAllSharedPreferences();
				// A value equal to the snapshot skips the dialog and is applied directly below.
				if (!equals(allSharedPreferences, preference, newValue))
				{
					Map<String, Object> tmpPreferences = settingsFragment.getmTmpPreferences();
					tmpPreferences.put(preference.getKey(), newValue);
					settingsFragment.showDialogAfteChangeOtions(this, preference, newValue);
					// Returning false keeps the preference from storing the value now; the dialog
					// decides what happens to it.
					return false;
				}
			}
			if (preference instanceof CheckBoxPreference)
			{
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
				checkBoxPreference.setChecked((Boolean) newValue);
			}
			else if (preference instanceof ListPreference)
			{
				final ListPreference list = (ListPreference) preference;
				int ixValue = list.findIndexOfValue((String) newValue);
				// setValueIndex stores the value, and the summary shows its display entry.
				CharSequence str = list.getEntries()[ixValue];
				list.setValueIndex(ixValue);
				list.setSummary(str);
			}
			else if (preference instanceof CheckAndNumberPreference)
			{
				((CheckAndNumberPreference) preference).setValue((CheckAndNumberPreference.Item) newValue);
			}

			return result;
		}
		
		/**
		 * For a CheckAndNumberPreference both stored keys must match. For example, checked=true
		 * and number=3 are equal only if the snapshot holds Boolean true under the key and Integer
		 * 3 under the number key. Other types use equals on the single key, and a key missing from
		 * the snapshot compares as different.
		 */
		protected boolean equals(Map<String, ?> allSharedPreferences, Preference preference, Object newValue)
		{
			boolean result = true;
			if (preference instanceof CheckAndNumberPreference)
			{
				CheckAndNumberPreference cn = (CheckAndNumberPreference) preference;
				CheckAndNumberPreference.Item newItem = (CheckAndNumberPreference.Item) newValue;
				Object check = allSharedPreferences.get(cn.getKey());
				Object number =  allSharedPreferences.get(cn.getKeyNumber());
				result = Boolean.valueOf(newItem.checked).equals(check) && Integer.valueOf(newItem.number).equals(number); 
			}
			else
			{
				result = newValue.equals(allSharedPreferences.get(preference.getKey()));
			}
			return result;
		}
	}
	
	/**
	 * Marks each acquired content id as owned, then subtracts the credits spent; for example,
	 * outCredits 50 becomes addCredits(-50).
	 */
	void setAcquiredContents(AtlasMarketResult atlasMarketResult)
	{
		Controller controller = gameScreenController.getController();
		Configuration configuration = controller.getConfiguration();
		for (String contentId: atlasMarketResult.outAcquiredContents)
		{
			configuration.setAcquiredContent(contentId, true);
			Log.d(TAG, "contentId=" + contentId);
		}
		Log.d(TAG, "outCredits=" + atlasMarketResult.outCredits);
		configuration.addCredits(atlasMarketResult.outCredits * (-1));
	}
}
