/*
 * Supplies Klondike-style solitaire settings to the shared AndroidGameCustom base. It uses the
 * same pattern as the other games: constant icon, help file, screen id and activity class, and
 * resource reads for the name, score time and achievement ids. getLeaderboardId chooses between a
 * timed and an untimed leaderboard. No ad count or player limit is overridden.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.solitaire.SolitaireActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class SolitaireCustom extends AndroidGameCustom {

  /**
   * Kept for the string lookups in getLeaderboardId and the achievement getters.
   */
  private Context mContext;

  public SolitaireCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_13_klondyke_kosinka;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.solit_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_solitaire.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.SOLITAIRE_GAME_PAGER_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return SolitaireActivity.class;
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.solitaire_achievement_score_time_game_net);
  }

  @Override
  public String getLeaderboardId(int difficultyLevel) {
    // 1 selects the untimed leaderboard and 0 the timed one. Every other level returns null, so
    // callers must handle a missing id.
    if (1 == difficultyLevel) {
      return mContext.getString(R.string.solitaire_leaderboard_standard_without_timed);
    } else if (0 == difficultyLevel) {
      return mContext.getString(R.string.solitaire_leaderboard_standard_timed);
    }
    return null;
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.solitaire_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.solitaire_achievement_seven_days_a_week);
  }
}
