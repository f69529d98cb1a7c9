package ru.belnotra.cardsdk.client.ui;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivityController;

/**
 * Реализация данного интефейса позволяет переходить между экранами.
 *
 * */
public interface DisplayManager
{
    /**
     * Dialog ids must stay distinct from one another, because each value names one dialog.
     */
    int REFRESH_DIRECTION_DIALOG_ID = 1;
    int REFRESH_TYPE_DIALOG_ID = 2;
    int FIRST_SYNC_DIALOG_ID = 3;
    /**
     * Sentinel for "no limit". It is negative, so it cannot clash with a real count or duration.
     */
    long NO_LIMIT = -1;

    public abstract void toBackground();
    public abstract void toForeground();

    /**
     * Показывает экран.
     * @param controller - контроллер экрана
     * @param id - id экрана
     * @param needSaveInBackStack - {@code true} если нужно сохранить в BackStack иначе BackStack не изменится
     * @throws Exception
     */
    public abstract void showScreen(GameScreenController controller, int id, boolean needSaveInBackStack) throws Exception;

    /**
     * Показывает экран.
     * @param controller - контроллер, который будет установлен активным для получения сообщений от системы
     * @param id - id экрана
     * @throws Exception
     */
    public abstract void showScreen(IActivityController controller, int id) throws Exception;

    public abstract void hideScreen(GameScreenController controller) throws Exception;

    public abstract void showMessage(GameScreenController controller, CharSequence message);
    public abstract void showMessage(GameScreenController controller, CharSequence message, Integer displayTime);
}
