/*
 * A Move that also carries four integer codes: current and future screen menu button codes, and
 * current and future response codes. All four are stored and returned without any check.
 */
package ru.belnotra.atlas.android.game.durak;

import java.util.List;

import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Move;

public class DurakMove extends Move {
	
	
	private static final long serialVersionUID = 3940381372199245260L;
	
	private int currentScreenMenuButtonCode;
	private int futureScreenMenuButtonCode;
	private int currentResponseCode;
	private int futureResponseCode;

	/**
	 * Each constructor sets all four codes to 0, so a fresh move reads 0 from every getter until a
	 * setter runs.
	 */
	public DurakMove() {
		currentScreenMenuButtonCode = 0;
		futureScreenMenuButtonCode = 0;
		
		currentResponseCode = 0;
		futureResponseCode = 0;
	}

	/**
	 * Passes the start id, finish id and card list to Move before zeroing the codes.
	 */
	public DurakMove(int startId, int finishId, List<Card> cards) {
		super(startId, finishId, cards);
		
		currentScreenMenuButtonCode = 0;
		futureScreenMenuButtonCode = 0;
		
		currentResponseCode = 0;
		futureResponseCode = 0;
	}
	
	/**
	 * Same as the list form, but for a single card.
	 */
	public DurakMove(int startId, int finishId, Card card) {
		super(startId, finishId, card);
		
		currentScreenMenuButtonCode = 0;
		futureScreenMenuButtonCode = 0;
		
		currentResponseCode = 0;
		futureResponseCode = 0;
	}
	
	public int getCurrentResponseCode() {
		return currentResponseCode;
	}

	/**
	 * The setters accept any int, and nothing here links a current code to its future counterpart.
	 */
	public void setCurrentResponseCode(int responseCode) {
		this.currentResponseCode = responseCode;
	}

	public int getFutureResponseCode() {
		return futureResponseCode;
	}

	public void setFutureResponseCode(int futureResponseCode) {
		this.futureResponseCode = futureResponseCode;
	}

	public int getCurrentScreenMenuButtonCode() {
		return currentScreenMenuButtonCode;
	}

	public void setCurrentScreenMenuButtonCode(int currentScreenMenuButtonCode) {
		this.currentScreenMenuButtonCode = currentScreenMenuButtonCode;
	}

	public int getFutureScreenMenuButtonCode() {
		return futureScreenMenuButtonCode;
	}

	public void setFutureScreenMenuButtonCode(int futureScreenMenuButtonCode) {
		this.futureScreenMenuButtonCode = futureScreenMenuButtonCode;
	}

	
}
