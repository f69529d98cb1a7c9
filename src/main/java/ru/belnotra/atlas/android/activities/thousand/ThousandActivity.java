/*
 * Hosts a three-page pager for the card game: chat at 0, the game at 1 and scores at 2, opening on
 * the game page. Its ThousandActivityController is told which pages hold the game and the chat,
 * and is notified of every page change. Switching pages also hides the soft keyboard. A later
 * intent can move the pager to another page, but only once for each new timeStamp extra.
 * getActivityController selects game 1 in the shared configuration and fetches the controller for
 * this activity.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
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

public class ThousandActivity extends ControlledActivity
{
  private final static String TAG = "ThousandActivity";
   
  /**
   * The timeStamp extra of the last intent that was acted on; onNewIntent ignores intents that
   * carry the same value.
   */
  private long mNewIntentLastTimeStamp;
  private ThousandActivityController gameScreenController;

  static final int ITEM_CHAT = 0;
  static final int ITEM_GAME = 1;
  static final int ITEM_SCORE = 2;
  static final int NUM_ITEMS = 3;
  
  private GameViewPager mPager;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // ac is the inherited controller, cast so the Thousand-specific setters can be called.
    gameScreenController = (ThousandActivityController)ac;
    gameScreenController.setGameFragmentId(ITEM_GAME);
    gameScreenController.setChatFragmentId(ITEM_CHAT);
    getWindow().setBackgroundDrawableResource(R.drawable.black);
    setContentView(R.layout.fragment_pager);
    
    MyAdapter adapter = new MyAdapter(getFragmentManager());
    mPager = (GameViewPager)findViewById(R.id.pager);
    mPager.setAdapter(adapter);
    // A limit of 3 keeps every page alive while another page is shown.
    mPager.setOffscreenPageLimit(NUM_ITEMS);
    mPager.setCurrentItem(ITEM_GAME);
    // setCurrentItem runs before the page listener is attached, so the controller is told of the
    // start page directly.
    onCurrentItemPage(ITEM_GAME);

    final float density = getResources().getDisplayMetrics().density;
    // Converts 5 dp to pixels: at density 2.0 this is 10.
    final int pageMargin = Math.round(5 * density);
    mPager.setPageMargin(pageMargin);
    
    mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {

        Log.d(TAG, "onPageSelected position=" + position);

        onCurrentItemPage(position);
        
        // The keyboard is hidden on every page change unless the configuration already reports it
        // as hidden.
        if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES)
        {
          // hide virtual keyboard
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mPager.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });
    gameScreenController.onCreate(this, savedInstanceState);
    // Remembers the launch intent's timeStamp, or 0 if it has none, so an intent with that same
    // value does not move the pager.
    mNewIntentLastTimeStamp = getIntent().getLongExtra("timeStamp", 0);
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    Log.v(TAG, "onNewIntent");
    if (intent.getExtras() != null) Log.v(TAG, "onNewIntent Extras size=" + intent.getExtras().size());
    super.onNewIntent(intent);
    long timeStamp = intent.getLongExtra("timeStamp", 0);
    // Example: with a last stamp of 100, an intent stamped 100 is ignored, while one stamped 200
    // with itemPage 2 opens the score page. A missing itemPage (-1), or one of 3 or more, leaves
    // the page unchanged.
    if (timeStamp != mNewIntentLastTimeStamp)
    {
      mNewIntentLastTimeStamp = timeStamp;
      int itemPage = intent.getIntExtra("itemPage", -1);
      if (itemPage > -1 && itemPage < NUM_ITEMS)
        mPager.setCurrentItem(itemPage);
    }
  }

  
  private void onCurrentItemPage(int position)
  {
    gameScreenController.onCurrentItemPage(position);
    
  }


  public final class MyAdapter extends FragmentPagerAdapter
  {
    public MyAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public int getCount()
    {
      return NUM_ITEMS;
    }

    @Override
    public Fragment getItem(int position)
    {
      Fragment result;

      Log.v(TAG, "getItem");

      // Creates the fragment for a page; positions outside 0 to 2 fall back to a game fragment.
      switch (position)
      {
      case ITEM_CHAT:
        result = new ChatFragment();
        break;
      case ITEM_GAME:
        result = new ThousandGameFragment();
        break;
      case ITEM_SCORE:
        result = new ThousandScoreFragment();
        break;
      default:
        result = new ThousandGameFragment();
        break;
      }
      return result;
    }
  }

  @Override
  public IActivityController getActivityController(Activity activity)
  {
    AppInitializer appInitializer = App.i().getAppInitializer();
    Controller controller = appInitializer.getController();
    // The controller is released with 1 and game 1 is selected before the instance is fetched, so
    // getSelectedGame, as read in the preset screen's onCreate, then returns 1.
    controller.release(1);
    controller.getConfiguration().setSelectedGame(1);
    IActivityController gameScreenController = ThousandActivityController.getInstance(controller, this);
    return gameScreenController;
  }
}
