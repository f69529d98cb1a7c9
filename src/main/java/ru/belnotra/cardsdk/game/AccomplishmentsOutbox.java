/*
 * Serializable store of pending score, achievement step and unlock values, each keyed by a string
 * id; removeAll empties all three maps together.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;
import java.util.HashMap;

public class AccomplishmentsOutbox implements Serializable
{
    private static final long serialVersionUID = 2;

    public HashMap<String, Integer> score = new HashMap<String, Integer>();
    public HashMap<String, Integer> achievementSteps = new HashMap<String, Integer>();
    public HashMap<String, Boolean> achievementUnlocks = new HashMap<String, Boolean>();

    public void removeAll()
    {
        score.clear();
        achievementSteps.clear();
        achievementUnlocks.clear();
    }
}
