/*
 * Defines the per-game settings a game must supply: its name, main activity class, background
 * order, icon, main screen id, card-slap sound and its delay, time achievement score and help
 * file. Optional hooks return defaults: null leaderboard and achievement ids, one player, chat
 * page 0 and an ad skip count of 1. The constructor ignores the Customization it receives.
 */
package ru.belnotra.cardsdk.client.customization;

public abstract class GameCustom
{
    public GameCustom(Customization customization)
    {

    }

    public abstract String getGameName();
    public abstract Class<?> getMainActivityClass();
    public abstract String[] getContentBgGameOrder();
    public abstract int getGameIcon();
    public abstract int getMainScreenId();
    public abstract int getSoundSlapCards();
    public abstract int getDelaySoundSlapCards();
    public abstract int getAchievementScoreTimeGameNet();
    public abstract String getHelpFileName();

    /**
     * Returns null for every level rate unless a subclass overrides it.
     */
    public String getLeaderboardId(int levelRate)
    {
        return null;
    }

    public String getAchievement100gamesId()
    {
        return null;
    }

    public String getAchievementSevenDaysAWeekId()
    {
        return null;
    }

    public int getMaxPlayers()
    {
        return 1;
    }

    public int getChatItemPage()
    {
        return 0;
    }

    public int interstitialAdSkeepCount()
    {
        return 1;
    }
}
