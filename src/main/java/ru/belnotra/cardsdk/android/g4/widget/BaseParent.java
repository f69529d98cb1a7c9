/*
 * Supplies the maximum width that CardLayout passes to each card view it creates.
 */
package ru.belnotra.cardsdk.android.g4.widget;

public interface BaseParent {
	int getMaxWidth();
}
