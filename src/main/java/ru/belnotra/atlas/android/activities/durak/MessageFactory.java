/*
 * Builds text for the game log by phase. Only phase 104 yields a message: an online or offline
 * opening line, then one line per option in the Durak game-options XML with its current stored
 * value. Every other phase returns null.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.ActivityControllerTools;
import ru.belnotra.atlas.android.game.IMessageFactory;
import ru.belnotra.atlas.android.preference.PreferenceParser;
import ru.belnotra.cardsdk.game.Form;
import ru.belnotra.cardsdk.util.Utilites;

public class MessageFactory implements IMessageFactory
{
	private Context mContext;
	private SharedPreferences mPreferences;
	
	public MessageFactory(Context context, SharedPreferences preferences)
	{
		this.mContext = context;
		this.mPreferences = preferences;
	}

	@Override
	public String getMessage(Form form, boolean isOnline)
	{
		switch (form.faze)
			{
			// Any other phase falls to the default and returns null.
			case 104:
				return getPrepareMessage(isOnline);
	
			default: return null;
			}
	}
	
	@SuppressWarnings("unused")
	String getPrepareMessage(boolean isOnline)
	{
		final StringBuilder message = new StringBuilder();
		
		if(isOnline)
			message.append(mContext.getString(R.string.game_log_beginning_online_game));
		else
			message.append(mContext.getString(R.string.game_log_beginning_offline_game));
		
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> values = new ArrayList<String>();
		
		getChangedAgreement(names, values);
		
		// Each option adds a line "name (value)"; a null value is appended as the text "null".
		for(int i = 0; i < names.size(); i++)
			{
			message.append("\n");
			message.append(names.get(i)).append(" (").append(values.get(i)).append(")");
			}
		
		return message.toString();
	}
	
	@SuppressWarnings("unused")
	void getChangedAgreement(List<String> names, List<String> values)
	{
		// Both lists are cleared first, so on return names and values are index-aligned.
		names.clear();
		values.clear();
		
		final List<PreferenceParser.Item> items = PreferenceParser.getItems(mContext, R.xml.durak_preference_game_options);
		
		for(int i = 0; i < items.size(); i++)
			{
			final PreferenceParser.Item item = items.get(i);
			
			// The summary is used when non-empty, otherwise the title.
			String name = Utilites.isEmptyOrNull(item.summary) ? item.title : item.summary;			
			names.add(name);
			
			String value = getValue(item.key, item.name, item.entries, item.entryValues);			
			values.add(value);
			}
	}
	
	@SuppressWarnings("unused")
	String getValue(String key, String name, String[] entries, String[] entryValues)
	{		
		String value = null;
		
		// Checkboxes read false by default. Lists read "0" by default and return the entry whose
		// entryValue matches. Any other tag, or no match, returns null, and a thrown error is
		// swallowed, keeping whatever value was set.
		if(PreferenceParser.CHECK_BOX_TAG.equals(name))
			{
			boolean b = mPreferences.getBoolean(key, false);
			value = ActivityControllerTools.getOnOffString(mContext, b);
			}
		
		else if(PreferenceParser.LIST_TAG.equals(name))
			{
			try
				{
				String num = mPreferences.getString(key, "0");
				for(int i = 0; i < entryValues.length; i++)
					if(num.equals(entryValues[i]))
						{
						value = entries[i];
						break;
						}
				}
			catch(Throwable t)
				{
				
				}
			}
		
		return value;
	}
	
	@SuppressWarnings("unused")
	String getDealingMessage() { return null; }
}
