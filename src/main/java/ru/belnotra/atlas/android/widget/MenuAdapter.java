/*
 * Binds a list of menu items to rows inflated from a given layout, recycling rows through a
 * ViewHolder kept in each row's tag. A lookup from item id to item is built once in the
 * constructor for getItemOnId. Each row shows the item's name and icon. The text is hidden when
 * the name is null, and the icon when its resource is 0. Animated icons are set to loop and start
 * on a focus change.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

/**
 * Адаптер окна меню.
 * Соответствует {@link ru.belnotra.cardsdk.client.ui.ListMenuItem},
 * который в свою очередь соответствует пункту меню.
 *
 */
public final class MenuAdapter extends BaseAdapter {
	
	/**
	 * Cached child views of one row, so a recycled row skips findViewById.
	 */
	static final class ViewHolder {
		TextView text;
		ImageView icon;
		View itemCont;		
	}
	
	static final private String TAG = "MenuAdapter";
	
	protected List<ListMenuItem> items;
	private int layoutResurs;
	protected LayoutInflater mInflater;
	
	/**
	 * Filled once from the constructor's list; with a repeated id the later item wins.
	 */
	private Hashtable<Integer, ListMenuItem> itemsMap = new Hashtable<Integer, ListMenuItem>();
	
	private boolean visibleSize = true;
	
	public MenuAdapter(Context context, List<ListMenuItem> items, int layoutResurs) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutResurs = layoutResurs;
		
		for(int i = 0; i < items.size(); i++)
		{
			ListMenuItem  item = items.get(i);
			itemsMap.put(item.getItemId(), item);
		}
	}
	
	public ListMenuItem getItemOnId(int id)
	{
		return itemsMap.get(id);
	}
	
	boolean isVisibleSize()
	{
		return visibleSize;
	}
	
	public void setVisibleSize(boolean visible)
	{
		visibleSize = visible;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return items.get(position).getItemId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListMenuItem menuItem = items.get(position);
		ViewHolder holder = null;
		
		if (convertView == null) {
			// Inflated without a parent, so layout params on the layout's root are not applied.
			convertView = mInflater.inflate(layoutResurs, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		CharSequence name = menuItem.getDisplayName();
		
		if (name == null) {
			// The layout may lack a view with id text, in which case findViewById left this null.
			if(holder.text != null)
				holder.text.setVisibility(View.INVISIBLE);
		} else {
			holder.text.setText(name);
			holder.text.setEnabled(menuItem.isEnable());
			holder.text.setVisibility(menuItem.isVisible() ? View.VISIBLE : View.INVISIBLE);
		}
		
		int image = menuItem.getIcon();
		
		if (image == 0) {
			holder.icon.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setImageResource(image);
			
			Drawable drawable = holder.icon.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				Log.d(TAG, "Drawable " + drawable.getClass().getSimpleName());
				
				final AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
				// Looping makes the animation run continuously once started.
				animationDrawable.setOneShot(false);
				// The animation starts on any focus change, whether focus is gained or lost.
				holder.icon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						animationDrawable.start();
					}
				});
			}
			
			holder.icon.setVisibility(menuItem.isVisible() ? View.VISIBLE : View.INVISIBLE);
		}
		
		return convertView;
	}
}
