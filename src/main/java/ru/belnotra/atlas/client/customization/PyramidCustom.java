/*
 * Supplies the Pyramid game's settings to the shared AndroidGameCustom base. Most values are
 * constants or single resource reads. The one branching method, getLeaderboardId, picks a
 * leaderboard id string by difficulty number. The context kept by the constructor serves that
 * method and the achievement id lookups.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.pyramid.PyramidActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class PyramidCustom extends AndroidGameCustom {

  /**
   * Needed by getLeaderboardId and the achievement getters, which read strings through
   * Context.getString.
   */
  private Context mContext;

  public PyramidCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_pyramid;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.pyramid_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_pyramid.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.PYRAMID_GAME_PAGER_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return PyramidActivity.class;
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.pyramid_achievement_score_time_game_net);
  }

  @Override
  public String getLeaderboardId(int difficultyLevel) {
    // Level 1 maps to the untimed leaderboard and level 0 to the timed one. Any other value, such
    // as 2 or -1, falls through both tests and yields null.
    if (1 == difficultyLevel) {
      return mContext.getString(R.string.pyramid_leaderboard_standard_without_timed);
    } else if (0 == difficultyLevel) {
      return mContext.getString(R.string.pyramid_leaderboard_standard_timed);
    }
    return null;
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.pyramid_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.pyramid_achievement_seven_days_a_week);
  }

  @Override
  public int interstitialAdSkeepCount() {
    return 2;
  }

}
