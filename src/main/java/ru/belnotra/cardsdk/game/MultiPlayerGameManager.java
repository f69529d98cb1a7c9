/*
 * Adds multiplayer state to the game manager: client and server flags, phase, player count and the
 * remote side's status and rate manager, all transient, plus a serialized manually controlled
 * smart id. Card relocation is overridden to move cards between Smart objects in the model and to
 * record face state and insertion index for each item. It then hands the data, with a configured
 * AnimateAction, to the game listener.
 */
package ru.belnotra.cardsdk.game;

import java.util.Map;

import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;

public abstract class MultiPlayerGameManager extends GameManager {

    private static final long serialVersionUID = 7634486181851372916L;
    protected transient boolean mpClient, mpServer;
    protected transient int mpFaze, mpPlayerSize;
    protected transient Status mpRemoteStatus;
    protected transient RateManager mpRemoteRS;
    protected int manualControlSmartId;

    public void setRemoteStatus(Status rs) {
        this.mpRemoteStatus = rs;
    }

    public Status getRemoteStatus() {
        return mpRemoteStatus;
    }

    public void setMpRemoteRM(RateManager rm) {
        this.mpRemoteRS = rm;
    }

    public boolean isMPGame() {
        return mpClient || mpServer;
    }

    public boolean isMpClient() {
        return mpClient;
    }

    @Override
    public int getManualControlSmartId() {
        return manualControlSmartId;
    }

    public void setMpFaze(int mpFaze) {
        this.mpFaze = mpFaze;
    }

    public abstract void setMPClientLockMove(boolean lockMove);

    @Override
    public void relocateCardViews(RelocateData relocateData, int animation, boolean faster) {
        // Without items there is nothing to move or animate, so it returns before any model
        // change.
        if (relocateData.relocateItems == null || relocateData.relocateItems.size() == 0) return;

        // удалить и отправить их в новые Smart
        Map<Integer, Smart> smartsMap = getSmartsMap();
        for (RelocateItem relocateItem : relocateData.relocateItems) {
            Smart srcSmart = smartsMap.get(relocateItem.srcSmartId);
            Smart targetSmart = smartsMap.get(relocateItem.targetSmartId);

            // A same-smart item moves no cards. Its index is -1, and toFace is flipped from
            // fromFace only when inversion is set, otherwise it keeps whatever the item already
            // held.
            if (relocateItem.srcSmartId == relocateItem.targetSmartId) {
                relocateItem.index = -1;
                // начало
                relocateItem.fromFace = srcSmart.hasFace(relocateItem.cards);
                if (relocateItem.inversion) {
                    relocateItem.toFace = !relocateItem.fromFace;
                }
            } else {
                // начало
                relocateItem.fromFace = srcSmart.hasFace(relocateItem.cards);
                // финиш
                relocateItem.toFace = targetSmart.hasFace(relocateItem.cards);
                // Both face checks run before the transfer, so they see the source and target as
                // they were before these cards moved.
                srcSmart.removeCards(relocateItem.cards);
                targetSmart.addCards(relocateItem.cards);
            }
        }

        // Any same-smart item clears this flag, so relocateData.update is skipped for the whole
        // batch.
        boolean update = true;
        // This second pass runs after every transfer, so each index reflects the final contents of
        // the target.
        for (RelocateItem relocateItem : relocateData.relocateItems) {
            if (relocateItem.srcSmartId == relocateItem.targetSmartId) {
                update = false;
                continue;
            }

            Smart targetSmart = smartsMap.get(relocateItem.targetSmartId);

            int index = -1, i = 0;

            // Finds the position of the item's first card in the target's list, matched by
            // reference, and leaves -1 if it is not found. The item needs at least one card.
            Card cardAddFirst = relocateItem.cards.get(0);
            for (Card card : targetSmart.getCards()) {
                if (cardAddFirst == card) {
                    index = i;
                    break;
                }
                i++;
            }

            relocateItem.index = index;
        }

        if (update) relocateData.update();

        // обновить карты на поле, физически
        relocateData.animateAction = new AnimateAction(this);
        relocateData.animateAction.setAnimate(animation);
        relocateData.animateAction.faster = faster;
        // A startOffset of -1 means unset and becomes 100.
        relocateData.animateAction.startOffset = relocateData.startOffset == -1 ? 100 : relocateData.startOffset;
        getGameListener().relocateCardViews(relocateData);

        if (relocateData.hasPauseThread)
            relocateData.animateAction.pause();
    }

}
