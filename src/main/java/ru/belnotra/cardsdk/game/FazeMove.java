/*
 * Turns a Move tree into a list of RelocateData for card view animation. A root with id 1 is
 * treated as a MoveLog, and each child becomes one RelocateData; any other root becomes a single
 * one. Inside, a child with id 1 is expanded into one RelocateItem per entry, and a plain move
 * gives one item. Building the data can switch needOpenCardBar back on through the overridable
 * needOpenCardBar(src, target).
 */
package ru.belnotra.cardsdk.game;

import java.util.ArrayList;

import ru.belnotra.cardsdk.android.widget.animation.RelocateData;
import ru.belnotra.cardsdk.android.widget.animation.RelocateItem;

/**
 * Движение.
 *
 * */
public abstract class FazeMove extends Faze
{
    public boolean faster;

    /**
     * Нужно ли открывать панель карт.
     */
    public boolean needOpenCardBar = true;

    public Move moveRoot;

    public FazeMove(Move moveRoot)
    {
        this.moveRoot= moveRoot;
    }

    @Override
    public int getId()
    {
        return 109;
    }

    public boolean needOpenCardBar(int srcSmartId, int targetSmartId)
    {
        return true;
    }


    /**
     * Время работы = O(n)
     * @return массив данных для переноса карт
     */
    public ArrayList<RelocateData> createRelocateDatas()
    {
        ArrayList<RelocateData> datas = new ArrayList<RelocateData>();

        // Id 1 marks a MoveLog, and the cast below relies on that.
        if (moveRoot.getId() == 1) // контейнер перемещений
        {
            final MoveLog moveCont = (MoveLog) this.moveRoot;


            for (int i = 0; i < moveCont.size(); i++)//O(n)
            {
                Move move = moveCont.getMoveAt(i);//O(1)

                RelocateData data = createRelocateData(move);

                datas.add(data);
            }
        }
        else
        {
            RelocateData data = createRelocateData(moveRoot);

            datas.add(data);
        }

        return datas;
    }

    /**
     * Время работы = O(n)
     * @param move - перемещение
     * @return данные для переноса карт
     */
    private RelocateData createRelocateData(Move move)
    {
        // Faze.getGameManager() returns null, so a subclass must override it before this runs, or
        // this line throws.
        final Cards packOfCards = getGameManager().getPackOfCards();

        RelocateData relocateData = new RelocateData();
        // Every RelocateData takes its zOrdering from the root move, not from the move passed in.
        relocateData.zOrdering = moveRoot.zOrdering;

        if (move.getId() == 1) // группа перемещений
        {
            final MoveLog movePack = (MoveLog) move;

            for (int itemIndex = 0; itemIndex < movePack.size(); itemIndex++)//O(n)
            {
                final Move item = movePack.getMoveAt(itemIndex);//O(1)

                RelocateItem relocateItem = new RelocateItem();
                relocateItem.cards = item.getCards(packOfCards);
                relocateItem.srcSmartId = item.getSrcSmartId();
                relocateItem.targetSmartId = item.getTargetSmartId();

                relocateData.relocateItems.add(relocateItem);

                // While the flag is false, each item asks the hook, and the flag stays true after
                // the first item whose answer is true. The default hook always answers true, so a
                // false flag turns true on the first item.
                if (!needOpenCardBar)
                    needOpenCardBar = needOpenCardBar(relocateItem.srcSmartId, relocateItem.targetSmartId);

            }

            relocateData.type = 0;
        }
        else
        {
            RelocateItem relocateItem = new RelocateItem();
            relocateItem.cards = move.getCards(packOfCards);
            relocateItem.srcSmartId = move.getSrcSmartId();
            relocateItem.targetSmartId = move.getTargetSmartId();

            relocateData.relocateItems.add(relocateItem);

            // A move whose source and target smart ids are equal, e.g. 3 to 3, only reorders cards
            // and gets type 1. A group always gets type 0.
            boolean isReorderOnly = (move.getSrcSmartId() == move.getTargetSmartId());

            relocateData.type = isReorderOnly? 1: 0;

            if (!needOpenCardBar)
                needOpenCardBar = needOpenCardBar(relocateItem.srcSmartId, relocateItem.targetSmartId);
        }

        return relocateData;
    }
}
