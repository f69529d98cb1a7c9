/*
 * Groups the views of one player's bar: avatar, name, score, word, toast and container. Nothing
 * here assigns them, so each starts null.
 */
package ru.belnotra.atlas.android.widget;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class PlayerBarView {
	
	public ImageView avatarView;
	public TextView nameView;
	public TextView scoreView;
	public TextView wordView;
	public ViewGroup tostContView;
	public TextView tostTextView;
	public ViewGroup barContView;
	
}
