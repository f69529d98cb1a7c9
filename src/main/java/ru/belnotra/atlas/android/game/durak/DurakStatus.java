/*
 * State of a durak game, read from the referee's Status. It holds counters for round, move and
 * card drawing, player ids for each role in the round, the trump suit and canTranslated. The
 * fields are package-private so the piles read them directly, as AttackHomeSmart does with
 * canTranslated and DefenseHomeSmart with suitTrump.
 */
package ru.belnotra.atlas.android.game.durak;

import ru.belnotra.cardsdk.game.Status;

/**
 * Game status.
 */
public class DurakStatus extends Status {
	
	private static final long serialVersionUID = 3738790310927635463L;
	/**
	 * Number of round.
	 */
	int numRound;
	
	/**
	 * Number of move.
	 */
	int numMove;
	
	int numCardDrawing;
	
	int playerIdBeginRound;
	
	int playerIdMove;
	
	int playerIdDealing;
	
	int playerIdBeginDrawing;
	
	int playerIdDefense;
	
	int playerIdLastDurak;
	
	int suitTrump;
	
	boolean canTranslated;	
	
	/**
	 * Fields not set here take Java's defaults of 0 and false, so every field of a new status
	 * starts at zero.
	 */
	public DurakStatus() {
	 super();
		
	 this.numRound = 0;
	 this.numMove = 0;
	 this.numCardDrawing = 0;
		
	 this.playerIdBeginDrawing = 0;
	 this.playerIdDefense = 0;
		
	 this.suitTrump = 0;
	 
	}

	/**
	 * Copies all eleven fields after the base copy.
	 */
	public DurakStatus(DurakStatus ds) {
		super(ds);

		this.numRound = ds.numRound;
		this.numMove = ds.numMove;
		this.numCardDrawing = ds.numCardDrawing;
		
		this.playerIdBeginRound = ds.playerIdBeginRound;
		this.playerIdMove = ds.playerIdMove;
		this.playerIdDealing = ds.playerIdDealing;
		this.playerIdBeginDrawing = ds.playerIdBeginDrawing;
		this.playerIdDefense = ds.playerIdDefense;
		this.playerIdLastDurak = ds.playerIdLastDurak;
		
		this.suitTrump = ds.suitTrump;
		
		this.canTranslated = ds.canTranslated;  
	}
	
	public int getPlayerIdBeginDrawing() {
		return playerIdBeginDrawing;
	}

	public int getPlayerIdDefense() {
		return playerIdDefense;
	}

	public int getSuitTrump() {
		return suitTrump;
	}

	/**
	 * Resets eight fields to 0, while playerIdDealing, playerIdLastDurak and canTranslated keep
	 * their values.
	 */
	@Override
	public void release() {
		super.release();
		
		numRound = 0;
		numMove = 0;
		numCardDrawing = 0;
		
		playerIdBeginRound = 0;
		playerIdMove = 0;
		playerIdBeginDrawing = 0;
		playerIdDefense = 0;
		
		suitTrump = 0;
	}

	@Override
	public boolean equals(Object o) {
		// super.equals is checked first, so even the same reference returns false if the base
		// class says so.
		if (!super.equals(o))
			return false;
		
		if (this == o)
			return true;
		
		if (!(o instanceof DurakStatus))
			return false;
		
		DurakStatus other = (DurakStatus) o;
		// Compares the same eleven fields that the copy constructor copies.
		if (numRound != other.numRound ||
				numMove != other.numMove ||
				numCardDrawing != other.numCardDrawing ||
				playerIdBeginRound != other.playerIdBeginRound ||
				playerIdMove != other.playerIdMove ||
				playerIdDealing != other.playerIdDealing ||
				playerIdBeginDrawing != other.playerIdBeginDrawing ||
				playerIdDefense != other.playerIdDefense ||
				playerIdLastDurak != other.playerIdLastDurak ||
				suitTrump != other.suitTrump ||
				canTranslated != other.canTranslated)
			return false;
		
		return true;
	}

	
}
