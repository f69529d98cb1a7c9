/*
 * Hosts the nine card game screen. onCreate inflates a pager layout and fills it through a
 * one-page adapter whose page is a NineGameFragment, then hands the saved state to the inherited
 * hook. The screen's controller comes from getActivityController, which takes the app-wide
 * Controller, selects game 0 in its configuration and returns the shared NineActivityController.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public final class NineActivity extends ControlledActivity {

	private static final String TAG = "NineActivity";
	
	/**
	 * This is the page count the adapter reports, so with a value of 1 the pager only asks for
	 * position ITEM_GAME.
	 */
	static final int	NUM_ITEMS	= 1;
	static final int	ITEM_GAME	= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_pager);

		MyAdapter adapter = new MyAdapter(getFragmentManager());

		GameViewPager pager = (GameViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		ac.onCreate(this, savedInstanceState);
	}
	
	public final class MyAdapter extends FragmentPagerAdapter {
		
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		
	    @Override
	    public int getCount() {
	      return NUM_ITEMS;
	    }
	
	    @Override
	    public Fragment getItem(int position) {
	    	Log.v(TAG, "getItem");
	    	Fragment result;
	      // Any position, including one outside the reported count, yields a new NineGameFragment,
	      // so getItem never returns null.
	      switch (position) {
	        case ITEM_GAME:
	          result = new NineGameFragment();
	          break;
	        default:
	        	result = new NineGameFragment();
	      }          
	      return result;
	    }
	 }
	
	@Override
	public IActivityController getActivityController(Activity activity) {
		AppInitializer ai = App.i().getAppInitializer();
		Controller c = ai.getController();
		c.release(0);
		c.getConfiguration().setSelectedGame(0);
		
		// getInstance reuses a controller already registered for the nine game, so repeated calls
		// return the same object.
		IActivityController gameScreenController = NineActivityController.getInstance(c, this);
		
		return gameScreenController;
	}
}
