/*
 * Base for a runnable game step. By default it reports itself as invisible, is named by its
 * runtime simple class name and returns no GameManager.
 */
package ru.belnotra.cardsdk.game;

/**
 * Само действие, которое необходимо воспроизвести.
 *
 * */
public abstract class Faze implements Runnable
{
    @Override
    public String toString()
    {
        return super.getClass().getSimpleName();
    }

    public abstract int getId();

    public boolean isInvisible()
    {
        return true;
    }

    public GameManager getGameManager()
    {
        return null;
    }
}
