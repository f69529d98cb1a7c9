/*
 * Callback interface from the game logic to the UI. It covers toasts, sounds, dialogs, the
 * stopwatch, undo/redo enablement, filling and refreshing card containers, locking the arena,
 * relocating card views, remote client and profile setup, the player bar and system messages.
 */
package ru.belnotra.cardsdk.game;

import java.util.Collection;

import ru.belnotra.cardsdk.android.widget.animation.RelocateData;

public interface GameListener
{
    /**
     * Message id constants; the values 2, 7, 9 and 10 are not assigned in this list.
     */
    int INIT_CLIENT_MID = 0;
    int FILL_CARDCONT_MID = 1;
    int MOVE_MID = 3;
    int REFRESH_CARDCONTAINER_MID = 4;
    int SET_PROFILES_MID = 5;
    int CHANGED_PROFILE_MID = 6;
    int SHOW_GAMETOAST_MID = 8;
    int RELOCATE_CARD_VIEWS_MID = 11;

    void showToast(int resId, int toastDuration);
    void showToast(CharSequence message);
    void playSound(int soundId);
    void showGameDialog(GameDialog dialog);
    void showGameToast(GameDialog dialog);
    void onGameStopwatch(int hours, int minutes, int seconds);
    void setEnableUndoRedo(boolean undo, boolean redo);
    void fillCardCont(Collection<Smart> smarts, Runnable runnable);
    void refreshCardContainer(Collection<Smart> smarts);
    void onLockGameArena(boolean lock);
    void relocateCardViews(RelocateData relocateData);
    boolean prepareRemoteClient();
    void prepareRemoteProfiles();
    void setPlayerBar(Collection<Integer> players, Status status);
    void onSystemMessage(Form form);
    boolean isMPServer();
}
