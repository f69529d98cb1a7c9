/*
 * Declares one call that turns a game Form and a boolean flag into a message string.
 */
package ru.belnotra.atlas.android.game;

import ru.belnotra.cardsdk.game.Form;

public interface IMessageFactory {
	String getMessage(Form game, boolean callCheckMessage);
}
