/*
 * Supplies Spider solitaire's settings to the shared AndroidGameCustom base. Unlike the other
 * games, getLeaderboardId does not hard-code the level numbers. It reads them from the same string
 * resources that define the difficulty settings, so the two stay in step. The remaining getters
 * are constants or single resource reads.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.spider.SpiderActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class SpiderCustom extends AndroidGameCustom {

  private Context mContext;

  public SpiderCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_14_spider_0001;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.spider_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_spider.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.SPIDER_GAME_PAGER_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return SpiderActivity.class;
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.spider_achievement_score_time_game_net);
  }

  @Override
  public String getLeaderboardId(int difficultyLevel) {
    // Each test parses a settings string resource on every call and compares it with the argument.
    // Branches are tried in order, so if two level resources held the same number, the earlier
    // leaderboard would win. A resource that is not a decimal integer throws NumberFormatException
    // before any later branch runs.
    if (Integer.parseInt(mContext.getString(R.string.settings_spider_difficulty_level_0)) == difficultyLevel) {
      return mContext.getString(R.string.spider_leaderboard_beginner);
    } else if (Integer.parseInt(mContext.getString(R.string.settings_spider_difficulty_level_1)) == difficultyLevel) {
      return mContext.getString(R.string.spider_leaderboard_intermediate);
    } else if (Integer.parseInt(mContext.getString(R.string.settings_spider_difficulty_level_2)) == difficultyLevel) {
      return mContext.getString(R.string.spider_leaderboard_advanced);
    }
    // Reached when the argument matches none of the three parsed level values.
    return  null;
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.spider_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.spider_achievement_seven_days_a_week);
  }

}
