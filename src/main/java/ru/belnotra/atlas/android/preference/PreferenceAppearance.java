/*
 * Appearance settings screen: card size list, deck design and game background picked through the
 * Atlas market activity, theme, and an optional locale. onCreate loads the XML, fills summaries
 * from GameConfig and Configuration, and attaches listeners. A market pick comes back through
 * onActivityResult, which records acquired content and credits and updates the config. mDoRefresh
 * tracks whether the deck must be redrawn and survives recreation through the saved state. onPause
 * triggers doRefreshDesignDeckOnGameThread when mDoRefresh is set or when the size value differs
 * from the one read at creation. Nothing is set up when the base class found no game screen
 * controller.
 */
package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.atlas_market.AtlasMarketResult;
import ru.belnotra.cardsdk.android.atlas_market.AtlasServicesUtil;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.util.Utilites;

public class PreferenceAppearance extends PreferenceBaseFragment
{
	private ListPreference mSizePreference;
	/**
	 * Card size value read at creation; onPause compares it with the current value to detect a
	 * size change.
	 */
	private String mInSizeCard;
	/**
	 * Set by applyResultFromMarketDecks after a new deck design, and by onPause after a size
	 * change.
	 */
	private boolean mDoRefresh;
	private Preference mDesignPreference;
	private Preference mDesignDecksPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The base onCreate leaves this null when no controller exists for the selected game; the
		// whole screen then stays empty.
		if (gameScreenController != null)
		{
			final Resources res = getResources();
			final PreferenceManager preferenceManager = getPreferenceManager();
			addPreferencesFromResource(R.xml.preference_appearence);
			final GameConfig gameConfig = gameScreenController.getGameConfig();
			mDesignDecksPreference = preferenceManager.findPreference("config_key_atlas_market_decks");
			// The summary shows the localized name of the current deck, resolved in
			// setSummaryPreferenceDeck.
			setSummaryPreferenceDeck(getActivity(), mDesignDecksPreference, gameConfig.getDesignDeck(), gameConfig.getNameRefDeck());
			mDesignDecksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{

				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Activity activity = getActivity();
					int statusCode = AtlasServicesUtil.isAtlasServicesAvailable(activity);
					// Only status 0 opens the market; any other status gets the error dialog from
					// AtlasServicesUtil under the same request code.
					if (statusCode == 0)
					{
						Intent i = AtlasServicesUtil.getSelectDeckIntent(configuration.getCredits(), gameConfig.getDesignDeck(), configuration.getAcquiredContents());
						// The request code routes the result to applyResultFromMarketDecks in
						// onActivityResult.
						startActivityForResult(i, REQUEST_CODE_ATLAS_MARKET_DECKS);
					}
					else
					{
						Dialog errorDialog = AtlasServicesUtil.getErrorDialog(statusCode, activity, REQUEST_CODE_ATLAS_MARKET_DECKS);
						errorDialog.show();
					}
					return true;
				}

			});
			mSizePreference = (ListPreference) preferenceManager.findPreference(res.getString(R.string.config_key_size_deck));
			String animMoveEntry = (String) mSizePreference.getEntry();
			mSizePreference.setSummary(animMoveEntry);
			mSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Maps the new value to its display entry for the summary; returning true lets
					// the ListPreference store the value.
					int ixValue = mSizePreference.findIndexOfValue((String) newValue);
					CharSequence str = mSizePreference.getEntries()[ixValue];
					mSizePreference.setSummary(str);
					return true;
				}
			});
			mInSizeCard = mSizePreference.getValue();
			if (savedInstanceState != null)
			{
				// Restoring the flag means a deck changed before recreation still triggers the
				// redraw in onPause.
				mDoRefresh = savedInstanceState.getBoolean("doRefresh");
			}
			mDesignPreference = preferenceManager.findPreference(res.getString(R.string.config_key_backgrounds_game));
			setSummaryPreferenceDeck(getActivity(), mDesignPreference, gameConfig.getBgGame(), gameConfig.getNameRefBackground());
			mDesignPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{

				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Activity activity = getActivity();
					int statusCode = AtlasServicesUtil.isAtlasServicesAvailable(activity);
					if (statusCode == 0)
					{
						Intent i = AtlasServicesUtil.getSelectBackgroundIntent(configuration.getCredits(), gameConfig.getBgGame(), configuration.getAcquiredContents());
						startActivityForResult(i, REQUEST_CODE_ATLAS_MARKET_BACKGROUNDS);
					}
					else
					{
						Dialog errorDialog = AtlasServicesUtil.getErrorDialog(statusCode, activity, REQUEST_CODE_ATLAS_MARKET_BACKGROUNDS);
						errorDialog.show();
					}
					return true;
				}
			});
			
			final ListPreference themes = (ListPreference) preferenceManager.findPreference(res.getString(R.string.config_key_themes));
			// The list is set from Configuration, so it shows the theme the configuration holds
			// rather than only what is stored for this preference.
			themes.setValue(configuration.getTheme());
			String themesEntry = (String) themes.getEntry();
			themes.setSummary(themesEntry);
			themes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					int ixValue = themes.findIndexOfValue((String) newValue);
					CharSequence str = themes.getEntries()[ixValue];
					themes.setSummary(str);
					// Configuration is kept in step with the list; the returned true also lets the
					// preference store the value.
					configuration.setTheme((String) newValue);
					return true;
				}
			});
			
			final ListPreference locale = (ListPreference) preferenceManager.findPreference(res.getString(R.string.config_key_locale));
			// The locale list may be absent from the loaded XML, so it is set up only when found.
			if (locale != null)
			{
				locale.setValue(configuration.getLanguage());
				String localeEntry = (String) locale.getEntry();
				locale.setSummary(localeEntry);
				locale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						String localeValue = (String) newValue;
						int ixValue = locale.findIndexOfValue(localeValue);
						CharSequence str = locale.getEntries()[ixValue];
						locale.setSummary(str);
						configuration.setLanguage(localeValue);
						Context applicationContext = getActivity().getApplicationContext();
						// Applies the language to the application context at once, not only to
						// this activity.
						Utilites.updateLocale(applicationContext, localeValue);
						return true;
					}
				});
			}
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("doRefresh", mDoRefresh);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (gameScreenController != null)
		{
			if (mInSizeCard != null)
			{
				// For example, a size read as one value at creation and another now sets
				// mDoRefresh, so the game thread redraws the deck.
				if (!mInSizeCard.equals(mSizePreference.getValue()))
				{
					mDoRefresh = true;
				}
			}
			if (mDoRefresh)
			{
				gameScreenController.doRefreshDesignDeckOnGameThread();
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null)
		{
			actionBar.setIcon(R.drawable.icon_12_brushandpencil_01);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not read here; a cancelled pick reaches the apply methods, which act
		// only when the data is non-null.
		switch (requestCode)
		{
			case REQUEST_CODE_ATLAS_MARKET_BACKGROUNDS:
				applyResultFromMarketBackground(data);
				break;
			case REQUEST_CODE_ATLAS_MARKET_DECKS:
				applyResultFromMarketDecks(data);
				break;
		}
	}
	
	protected void applyResultFromMarketBackground(Intent data)
	{
		if (data != null)
		{
			GameConfig gameConfig = gameScreenController.getGameConfig();
			AtlasMarketResult atlasMarketResult = new AtlasMarketResult(data);
			String nameRef = atlasMarketResult.nameRef;
			// Without a name in the result, the current background name is kept for the summary.
			if (nameRef == null)
			{
				nameRef = gameConfig.getNameRefBackground();
			}
			// Acquired content and credits are recorded even when the design itself did not
			// change.
			setAcquiredContents(atlasMarketResult);
			if (gameConfig.getBgGame() != atlasMarketResult.design)
			{
				gameConfig.setBgGame(atlasMarketResult.design, nameRef, atlasMarketResult.id);
				setSummaryPreferenceDeck(getActivity(), mDesignPreference, atlasMarketResult.design, nameRef);
				// The background is redrawn immediately, whereas a deck change waits for onPause
				// through mDoRefresh.
				BackgroundGameTools.setBackgroundGame(getActivity(), gameScreenController);
			}
		}
	}
	
	protected void applyResultFromMarketDecks(Intent data)
	{
		if (data != null)
		{
			GameConfig gameConfig = gameScreenController.getGameConfig();
			AtlasMarketResult atlasMarketResult = new AtlasMarketResult(data);
			String nameRef = atlasMarketResult.nameRef;
			if (nameRef == null)
			{
				nameRef = gameConfig.getNameRefDeck();
			}
			setAcquiredContents(atlasMarketResult);
			if (gameConfig.getDesignDeck() != atlasMarketResult.design)
			{
				gameConfig.setDesignDeck(atlasMarketResult.design, nameRef);
				setSummaryPreferenceDeck(getActivity(), mDesignDecksPreference, atlasMarketResult.design, nameRef);
				// Evicting the cached drawables stops images of the old design from being reused;
				// the current pack, if a game holds one, then switches its image ids to the new
				// design.
				Cards.sCashCardDrawable.evictAll();
				Cards packOfCards = gameScreenController.getGameManager().getPackOfCards();
				if (packOfCards != null)
				{
					packOfCards.refreshImagesId(atlasMarketResult.design, 0);
				}
				mDoRefresh = true;
			}
		}
	}
	
	/**
	 * Looks nameRef up as a string resource in the resources of the package that owns the given
	 * design, so the summary text comes from that package; a null nameRef clears the summary.
	 */
	private void setSummaryPreferenceDeck(Context context, Preference preference, int design, String nameRef)
	{
		if (nameRef == null)
		{
			preference.setSummary("");
		}
		else
		{
			AtlasServicesUtil.CurrentResources currentRes = AtlasServicesUtil.getCurrentResources(context, design);
			int resId = currentRes.res.getIdentifier(nameRef, "string", currentRes.packageName);
			preference.setSummary(currentRes.res.getString(resId));
		}
	}
}
