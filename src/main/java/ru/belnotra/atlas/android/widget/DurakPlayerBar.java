/*
 * Player bar that adds direction and toast image views.
 */
package ru.belnotra.atlas.android.widget;

import android.widget.ImageView;

public class DurakPlayerBar extends PlayerBarView {
	
	public ImageView directionView;
	public ImageView tostImageView;
	
}
