package ru.belnotra.atlas.android.game.thousand;

/**
 * The Thousand deck before the deal: face down, nothing is taken from it or put on it by hand.
 */
public class DeckSmart extends ThousandSmart {

	private static final long serialVersionUID = 6150932877215703921L;
}
