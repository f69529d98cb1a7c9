/*
 * Supplies gallery cells for a list of menu items, creating a new ImageView for each request. A
 * locked item's icon gets a lock image layered centered on top, and an unlocked one is drawn fully
 * opaque. Cells stretch the image to fit. Once setMaxWH has set a positive size, each cell takes
 * that size converted from dp to pixels. Every cell gets the background taken from the gallery
 * style attribute.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public class ImageAdapter extends BaseAdapter {
	
	static final private String TAG = "ImageAdapter";
	
	private int mGalleryItemBackground;
    private Context mContext;
    private Resources res;
    private int mMaxWidth;
    private int mMaxHeight;
    private float mDensity;
    
    private List<ListMenuItem> mItems;

    public ImageAdapter(Context c, List<ListMenuItem> items) {
        mContext = c;
        res = c.getResources();
        mItems = items;
        
        // Index 0 of the Gallery1 styleable gives the cell background, or 0 if the theme sets
        // none.
        TypedArray attr = c.obtainStyledAttributes(R.styleable.Gallery1);
        mGalleryItemBackground = attr.getResourceId(0, 0);
        attr.recycle();
        
        mDensity = c.getResources().getDisplayMetrics().density;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).getItemId();
    }
    
    /**
     * Arguments are in dp; with density 1.5, a w of 100 becomes Math.round(150.0) = 150 px.
     */
    public void setMaxWH(int w, int h) {
    	mMaxWidth = Math.round(mDensity * (float)w);
    	mMaxHeight = Math.round(mDensity * (float)h);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	Log.d(TAG, "getView");
        // convertView is never reused, so every call builds a fresh view.
        ImageView imageView = new ImageView(mContext);
        
        ListMenuItem item =  mItems.get(position);
       
        if (item.lock) {
        	Drawable drawable = res.getDrawable(item.getIcon());
    	    
    	    Bitmap src = BitmapFactory.decodeResource(res, R.drawable.ic_lockscreen_handle_normal);
    	    BitmapDrawable dst = new BitmapDrawable(res, src);
    	    dst.setGravity(Gravity.CENTER);
    	        
    	    Drawable layers[] = {drawable, dst};
    	    LayerDrawable layerDrawable = new LayerDrawable(layers);
    	    imageView.setImageDrawable(layerDrawable);
        } else {
        	Drawable drawable = res.getDrawable(item.getIcon());
        	drawable.setAlpha(255);
        	imageView.setImageDrawable(drawable);
        }
            
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Both sizes stay 0 until setMaxWH is called; until then the cell keeps default layout
        // params.
        if (mMaxWidth > 0 && mMaxHeight > 0) {
            imageView.setLayoutParams(new Gallery.LayoutParams(mMaxWidth, mMaxHeight));
        }

        imageView.setBackgroundResource(mGalleryItemBackground);
        return imageView;
    }

}
