/*
 * Holds the per-game state of a round-based card game on top of the SDK Status: round, gold-round
 * and move counters, player ids for the various roles, the trump suit, a pass counter, a tender
 * value and two gold-round flags. The copy constructor, release() and equals() each walk the same
 * field list. A new field must be added to all three, or copies will lose it, reused objects will
 * keep stale values, or equality will ignore it. Only a few fields have getters; the rest are
 * package-private and are read and written directly by classes in this package.
 */
package ru.belnotra.atlas.android.game.thousand;

import ru.belnotra.cardsdk.game.Status;

public class ThousandStatus extends Status {

	private static final long serialVersionUID = 3738790310927635463L;

	/**
	 * Counters start at zero for a new object, and release() puts them back to zero so an object
	 * can be reused.
	 */
	int numRound = 0;
	int numGoldRound = 0;
	int numMove = 0;
	int numCardDrawing = 0;

	int playerIdBeginRound;
	int playerIdMove;
	int playerIdDealing;
	int playerIdBeginDrawing;
	int playerIdSetTramp;
	int playerIdWinWidow;
	int playerIdSetAceTrump;
	int suitTrump = 0;
	int countPass = 0;
	int scoreSrc;
	int valueTender;
	boolean isGoldRound;
	boolean isPlayingGoldRound;
	
	/**
	 * These fields are already zero by Java defaults, so in its own fields a new object matches
	 * one that has gone through release().
	 */
	public ThousandStatus() {
		playerIdSetTramp = 0;
		suitTrump = 0;
		countPass = 0;
		valueTender = 0;
	}
	
	/**
	 * Copies the Status part through super first and then every field of this class one by one;
	 * all of them are primitives, so the copy shares no state with its source.
	 */
	public ThousandStatus(ThousandStatus status) {
		super(status);
		
		numRound = status.numRound;
		numGoldRound = status.numGoldRound;
		numMove = status.numMove;
		numCardDrawing = status.numCardDrawing;
		
		playerIdBeginRound = status.playerIdBeginRound;
		playerIdMove = status.playerIdMove;
		playerIdDealing = status.playerIdDealing;
		playerIdBeginDrawing = status.playerIdBeginDrawing;
		playerIdSetTramp = status.playerIdSetTramp;
		playerIdWinWidow = status.playerIdWinWidow;
		playerIdSetAceTrump = status.playerIdSetAceTrump;
		suitTrump = status.suitTrump;
		countPass = status.countPass;
		scoreSrc = status.scoreSrc;
		valueTender = status.valueTender;
		isGoldRound = status.isGoldRound;
		isPlayingGoldRound = status.isPlayingGoldRound;
	}
	
	public int getPlayerIdSetTramp() {
		return playerIdSetTramp;
	}
	
	public int getSuitTrump() {
		return suitTrump;
	}
	
	public boolean isGoldRound() {
		return isGoldRound;
	}
	
	public int getPlayerIdSetAceTrump() {
		return playerIdSetAceTrump;
	}
	
	public int getPlayerIdIdDealing() {
		return playerIdDealing;
	}
	
	public int getValueTender() {
		return valueTender;
	}
	
	public int getPlayerIdMove() {
		return playerIdMove;
	}
	
	public int getPlayerIdWinWidow() {
		return playerIdWinWidow;
	}
	
	/**
	 * Calls super.release() first and then zeroes every field of this class, including the ids,
	 * scoreSrc and the flags that the default constructor leaves at their Java defaults.
	 */
	@Override
	public void release() {
		super.release();
		
		numRound = 0;
		numGoldRound = 0;
		numMove = 0;
		numCardDrawing = 0;
		
		playerIdBeginRound = 0;
		playerIdMove = 0;
		playerIdDealing = 0;
		playerIdBeginDrawing = 0;
		playerIdSetTramp = 0;
		playerIdWinWidow = 0;
		playerIdSetAceTrump = 0;
		suitTrump = 0;
		countPass = 0;
		scoreSrc = 0;
		valueTender = 0;
		
		isGoldRound = false;
		isPlayingGoldRound = false;
	}
	
	/**
	 * Equality requires Status.equals to hold first; after that, a distinct object must also be a
	 * ThousandStatus with every field below equal. An object that passes Status.equals but is not
	 * a ThousandStatus gives false unless it is this same instance.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (super.equals(obj)) {
			if (this == obj)
				result = true;
			else {
				if (obj instanceof ThousandStatus) {
					ThousandStatus status = (ThousandStatus) obj;
					
					result = 
						(numRound == status.numRound) &&
						(numGoldRound == status.numGoldRound) &&
						(numMove == status.numMove) &&
						(numCardDrawing == status.numCardDrawing) &&
						
						(playerIdBeginRound == status.playerIdBeginRound) &&
						(playerIdMove == status.playerIdMove) &&
						(playerIdDealing == status.playerIdDealing) &&
						(playerIdBeginDrawing == status.playerIdBeginDrawing) &&
						(playerIdSetTramp == status.playerIdSetTramp) &&
						(playerIdWinWidow == status.playerIdWinWidow) &&
						(playerIdSetAceTrump == status.playerIdSetAceTrump) &&
						(suitTrump == status.suitTrump) &&
						(countPass == status.countPass) &&
						(scoreSrc == status.scoreSrc) &&
						(valueTender == status.valueTender) &&
						(isGoldRound == status.isGoldRound) &&
						(isPlayingGoldRound == status.isPlayingGoldRound);
				}
			}
		}
		
		return result;
	}
}
