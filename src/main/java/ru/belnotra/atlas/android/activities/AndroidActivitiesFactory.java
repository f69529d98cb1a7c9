/*
 * Supplies the controller layer with a display manager; each call returns a new
 * AndroidDisplayManager.
 */
package ru.belnotra.atlas.android.activities;

import ru.belnotra.cardsdk.client.controller.ControllerDataFactory;
import ru.belnotra.cardsdk.client.ui.DisplayManager;

public final class AndroidActivitiesFactory
extends ControllerDataFactory
{
    @Override
    public DisplayManager getDisplayManager()
    {
        return new AndroidDisplayManager();
    }
}
