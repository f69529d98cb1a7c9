/*
 * Serializable base for dialogs with an id; by default they are not limited to local display.
 */
package ru.belnotra.cardsdk.game;

import java.io.Serializable;

public abstract class GameDialog implements Serializable
{
    private static final long serialVersionUID = 4146337183104790108L;

    public abstract int getId();
    public boolean isShowingLocalOnly()
    {
        return false;
    }
}
