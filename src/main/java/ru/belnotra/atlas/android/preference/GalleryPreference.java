/*
 * Shows a settings row whose widget is a horizontal gallery of ListMenuItem images, and stores the
 * chosen position as an int under the preference key. Callers hand over the items with setItems
 * before the row is bound. onBindView then fills the title and summary, builds an ImageAdapter
 * over the items, wires the selection and click listeners, and restores the stored position.
 * Selecting an item asks the change listener, if there is one, before the position is stored.
 * Tapping the item that is already selected fires the click listener instead.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.widget.ImageAdapter;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public class GalleryPreference extends Preference
{
	private final static String TAG = "GalleryPreference";
	/**
	 * Size limits for the adapter; they are passed on only when both are positive, so the default
	 * of zero leaves the adapter's own sizing.
	 */
	private int mMaxWidth;
	private int mMaxHeight;
	/**
	 * Stays null until onBindView runs with a non-empty item list; setMaxWH, invalidate and
	 * setSelectedItemPosition all check it first.
	 */
	private Gallery mGallery;
	private List<ListMenuItem> mItems;
	
	/**
	 * Views kept from the last bind so that setTitle and setSummary can update the visible row
	 * without rebinding it.
	 */
	private TextView mTitleView;
	private TextView mSummaryView;
	
	public GalleryPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Every constructor uses this layout, which must contain the standard title and summary
		// views and R.id.gallery for onBindView to find.
		setLayoutResource(R.layout.preference_widget_gallery);
	}
	
	public GalleryPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.preference_widget_gallery);
	}
	
	public GalleryPreference(Context context)
	{
		super(context);
		setLayoutResource(R.layout.preference_widget_gallery);
	}
	
	public void setItems(List<ListMenuItem> items)
	{
		mItems = items;
	}
	
	/**
	 * Writes straight through a shared preferences editor with a synchronous commit; it does not
	 * call the change listener itself.
	 */
	public void setValue(int value)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(getKey(), value);
		editor.commit();
	}
	
	public int getValue()
	{
		// Gives 0, the first item, when nothing has been stored yet.
		return getPersistedInt(0);
	}


	@Override
	protected void onBindView(View view)
	{
		Log.d(TAG, "onBindView key=" + getKey());
		super.onBindView(view);
		
		mTitleView = (TextView) view.findViewById(android.R.id.title);
		mTitleView.setText(getTitle());
		mSummaryView = (TextView) view.findViewById(android.R.id.summary);
		mSummaryView.setText(getSummary());
		
		// With no items, no adapter or listeners are attached, but the title and summary above are
		// still refreshed.
		if (mItems == null || mItems.size() == 0) return;
		
		Context context = view.getContext();
		mGallery = (Gallery) view.findViewById(R.id.gallery);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Log.d(TAG, "onItemSelected position=" + position);
				mGallery.setSelection(position);
				OnPreferenceChangeListener onPreferenceChangeListener = getOnPreferenceChangeListener();
				if (onPreferenceChangeListener != null)
				{
					// A listener that returns false vetoes the change: the gallery shows the new
					// item, but the stored value stays as it was.
					if (onPreferenceChangeListener.onPreferenceChange(GalleryPreference.this, position))
					{
						setValue(position);
					}
				}
				else
				{
					setValue(position);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
		});
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Log.d(TAG, " position=" + position + " SelectedItemPosition=" +  mGallery.getSelectedItemPosition());
				// Only a tap on the item that is already selected counts as a preference click;
				// tapping any other item just selects it through onItemSelected.
				if (position == mGallery.getSelectedItemPosition())
				{
					OnPreferenceClickListener click = getOnPreferenceClickListener();
					if (click != null)
					{
						click.onPreferenceClick(GalleryPreference.this);
					}
				}
			}
			
		});
		ImageAdapter imageAdapter = new ImageAdapter(context, mItems);
		if (mMaxHeight > 0 && mMaxWidth > 0)
		{
			imageAdapter.setMaxWH(mMaxWidth, mMaxHeight);
		}
		mGallery.setAdapter(imageAdapter);
		// Restores the stored position, defaulting to 0, so the gallery reopens on the last
		// choice.
		int value = getPersistedInt(0);
		setSelectedItemPosition(value);
	}
	
	/**
	 * Stores the limits for the next bind and applies them at once if a gallery with an adapter is
	 * already bound; the cast relies on onBindView having set an ImageAdapter.
	 */
	public void setMaxWH(int maxWidth, int maxHeight)
	{
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		if (mGallery != null)
		{
			ImageAdapter imageAdapter = (ImageAdapter) mGallery.getAdapter();
			if (imageAdapter != null)
			{
				if (mMaxHeight > 0 && mMaxWidth > 0)
				{
					imageAdapter.setMaxWH(mMaxWidth, mMaxHeight);
				}
			}
		}
	}
	
	@Override
	protected void onAttachedToActivity()
	{
		super.onAttachedToActivity();
		Log.d(TAG, "onAttachedToActivity");
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		Log.d(TAG, "onCreateView");
		return super.onCreateView(parent);
	}
	
	@Override
	public void setSummary(CharSequence summary)
	{
		super.setSummary(summary);
		if (mSummaryView != null)
		{
			mSummaryView.setText(summary);
		}
	}
	
	@Override
	public void setSummary(int summaryResId)
	{
		super.setSummary(summaryResId);
		if (mSummaryView != null)
		{
			mSummaryView.setText(summaryResId);
		}
	}
	
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		if (mTitleView != null)
		{
			mTitleView.setText(title);
		}
	}
	
	@Override
	public void setTitle(int titleResId)
	{
		super.setTitle(titleResId);
		if (mTitleView != null)
		{
			mTitleView.setText(titleResId);
		}
	}
	
	/**
	 * notifyChanged makes the list rebind this row, which runs onBindView again; before the first
	 * bind with items it does nothing.
	 */
	public void invalidate()
	{
		if (mGallery != null)
		{
			notifyChanged();
		}
	}
	
	private void setSelectedItemPosition(int position)
	{
		// A stored position past the item count (for example 5 with 3 items) is ignored, and the
		// gallery keeps its default selection.
		if (mGallery != null && position < mGallery.getCount())
		{
			if (mGallery.getSelectedItemPosition() != position)
			{
				mGallery.setSelection(position);
			}
		}
	}

}
