/*
 * Hosts a two-page pager, with chat on page 0 and the game on page 1, and starts on the game page.
 * The activity tells its DurakActivityController which page holds which fragment and reports each
 * page change to it. A page change also hides the soft keyboard. getActivityController configures
 * the app-wide Controller for game 3 before returning the activity controller. onNewIntent can
 * switch pages, but only for an intent whose timeStamp extra differs from the last one handled.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.chat.ChatFragment;
import ru.belnotra.atlas.android.widget.GameViewPager;
import ru.belnotra.cardsdk.client.controller.ControlledActivity;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IActivityController;

public class DurakActivity extends ControlledActivity {
	
	private static final String TAG = "DurakActivity";
	
	static final int NUM_ITEMS = 2;
	private GameViewPager mPager;
	static final int ITEM_CHAT = 0;
	static final int ITEM_GAME = 1;
	
	private long mNewIntentLastTimeStamp;
	
	private DurakActivityController gameScreenController;
	
	public DurakActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstateState) {
		super.onCreate(savedInstateState);
		
		// The cast requires the inherited controller ac to be a DurakActivityController.
		gameScreenController = (DurakActivityController)ac;
		
		gameScreenController.setGameFragmentId(ITEM_GAME);
		gameScreenController.setChatFragmentId(ITEM_CHAT);
		
		getWindow().setBackgroundDrawableResource(R.drawable.black);
		
		setContentView(R.layout.fragment_pager);
		MyAdapter adapter = new MyAdapter(getFragmentManager());
		
		mPager = (GameViewPager)findViewById(R.id.pager);
		mPager.setAdapter(adapter);
		// A limit of 2 keeps both pages alive while the other one is shown.
		mPager.setOffscreenPageLimit(NUM_ITEMS);
		mPager.setCurrentItem(ITEM_GAME);
		
		// The listener is attached only below, so the initial page is reported to the controller
		// directly.
		onCurrentItemPage(ITEM_GAME);
		
		float density = getResources().getDisplayMetrics().density;
		
		// Converts 10 dp to pixels. For example, density 1.5 gives a 15 px margin.
		int pageMargin = Math.round(10 * density);
		mPager.setPageMargin(pageMargin);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected position=" + position);
				onCurrentItemPage(position);
				if(getResources().getConfiguration().keyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(mPager.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		ac.onCreate(this, savedInstateState);
		
		// Recording the launch stamp means that a later intent carrying the same stamp does not
		// switch pages.
		mNewIntentLastTimeStamp = getIntent().getLongExtra("timeStamp", 0);
		
		Log.d(TAG, "onCreate complete");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent");
		if(intent.getExtras() != null) {
			Log.v(TAG, "onNewIntent Extras size=" + intent.getExtras().size());
		}

		super.onNewIntent(intent);
		long stamp = intent.getLongExtra("timeStamp", 0);
		// An intent is ignored when its stamp equals the last one. This includes two intents that
		// both lack the extra and so default to 0.
		if(stamp != mNewIntentLastTimeStamp) {
			mNewIntentLastTimeStamp = stamp;
			
			int itemPage = intent.getIntExtra("itemPage", -1);
			// The default of -1 means "no page requested". Only 0 and 1 are accepted.
			if(itemPage > -1 && itemPage < NUM_ITEMS) {
				mPager.setCurrentItem(itemPage);
			}
		}
	}
	
	@Override
	public IActivityController getActivityController(Activity activity) {
		AppInitializer ai = App.i().getAppInitializer();
		Controller cntr = ai.getController();
		// 3 - идентификатор игры "Дурак"
		cntr.release(3);
		// The release call comes before the game is selected on the same configuration.
		cntr.getConfiguration().setSelectedGame(3);
		IActivityController activityController = DurakActivityController.getInstance(cntr, this);
		return activityController;
	}
	
	
	private void onCurrentItemPage(int itemPage) {
		gameScreenController.onCurrentItemPage(itemPage);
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
			Fragment fragment;
			Log.v(TAG, "getItem");
			switch(position) {
				case ITEM_GAME:
					fragment = new DurakGameFragment();
				break;
				case ITEM_CHAT:
					fragment = new ChatFragment();
				break;
				default:
					// Any other position also produces the game page.
					fragment = new DurakGameFragment();
			}
			return fragment;
		}
	}
}
