/*
 * Supplies the Nine game's settings to the shared AndroidGameCustom base. Fixed values cover the
 * icon, help file, screen id, activity class and ad count. The name, rate, pass period, player
 * limit, score time, background order and achievement ids are all resolved from resources on each
 * call. Two extra getters that are not overrides expose the rate and pass period to callers that
 * know this concrete type.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.nine.NineActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class NineCustom extends AndroidGameCustom {

  private Context mContext;

  public NineCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  /**
   * Not an override; like getShowPassPeriod it is reachable only through a NineCustom reference.
   */
  public int getRateDefault() {
    return res.getInteger(R.integer.nine_rate);
  }

  public int getShowPassPeriod() {
    return res.getInteger(R.integer.nine_show_pass_period);
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_17_9nine_01;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.nine_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_nine.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.NINE_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return NineActivity.class;
  }

  @Override
  public int getMaxPlayers() {
    // Parsed from a string resource on every call; a non-numeric value throws
    // NumberFormatException here.
    String text = res.getString(R.string.nine_max_player_size);
    return Integer.parseInt(text);
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.nine_achievement_score_time_game_net);
  }

  @Override
  public String[] getContentBgGameOrder() {
    return res.getStringArray(R.array.content_bg_game_order_nine);
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.nine_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.nine_achievement_seven_days_a_week);
  }

  @Override
  public int interstitialAdSkeepCount() {
    return 2;
  }

}
