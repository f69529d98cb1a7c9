/*
 * Supplies the Thousand game's settings to the shared AndroidGameCustom base. It is the only class
 * in this document that overrides getChatItemPage, fixing it at page 0. The player limit is parsed
 * from a string resource. The rate and pass period come from integer resources through two getters
 * that are not overrides. getLeaderboardId maps difficulty ids 1 to 3 onto three leaderboard
 * strings.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.thousand.ThousandActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class ThousandCustom extends AndroidGameCustom {

  private Context mContext;

  public ThousandCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  /**
   * Reads the same integer resources as NineCustom's getRateDefault and getShowPassPeriod.
   */
  public int getRateDefault() {
    return res.getInteger(R.integer.nine_rate);
  }

  public int getShowPassPeriod() {
    return res.getInteger(R.integer.nine_show_pass_period);
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_09_1000plus_01;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.thousand_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_thousand.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.THOUSAND_GAME_PAGER_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return ThousandActivity.class;
  }

  /**
   * Returns page 0 directly instead of reading a resource.
   */
  @Override
  public int getChatItemPage() {
    return 0;
  }

  @Override
  public int getMaxPlayers() {
    // The number is kept as text, so Integer.parseInt throws NumberFormatException if the resource
    // is not a decimal integer.
    String text = res.getString(R.string.thousand_max_player_size);
    return Integer.parseInt(text);
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.thousand_achievement_score_time_game_net);
  }

  @Override
  public String getLeaderboardId(int difficultyLevelId) {
    String leaderboardId = null;
    // Only ids 1, 2 and 3 assign a value. With no default branch, an id of 0 or 4 leaves
    // leaderboardId at its initial null.
    switch (difficultyLevelId) {
      case 1:
        leaderboardId = mContext.getString(R.string.thousand_leaderboard_beginner);
        break;
      case 2:
        leaderboardId = mContext.getString(R.string.thousand_leaderboard_intermediate);
        break;
      case 3:
        leaderboardId = mContext.getString(R.string.thousand_leaderboard_advanced);
        break;
    }
    return leaderboardId;
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.thousand_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.thousand_achievement_seven_days_a_week);
  }

}
