// Stand-in for Google+'s PlusOneButton (not served by any registry here): an empty view for layouts.
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class PlusOneButton extends FrameLayout {
	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(String url, int activityRequestCode) {
	}
}
