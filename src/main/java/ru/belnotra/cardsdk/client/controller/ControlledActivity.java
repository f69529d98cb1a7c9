/*
 * Base activity that passes its lifecycle, key, activity-result and dialog-click callbacks to an
 * IActivityController, which the subclass supplies through getActivityController. The controller
 * is obtained in onCreate and also chooses the theme there. After release() sets it to null, the
 * forwarding callbacks skip it and the key handlers fall back to the superclass. finish notifies
 * the controller only after super.finish has run.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

public abstract class ControlledActivity extends Activity implements IActivity, DialogOnClickListener {
	
	private final static String TAG = "ControlledActivity";
	
	protected IActivityController ac;

    public void release() {

        ac = null;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ac = getActivityController(this);
		
		// The theme id comes from the shared configuration and is recorded on the controller
		// before setTheme applies it. requestWindowFeature must run before any content view is
		// set.
		int themeId = ac.getController().getConfiguration().getThemeId();
		ac.setCurrentThemeId(themeId);
		
	    setTheme(themeId);
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
		if (ac != null)
			ac.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		if (ac != null)
			ac.onDestroy();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		if (ac != null)
			ac.onResume();
	}

	@Override
	public void  onPause() {
		
		super.onPause();
		
		if (ac != null)
			ac.onPause();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		if (ac != null)
			ac.onStart();
	}

	@Override
	public void onStop() {
		
		super.onStop();
		
		if (ac != null)
			ac.onStop();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (ac != null)
			ac.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		
		if (ac != null)
			ac.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	
		super.onSaveInstanceState(outState);
		
		if (ac != null)
			ac.onSaveInstanceState(outState);
	}
	
	@Override
	public void finish() {
		
		Log.d(TAG, "finish");
		
		super.finish();

		if (ac != null)
			ac.onFinishActivity();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {

		// A key-up the controller handles returns true; otherwise the superclass decides.
		boolean result = ac == null ? super.onKeyUp(keyCode, msg) : (ac.onKeyUp(keyCode, msg) ? true : super.onKeyUp(keyCode, msg));
		
		return result;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		// Long presses work the other way round. When the controller returns true, the superclass
		// result is used. When it returns false, the event is reported as unhandled.
		boolean result = ac == null ? super.onKeyLongPress(keyCode, event) : (ac.onKeyLongPress(keyCode, event) ? super.onKeyLongPress(keyCode, event) : false);
		
		return result;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, int id, Bundle data) {

		if (ac != null)
			ac.onClick(dialog, which, id, data);
	}
	
}
