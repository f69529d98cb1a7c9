/*
 * Player bar that adds trump and toast image views.
 */
package ru.belnotra.atlas.android.widget;

import android.widget.ImageView;

public class ThousandPlayerBar extends PlayerBarView {
	
	public ImageView trumpView;
	public ImageView tostImageView;
	
}
