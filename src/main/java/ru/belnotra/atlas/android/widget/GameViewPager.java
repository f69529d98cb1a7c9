/*
 * A ViewPager whose swiping can be turned off with setPaging(false). It then neither handles nor
 * intercepts touches, which leaves them to child views.
 */
package ru.belnotra.atlas.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GameViewPager extends ViewPager {
	
	/**
	 * Paging is on by default, so a new pager swipes normally.
	 */
	private boolean paging = true;
	
	public GameViewPager(Context context) {
		super(context);
	}
	
	public GameViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (!this.paging) return false;
		return super.onTouchEvent(motionEvent);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		if (!this.paging) return false;
		return super.onInterceptTouchEvent(motionEvent);
	}
	
	public void setPaging(boolean paging) {
		this.paging = paging;
	}
}
