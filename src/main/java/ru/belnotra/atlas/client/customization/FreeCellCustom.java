/*
 * Supplies FreeCell's settings to the shared AndroidGameCustom base. The icon, help file, screen
 * id and activity class are constants, while the name, score time and achievement ids are read
 * from resources on each call. The player limit, leaderboard ids and ad count are not overridden,
 * so callers get whatever the base class returns for them.
 */
package ru.belnotra.atlas.client.customization;

import android.content.Context;

import ru.belnotra.atlas.android.AndroidController;
import ru.belnotra.atlas.android.AndroidGameCustom;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.freecell.FreeCellActivity;
import ru.belnotra.cardsdk.client.customization.Customization;

public class FreeCellCustom extends AndroidGameCustom {

  /**
   * Assigned once in the constructor after super returns, and used only for the two achievement id
   * lookups.
   */
  private Context mContext;

  public FreeCellCustom(Context context, Customization customization) {
    super(context, customization);

    mContext = context;
  }

  @Override
  public int getGameIcon() {
    return R.drawable.icon_15_soliter_01;
  }

  @Override
  public String getGameName() {
    return res.getString(R.string.freecell_game_name);
  }

  @Override
  public String getHelpFileName() {
    return "help_freecell.html";
  }

  @Override
  public int getMainScreenId() {
    return AndroidController.FREECELL_GAME_PAGER_SCREEN_ID;
  }

  @Override
  public Class<?> getMainActivityClass() {
    return FreeCellActivity.class;
  }

  @Override
  public int getAchievementScoreTimeGameNet() {
    return res.getInteger(R.integer.freecell_achievement_score_time_game_net);
  }

  @Override
  public String getAchievement100gamesId() {
    return mContext.getString(R.string.freecell_achievement_100games);
  }

  @Override
  public String getAchievementSevenDaysAWeekId() {
    return mContext.getString(R.string.freecell_achievement_seven_days_a_week);
  }
}
