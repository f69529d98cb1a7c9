/*
 * Keeps an undo/redo history of moves in a Vector with a cursor ixNext: entries before it are
 * applied, and entries from it on can be redone. Adding discards the redo tail, and the oldest
 * entry is dropped once the list outgrows maxLogSize. getPrevMove and getNextMove step the cursor
 * back and forward, while getCurrentMove and getNextMoveTest only peek.
 */
package ru.belnotra.cardsdk.game;

import java.util.Vector;

/**
 * Список ходов.
 */
public class MoveLog extends Move {

    private static final long serialVersionUID = 7994732599614647835L;
    private Vector<Move> moveList;
    /**
     * Index of the next move to redo, kept between 0 and moveList.size().
     */
    private int ixNext;
    private int maxLogSize;

    public MoveLog() {
        super();
        this.ixNext = 0;
        this.maxLogSize = Short.MAX_VALUE;
    }

    @Override
    public void init() {
        super.init();
        if (maxLogSize == 0)
            maxLogSize = Short.MAX_VALUE;

        if (moveList == null)
            moveList = new Vector<>();
    }

    @Override
    public int getId() {
        return MOVELOG_ID;
    }

    public void removeAllMoves() {
        moveList.clear();
        ixNext = 0;
    }

    public int size() {
        return moveList.size();
    }

    public Move getMoveAt(int ix) {
        return moveList.get(ix);
    }

    /**
     * For example, with five moves and ixNext 3 after two undos, setSize(3) drops the last two
     * moves, the new move lands at index 3 and ixNext becomes 4.
     */
    public void add(Move move) {
        if (ixNext < moveList.size()) {
            moveList.setSize(ixNext);
        }

        moveList.add(move);
        ixNext++;

        // Removes one entry per add, so a lowered limit only shrinks the list one step at a time.
        if (moveList.size() > maxLogSize) {
            moveList.remove(0);
            ixNext--;
        }
    }

    public Move getLastMove() {
        return moveList.size() > 0 ? moveList.lastElement() : null;
    }

    /**
     * Steps back and returns the move to undo. At the start it keeps ixNext at 0 and returns null.
     */
    public Move getPrevMove() {
        ixNext--;
        if (ixNext < 0) {
            ixNext = 0;
            return null;
        }

        return moveList.get(ixNext);

    }

    public Move getCurrentMove() {
        int ix = ixNext - 1;
        if (ix < 0 || ix >= moveList.size()) return null;

        return moveList.get(ix);
    }

    public Move getNextMove() {
        if (ixNext >= moveList.size()) return null;

        Move move = moveList.get(ixNext);
        ixNext++;

        return move;
    }

    public Move getNextMoveTest() {
        if (ixNext >= moveList.size()) return null;

        return moveList.get(ixNext);
    }

    public void setMaxLogSize(int maxLogSize) {
        this.maxLogSize = maxLogSize;
    }

    public boolean isAvailableUndo() {
        return ixNext > 0 && ((ixNext - 1) < moveList.size());
    }

    public boolean isAvailableRedo() {
        return ixNext > -1 && (ixNext < moveList.size());
    }

}
