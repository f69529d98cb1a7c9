// Stand-in for Google Play services' SignInButton (not served by any registry here): an empty view for layouts.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout {
	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
