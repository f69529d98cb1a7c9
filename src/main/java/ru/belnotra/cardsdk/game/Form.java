package ru.belnotra.cardsdk.game;

import android.util.SparseIntArray;

/**
 * Хранит анкету.
 *
 * Отмечает какие данные будут заполняться.
 *
 * Хранит заполненные данные.
 *
 */
public class Form
{
    public int faze;
    public int fazeBit;
    public Status status;
    public SparseIntArray values;

    public Form(int faze, Status status)
    {
        super();

        // values starts empty. fazeBit is left at 0 until it is assigned.
        values = new SparseIntArray();
        this.faze = faze;
        this.status = status;
    }
}
