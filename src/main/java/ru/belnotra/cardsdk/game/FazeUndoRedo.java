/*
 * Builds the inverse of a MoveLog for undo or redo. Moves are walked from last to first, and each
 * one is replaced by a move from its target back to its source, carrying the cards from
 * getRevesrCards.
 */
package ru.belnotra.cardsdk.game;

import java.util.List;

/**
 * Отмена.
 *
 * */
public abstract class FazeUndoRedo extends Faze
{
    protected MoveLog getBackMoveCont(MoveLog moveCont)
    {
        final MoveLog backMoveCont = new MoveLog();
        final Cards packOfCards = getGameManager().getPackOfCards();

        for (int moveIndex = moveCont.size() - 1; moveIndex > -1; moveIndex--)
        {
            Move move = moveCont.getMoveAt(moveIndex);

            // A group (id 1) is reversed both in its place in the outer log and in the order of
            // its entries. For example, entries A then B become the back-move of B, then the
            // back-move of A.
            if (move.getId() == 1) // группа перемещений
            {
                final MoveLog movePack = (MoveLog) move;

                final MoveLog backMovePack = new MoveLog();

                for (int itemIndex = movePack.size() - 1; itemIndex > -1; itemIndex--)
                {
                    Move item = movePack.getMoveAt(itemIndex);

                    final List<Card> cards2 = item.getRevesrCards(packOfCards);

                    final Move item2 = new Move(item.getTargetSmartId(),
                            item.getSrcSmartId(), cards2);

                    backMovePack.add(item2);
                }

                backMoveCont.add(backMovePack);
            }
            else
            {
                final List<Card> cards2 = move.getRevesrCards(packOfCards);

                final Move move2 = new Move(move.getTargetSmartId(), move.getSrcSmartId(), cards2);
                backMoveCont.add(move2);
            }
        }

        return backMoveCont;
    }
}
