package ru.belnotra.cardsdk.game;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Card container.
 */
public abstract class Smart implements Serializable
{
	/**
	 * Name of the Deck (with face up cards)
	 */
	public static final int SMART_NAME_DECKFACE = 4;

	/**
	 * Card deck (with close cards)
	 */
	public final static int SMART_NAME_DECK = 3;

	/**
	 * Trash
	 */
	public final static int SMART_NAME_TRASH = 9;
	
	/**
	 * Card store
	 */
	public static final int SMART_NAME_STORE = 6;

	/**
	 * Cell where you can initially put the cards before use
	 */
	public final static int SMART_NAME_HOME = 2;

	/**
	 * Cell with open cards (show all cards on the entire cell)
	 */
	public final static int SMART_NAME_COLUMN = 1;

	/**
	 * Row with open cards (last card not shown)
	 */
	public final static int SMART_NAME_ROW = 10;

	/**
	 * Container for tricks
	 */
	public final static int SMART_NAME_TRICK = 8;

	/**
	 * New card deck (as a result of shuffling deck)
	 */
	public final static int SMART_NAME_NEWDECK = 5;

	/**
	 * User Container
	 */
	public final static int SMART_NAME_PLAYER = 7;

	/**
	 * Serial version UID (see {@link Serializable})
	 */
	private final static long serialVersionUID = 4774521639364160824L;
	
	/**
	 * Tag for logging
	 */
	private final static String TAG = "Smart";

	/**
	 * There is no card
	 */
	private Card blankCard;
	
	/**
	 * Maximum number of cards dealt (standard method dealing cards)
	 */
	private transient int dealingMaxCardSize;
	
	/**
	 * Container ID (must be unique throughout the card game)
	 * <br>Note: 0 - a card that belongs to no container (see {@link Card#getWhose()}).
	 */
	private int id;
	
	/**
	 * Game manager
	 */
	private transient GameManager manager;
	
	/**
	 * Container name
	 */
	private transient int name;

	/**
	 * The interaction with the container via intermediary
	 */
	private transient boolean remoteControl;

	/**
	 * Manual interaction with container cards
	 * <br>Default - false
	 */
	private transient boolean manualControl;
	
	/**
	 * Number of columns in the collection (eg a deck of cards, stacks)
	 */
	private transient int column = 0;
	
	/**
	 * Comparator for cards in the cell
	 */
	public final static class CardComparator implements Comparator<Card>
	{
		@Override
		public int compare(Card lhs, Card rhs)
		{
			// Returns 0 only when ids match, so a TreeSet using this comparator holds at most one
			// card per id. Cards with different ids never compare equal, even when their types are
			// the same.
			return lhs.getId() == rhs.getId() ? 0 : lhs.getType() != rhs.getType()
					? (lhs.getType() > rhs.getType() ? 1 : -1)
					: (lhs.getId() > rhs.getId() ? 1 : -1);
		}
		
	}
	
	/**
	 * Initialization card container
	 * @param id Unique ID container
	 * @param man Game manager
	 */
	public void init(int id, GameManager man)
	{
		// The id must be set first, because the blank card below is tagged with it.
		setId(id);

		this.manager = man;
		// The blank card is created only once and kept across later init calls. It is not
		// transient, so a deserialized container brings its own.
		if (blankCard == null) blankCard = new Card();
		blankCard.setWhose(getId());
	}

	/**
	 * The interaction with the container via intermediary
	 * @return Boolean condition check
	 */
	public boolean isRemoteControl()
	{
		return this.remoteControl;
	}

	/**
	 * Set flag remote use
	 * @param remoteControl Use card container via intermediary
	 */
	public void setRemoteControl(boolean remoteControl)
	{
		this.remoteControl = remoteControl;
	}

	/**
	 * Manual interaction with container cards
	 * @return Boolean condition check
	 */
	public boolean isManualControl()
	{
		return this.manualControl;
	}

	/**
	 * Sets the flag handouts
	 * @param manualControl Using a container card manually
	 */
	public void setManualControl(boolean manualControl)
	{
		this.manualControl = manualControl;
	}

	/**
	 * Be managed by smart maps. It means - Not set a flag {@link #isRemoteControl()} and {@link #isManualControl()}
	 * 
	 * @return Boolean condition check
	 */
	public boolean isSmartControl()
	{
		// True only when both flags are off.
		return !isManualControl() && !isRemoteControl();
	}

	/**
	 * Replaces the cards of the container with the original cards from the pack.
	 * <br>Cards with attribute 512 stay in place and are linked to their original card.
	 */
	public void initOrigCard ()
	{
		// Needs init() to have run: the manager is transient and stays null after deserialization
		// until then.
		Cards source = getGameManager().getPackOfCards();
		final Collection<Card> cards = getCards();
		if (cards instanceof List<?>)
		{
			List<Card> thisCards = (List<Card>) cards;
			for (Card card : thisCards)
			{
				Card origCard = source.getCard(card.getId());
				// Attribute-512 cards keep this container's instance, and the pack's card gets a
				// link back to it.
				if (card.isAttr(512))
				{
					origCard.phantomCard = card;
					continue;
				}
				// set() keeps the list size unchanged, so the enhanced for loop can continue after
				// each replacement.
				int ix = thisCards.indexOf(card);
				thisCards.set(ix, origCard);
			}
		}
		else
		{
			// Any collection that is not a List is taken to be a TreeSet. Every card is replaced
			// here, with no attribute-512 check.
			TreeSet<Card> set =  (TreeSet<Card>) cards;
			ArrayList<Card> thisCards = new ArrayList<Card>(set);
			// Copy before clearing, so the ids are still available to look up the pack's
			// instances.
			set.clear();
			for (Card card : thisCards)
			{
				Card origCard = source.getCard(card.getId());
				set.add(origCard);
			}
		}
	}

	/**
	 * Get instance of the game manager
	 * @return Game manager
	 */
	public GameManager getGameManager()
	{
		return manager;
	}

	/**
	 * Get container ID
	 * @return Container ID
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Set container ID
	 * @param id Unique ID container
	 */
	private void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Get the number of columns
	 * @return Columns of numbers
	 */
	public int getColumn()
	{
		return this.column;
	}

	/**
	 * Set the number of columns
	 * @param column Number of columns
	 */
	public void setColumn(int column)
	{
		this.column = column;
	}

	/**
	 * Get the blank card
	 * @return Special card returned when the container is empty
	 * @see #setBlankCard(Card)
	 * @see Card
	 */
	public Card getBlankCard()
	{
		return blankCard;
	}
	
	/**
	 * Set the blank card
	 * @param blankCard Special card returned when the container is empty
	 * @see #getBlankCard()
	 * @see Card
	 */
	public void setBlankCard(Card blankCard)
	{
		this.blankCard = blankCard;
		// blankCard must not be null, since it is tagged with this container's id at once.
		this.blankCard.setWhose(getId());
	}

	/**
	 * Get the first card, if the container is empty - get a blank card
	 * 
	 * @return the first card or a special card set by this instance
	 * @see #setBlankCard(Card)
	 * @see #getBlankCard()
	 */
	public Card getFirstCard()
	{
		// An empty container yields the blank card, never null. For a TreeSet the first card is
		// the lowest by the comparator.
		return getCards().isEmpty() ? blankCard : getCards().iterator().hasNext() ?getCards().iterator().next():null;
	}
	
	/**
	 * Get last card
	 * @return Last card
	 */
	public Card getLastCard()
	{
		// The base version always returns null.
		return null;
	}
	
	/**
	 * Get Collection of Cards
	 * @return Collection of cards
	 */
	public abstract Collection<Card> getCards();

	/**
	 * Set collection of cards
	 * 
	 * @param cards New card deck
	 */
	public abstract void setCards(Collection<Card> cards);
	
	/**
	 * Get all the cards
	 * @return Pack of cards
	 */
	public Cards getPackOfCards()
	{
		// Null manager until init() is called.
		return manager.getPackOfCards();
	}
	
	/**
	 * Get a set of cards available to export (moving them from the container)
	 * @return Collection of cards
	 */
	public Collection<Card> getCardsAvailableForExp()
	{
		return getCards();
	}
	
	/**
	 * Get a collection of available cards (or suits) for import
	 * @param src Source card
	 * @param dst Target card
	 * @return Collection of cards
	 */
	public List<Card> getCardsAvailableForImp(Card src, Card dst)
	{
		return null;
	}

	/**
	 * Get a collection of child cards that are in one line
	 * <br>If this is the child card is the last card in a row - return itself
	 * @param card Card
	 * @return Collection of cards in the order to the last card, starting with this card
	 */
	public List<Card> getSubCards(Card card)
	{
		return null;
	}

	/**
	 * Get the number of cards in the smart container
	 * @return Number of cards
	 */
	public int getCardsSize()
	{
		return getCards().size();
	}

	/**
	 * Remove all cards from the container
	 * @see #removeCard(Card)
	 * @see #addCard(Card)
	 */
	public void removeAllCards()
	{
		getCards().clear();
	}

	/**
	 * Add (free) card to the container
	 * @param card Single Card
	 * @see #removeCard(Card)
	 */
	public void addCard(Card card)
	{
		// The card is bound to this container even when add() rejects it as a duplicate. A List
		// would accept the same card twice.
		getCards().add(card);
		card.setBindSmartId(getId());
		card.setWhose(getId());
	}

	/**
	 * Add new cards to the container
	 * @param cards Collection of cards
	 */
	public void addCards(List<Card> cards)
	{
		// Pass a separate list: each card is added by index in list order.
		for (int i = 0; i < cards.size(); i ++)
			addCard(cards.get(i));
	}

	/**
	 * Remove (free) card from the container
	 * @param card Single Card
	 * @see #addCard(Card)
	 */
	public void removeCard(Card card)
	{
		// A card that is not found is only logged; the method still goes on.
		boolean remove = getCards().remove(card);
		if (!remove) Log.e(TAG, "removeCard error card "+card.getImageName() + "smart id="+getId());
		// The owner is cleared to 0 (no container) only if it is still this container. A card
		// already claimed by another container keeps that owner.
		if (card.getWhose() == getId()) card.setWhose(0);
	}

	/**
	 * Remove cards from container
	 * @param cards Collection of cards
	 */
	public void removeCards(List<Card> cards)
	{
		// Pass a separate list, not getCards() itself. Each removal would shift the remaining
		// indices and skip cards.
		for (int i = 0; i < cards.size(); i ++)
			removeCard(cards.get(i));
	}

	/**
	 * Get container name
	 * @return Container name
	 * @see #setName(int)
	 */
	public int getName()
	{
		return name;
	}

	/**
	 * Set container name
	 * @param name Container name
	 * @see #getName()
	 */
	public void setName(int name)
	{
		this.name = name;
	}

	/**
	 * Get maximum number of dial deck
	 * @return Maximum number of cards for distribution
	 */
	public int getDealingMaxCardSize()
	{
		return dealingMaxCardSize;
	}

	/**
	 * Set maximum number card deck
	 * @param dealingCardSize Maximum number of cards for distribution
	 */
	public void setDealingMaxCardSize(int dealingCardSize)
	{
		this.dealingMaxCardSize = dealingCardSize;
	}

	/**
	 * Check whether the container has available card to move slave
	 * 
	 * @param whose Slave card deck (e.g., column to the left stack)
	 * 
	 * @return Boolean condition query
	 */
	public boolean hasSelectableCard(Card whose)
	{
		return false;
	}

	/**
	 * Check whether there are any face cards in the list
	 * @return Boolean condition check
	 */
	public boolean hasFace(List<Card> listCards)
	{
		return false;
	}

	/**
	 * Get Comparator to sort the cards in the container
	 * @return Comparator
	 */
	protected Comparator<Card> createCardComparator()
	{
		// Subclasses may override this to change how cards are sorted.
		return new CardComparator();
	}
}
