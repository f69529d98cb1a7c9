/*
 * Supplies the Durak game's settings to the shared AndroidGameCustom base. The icon, help file,
 * main screen id, activity class and ad count are constants in the code. The player limit, toast
 * period, score time, background order and name are read from resources on every call, through the
 * inherited res field. The constructor hands both arguments to the base and keeps the context only
 * for the achievement id lookups.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.durak.DurakActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class DurakCustom extends AndroidGameCustom {

  /**
   * Set after super returns and read only by the two achievement id getters, which use
   * Context.getString rather than res.
   */
  private Context mContext;

  public DurakCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  public int getShowToastPeriod() {
    return res.getInteger(R.integer.durak_show_toast_period);
  }

  @Override
  public int getMaxPlayers() {
    // The limit is stored as a string resource, so it is parsed on every call; text that is not a
    // decimal integer makes Integer.parseInt throw NumberFormatException.
    String text = res.getString(R.string.durak_max_player_size);
    return Integer.parseInt(text);
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_durak;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.durak_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_durak.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.DURAK_GAME_PAGER_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return DurakActivity.class;
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.durak_achievement_score_time_game_net);
  }

  @Override
  public String[] getContentBgGameOrder() {
    return res.getStringArray(R.array.content_bg_game_order_durak);
  }

  @Override
  public String getLeaderboardId(int difficultyLevelId) {
    return null;
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.durak_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.durak_achievement_seven_days_a_week);
  }

  @Override
  public int interstitialAdSkeepCount() {
    return 4;
  }

}
