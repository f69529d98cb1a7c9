/*
 * Per-game statistics: a seven-day count and the time of the last game, each with a setter.
 */
package ru.belnotra.cardsdk.client.configuration;

public interface AccumulatedStatistics {
    int getSevenDaysWeekCount();
    long getLastGameDate();

    void setSevenDaysWeekCount(int k);
    void setLastGameDate(long newLastLoseDate);
}
