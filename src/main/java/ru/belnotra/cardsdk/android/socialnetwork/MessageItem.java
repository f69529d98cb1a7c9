/*
 * Holds one chat message for display; ALL, USER and SYSTEM are level values, and MessageManager
 * treats ALL as no level filter.
 */
package ru.belnotra.cardsdk.android.socialnetwork;

import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;

public class MessageItem implements BaseColumns {
	public CharSequence text;
	
	public String fromName;
	
	public Drawable avatar;
	
	public boolean incoming;
	
	public int level;
	
	public static final int ALL = 0;
	
	public static final int USER = ALL + 1;
	
	public static final int SYSTEM = USER + 1;
}
