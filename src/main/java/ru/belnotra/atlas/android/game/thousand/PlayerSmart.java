/*
 * Computer player for a trick-taking card game with trumps, marriages, bids and two-card discards.
 * It chooses a bid (widow, stake), two cards to discard or a null game-off signal (downCard), and
 * the card to play (lead), reading the referee status, the scoresheet, the agreement rules and the
 * shared pack. Helper methods fill transient scratch arrays indexed by suit code 1 to 4, with slot
 * 0 holding a total or a count, and each decision method refills the arrays it reads. dataSmart
 * carries a play plan from one lead call to the next, and Data holds the per-player values that
 * outlive serialization.
 */
package ru.belnotra.atlas.android.game.thousand;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.client.configuration.ThousandConfig;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.Smart;
import ru.belnotra.cardsdk.util.MTRandom;
import ru.belnotra.cardsdk.util.Utilites;

public class PlayerSmart extends ThousandSmart {
	private static final String TAG = "PlayerSmart";

	private static final long serialVersionUID = 3L;

	/**
	 * Values stored in dataSmart[PLAYTYPE], the plan lead follows on later tricks; PLAYTYPE and
	 * PLAYSUIT are themselves indexes into dataSmart.
	 */
	private final static int PLAYTYPE = 0;
	private final static int PLAYSUIT = 1;
	private final static int PLAY_MAR = 2;
	private final static int PLAY_HARDMAR = 3;

	private final static int KING_MAR = 2;
	private final static int IN_OUT_MAR = 4;
	private final static int ACE_MAR = 1;

	/**
	 * SUPPOSE_MAR serves both as a plan value in dataSmart[PLAYTYPE] and as the index
	 * dataSmart[4], where getAllPartMar stores a suit.
	 */
	private final static int SUPPOSE_MAR = 4;
	private final static int SUIT_MAR = 3;

	/**
	 * Per-suit sure-trick counts from getVolTrick; the "2" arrays are filled only by
	 * getMaxScoreAuction, so an auction estimate does not overwrite the play arrays.
	 */
	private transient int[] volTrick, volTrick2;
	private transient int[] volTrickTramp, volTrickTramp2;
	/**
	 * getMarSuit stores the suit code itself (not 1) in a suit's slot when a king and queen are
	 * held, and the marriage count in slot 0.
	 */
	private transient int[] isMar, isMar2;
	/**
	 * Slot 0 counts trumps that win in an unbroken chain from the top; slot 1 holds the trump
	 * suit.
	 */
	private transient int[] volTTR;
	private transient int[] markMar, markMar2;
	private transient int[] markSuit;
	private transient int[] markTrick;

	/**
	 * Plan shared across lead calls: [0] plan type, [1] plan suit, [2] marriage suit chosen by
	 * downCard, [3] strong-marriage suit, [4] suit from getAllPartMar.
	 */
	public transient int[] dataSmart;
	/**
	 * Scratch for getCardUseless: mark[0] is its running minimum and type[suit] is the rank of
	 * that suit's lowest card.
	 */
	private transient int[] mark;
	private transient int[] type;

	/**
	 * Suit codes walked by every per-suit loop; array slot 0 is reserved for totals.
	 */
	private transient int[] suitCodes;

	/**
	 * Every other player smart, keyed by id, read to check opponents' scoresheet flags and bids.
	 */
	private transient HashMap<Integer, PlayerSmart> otherPlayrsId;

	private transient ThousandPlayMechanics manager;
	private transient Agreement agreement;
	private transient Referee referee;
	private transient Scoresheet scoresheet;
	private transient ThousandConfig config;

	/**
	 * The only non-transient field here; all the transient arrays and references are not
	 * serialized and must be rebuilt by init after a restore.
	 */
	private Data data;

	private transient int bindHomeId;
	private transient int bindTrickId;

	/**
	 * Must run after every smart is registered with the manager, because it snapshots the other
	 * players into otherPlayrsId; the casts throw if the manager or its config are not the
	 * Thousand types.
	 */
	@Override
	@SuppressLint("UseSparseArrays")
	public void init(int id, GameManager manager) {
		super.init(id, manager);
		// A TreeSet ordered by createCardComparator keeps the hand sorted, so the card loop in
		// downCard walks cards in that order.
		if (!(getCards() instanceof TreeSet<?>)) {
			setCards(new TreeSet<>(createCardComparator()));
		}

		this.manager = (ThousandPlayMechanics) manager;
		this.agreement = this.manager.getAgreement();
		this.referee = this.manager.getReferee();
		this.scoresheet = this.manager.getScoresheet();

		config = (ThousandConfig) manager.getGameConfig();

		// Size 5 leaves slot 0 for a total plus one slot per suit code 1 to 4.
		volTrick = new int[5];
		volTrick2 = new int[5];

		isMar = new int[5];
		isMar2 = new int[5];

		volTrickTramp = new int[5];
		volTrickTramp2 = new int[5];

		volTTR = new int[2];

		markMar = new int[5];
		markMar2 = new int[5];
		markSuit = new int[5];
		markTrick = new int[5];

		dataSmart = new int[5];

		dataSmart[0] = 0;
		dataSmart[1] = 0;
		dataSmart[2] = 0;
		dataSmart[3] = 0;
		dataSmart[4] = 0;

		mark = new int[5];

		type = new int[6];

		suitCodes = new int[] { 1, 2, 3, 4 };

		// Collects each smart other than this one whose name is Smart.SMART_NAME_PLAYER; the cast
		// assumes every such smart is a PlayerSmart.
		this.otherPlayrsId = new HashMap<Integer, PlayerSmart>(2);
		for (Smart smart : getGameManager().getSmartsMap().values()) {
			if (smart.getName() == Smart.SMART_NAME_PLAYER && smart.getId() != getId())
				this.otherPlayrsId.put(smart.getId(), (PlayerSmart) smart);
		}

	}

	public int getBindHomeId() {
		return bindHomeId;
	}

	/**
	 * Created lazily, so the getters and setters below never see a null Data.
	 */
	public Data getData() {
		if (this.data == null)
			this.data = new Data();
		return this.data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public void bindHomeId(int id) {
		this.bindHomeId = id;
	}

	public int getBindTrickId() {
		return bindTrickId;
	}

	public void bindTrickId(int id) {
		this.bindTrickId = id;
	}

	public int getHumanResponse() {
		return getData().humanResponse;
	}

	public void setHumanResponse(int response) {
		Log.v(TAG, "setHumanResponse " + response);
		getData().humanResponse = response;
	}

	public int getScore() {
		return getData().score;
	}

	@Override
	public void setScore(int score) {
		getData().score = score;
	}

	/**
	 * A card that enters the hand is tagged as a hand card and its face flag is cleared.
	 */
	@Override
	public void addCard(Card card) {
		super.addCard(card);
		card.setWhere(Card.HANDCARD);
		card.setAttr(Card.FLAG_FACE, false);
	}

	/**
	 * Reuses the shared cardsAvailableForExp list, which downCard also fills; the returned list
	 * holds the card only if it is in hand, and the next call to either method clears it.
	 */
	@Override
	public List<Card> getSubCards(Card card) {
		cardsAvailableForExp.clear();
		if (card.getWhere() == Card.HANDCARD) {
			cardsAvailableForExp.add(card);
		}
		return cardsAvailableForExp;
	}

	@Override
	public List<Card> getCardsAvailableForImp(Card src, Card traget) {
		return null;
	}

	/**
	 * True only at the start of a trick when the hand looks unbeatable; without trumps every card
	 * must be a sure trick, and with trumps the chained trumps must cover the trumps held
	 * elsewhere and, together with the side-suit sure tricks, the whole hand.
	 */
	public boolean checkMyAllTrick() {
		ThousandStatus status = referee.getStatus();
		boolean test = false;
		if (status.numCardDrawing == 0) {
			Cards pack = getPackOfCards();
			int thisId = getId();
			int volMyCard = getCardsSize();
			getVolTrick(1, thisId, true, volTrick);
			if (App.i().DEBUG)
				Log.d(TAG, "volMyCard=" + volMyCard + " volTrick[0]="
						+ volTrick[0]);
			if (status.suitTrump == 0) {
				if (volMyCard == volTrick[0])
					test = true;
			} else {
				// If trumps may not be led, test stays false.
				if (allowedMoveTramp()) {
					getVolTrickTrampRealize(thisId, volTTR);
					// Six cards per suit minus own trumps and trumps at location 16 gives the
					// trumps held elsewhere; for example, 3 held and 1 at location 16 leave 2.
					int volCardTrampOut = 6
							- pack.getVolCards(0,
									status.suitTrump, 1, thisId)
							- pack.getVolCards(0,
									status.suitTrump, 16, 0);
					if (App.i().DEBUG)
						Log.d(TAG, "volCardTrampOut=" + volCardTrampOut
								+ " volTTR[0]=" + volTTR[0]);
					// Example: 5 cards, volTTR[0] = 2 against 2 outside trumps, volTrick[0] = 3
					// gives 2 >= 2 and 5 >= 5, so true; volTrick skips the trump suit in this
					// mode.
					if ((volTTR[0] >= volCardTrampOut) && ((volTTR[0] + volTrick[0]) >= volMyCard))
						test = true;
				}
			}
		}
		return test;
	}

	/**
	 * Picks the card to play, branching on how many cards the current trick already holds: 0
	 * (lead, following or starting a plan in dataSmart), 1 (answer the leader) or 2 (answer the
	 * two cards on the table). Each branch ends with a lowest-card fallback.
	 */
	public Card lead() {
		int thisId = getId();
		ThousandStatus status = referee.getStatus();
		Cards pack = getPackOfCards();

		int numCard = status.numCardDrawing;
		// Refreshes the shared play arrays first; markMar below depends on isMar and volTrickTramp
		// being current.
		getVolTrick(1, thisId, true, volTrick);
		getVolTrickTrampRealize(thisId, volTTR);

		Card cardMy = null;

		getMarSuit(1, thisId, isMar);
		getVolTrickTramp(1, thisId, isMar, true);
		Util.fillArr(markMar, 0);

		int i;
		int suit;

		// Marriage-suit score: aces of that suit, plus trump strength, plus the suit code as a
		// tie-break toward higher codes; ace held and volTrickTramp 4 in suit 3 gives 1 + 4 + 3 =
		// 8.
		for (i = 0; i < suitCodes.length; i++) {
			suit = suitCodes[i];
			if (isMar[suit] > 0) {
				markMar[suit] += pack.getVolCards(14, suit,
						1, thisId);
				markMar[suit] += volTrickTramp[suit];
				markMar[suit] += suit;
			}
		}

		if (numCard == 0) {

			boolean moveTramp = allowedMoveTramp();

			// First trick of the round, with no plan yet.
			if (status.numMove == 0) {
				// Holding no ace: prefer the king of a suit that also holds the ten and a
				// marriage, then any suit holding ten and king, then the lowest card of a suit
				// holding a ten when that card is not the ten, and otherwise the lowest card.
				if (pack.getVolCards(14, 0, 1, thisId) == 0) {
					if (pack.getVolCards(10, 0, 1, thisId) > 0) {
						for (i = 0; i < suitCodes.length; i++) {
							suit = suitCodes[i];
							if ((pack.getCard(10, suit, 1, thisId) != null)
									&& (pack.getCard(13, suit,
											1, thisId) != null)
									&& isMar[suit] != 0) {
								cardMy = pack.getCard(13, suit,
										1, thisId);
								break;
							}
						}

						if (cardMy == null) {
							for (i = 0; i < suitCodes.length; i++) {
								suit = suitCodes[i];
								if ((pack.getCard(10, suit, 1, thisId) != null)
										&& (pack.getCard(13, suit,
												1, thisId) != null)) {
									cardMy = pack.getCard(13, suit,
											1, thisId);
									break;
								}
							}
						}

						if (cardMy == null) {
							for (i = 0; i < suitCodes.length; i++) {
								suit = suitCodes[i];
								if ((pack.getCard(10, suit, 1, thisId) != null)
										&& (pack.getMinWeightCard(suit,
												1, thisId).getType() != Card.TYPE_TEN)) {
									cardMy = pack.getMinWeightCard(
											suit, 1, thisId);
									break;
								}
							}
						}

						if (cardMy == null) {
							cardMy = pack.getMinWeightCard(0,
									1, thisId);
						}
					} else {
						cardMy = pack.getMinWeightCard(0, 1,
								thisId);
					}
				} else {
					// Under the trumps3 rule with four aces and a ten, a ten is led and ACE_MAR is
					// stored so the next lead plays the ace of that suit.
					if (agreement.getBool(R.string.config_key_thousand_trumps3)
							&& (pack.getVolCards(14, 0,
									1, thisId) == 4)
							&& (pack.getVolCards(10, 0,
									1, thisId) > 0)) {
						cardMy = pack.getCard(10, 0,
								1, thisId);
						if (cardMy != null) {
							dataSmart[PLAYTYPE] = ACE_MAR;
							dataSmart[PLAYSUIT] = cardMy.getSuit();
						}
					} else {
						// With aces, a plan is stored (PLAY_MAR with a marriage, otherwise
						// PLAY_HARDMAR) and the ace of the suit Util.getSuitMax picks from
						// volTrick is led; a null result falls through to the fallback after the
						// plan branches.
						if (isMar[0] > 0) {
							dataSmart[PLAYTYPE] = PLAY_MAR;
							dataSmart[PLAYSUIT] = Util.getSuitMax(volTrick);
							cardMy = pack.getCard(14,
									dataSmart[PLAYSUIT], 1, thisId);
						} else {
							dataSmart[PLAYTYPE] = PLAY_HARDMAR;
							dataSmart[PLAYSUIT] = Util.getSuitMax(volTrick);
							cardMy = pack.getCard(14,
									dataSmart[PLAYSUIT], 1, thisId);
						}
					}
				}
			} else {

				// Another player named trump, this player holds a marriage and cards remain at
				// location 16, so any stored plan is replaced by SUPPOSE_MAR.
				if ((isMar[0] > 0) && (status.suitTrump > 0)
						&& (status.playerIdSetTramp != thisId)
						&& (pack.getVolCards(0, 0, 16,
								thisId) > 0))
					dataSmart[PLAYTYPE] = SUPPOSE_MAR;

				// Each plan branch below clears dataSmart[PLAYTYPE] once the plan is finished, so
				// the next lead starts fresh.
				if (dataSmart[PLAYTYPE] == ACE_MAR) {
					cardMy = pack.getCard(14,
							dataSmart[PLAYSUIT], 1, thisId);
					dataSmart[PLAYTYPE] = 0;
				} else {
					// PLAY_MAR: while sure tricks remain, lead the top card of the plan suit,
					// switching suit if needed; leading a king while still holding its queen ends
					// the plan.
					if (dataSmart[PLAYTYPE] == PLAY_MAR) {
						if (volTrick[0] != 0) {
							cardMy = getCardBeginPlay(dataSmart[PLAYSUIT]);
							if (cardMy == null) {
								dataSmart[PLAYSUIT] = Util.getSuitMax(volTrick);
								cardMy = getCardBeginPlay(dataSmart[PLAYSUIT]);
							}
							if (cardMy != null) {
								if (cardMy.getType() == Card.TYPE_KING) {
									Card card = pack.getCard(12,
											cardMy.getSuit(), 1,
											thisId);
									if (card != null)
										dataSmart[PLAYTYPE] = 0;
								}
							}
						} else {
							// With no sure tricks left, the queen of the marriage suit downCard
							// saved in dataSmart[2] is led if that marriage is still held,
							// otherwise the queen of the best markMar suit.
							if ((dataSmart[2] > 0)
									&& (isMar[dataSmart[2]] > 0)) {
								cardMy = pack.getCard(12,
										dataSmart[2], 1,
										thisId);
								Log.d(TAG, "lead 5 smart=" + getId());
							} else {
								cardMy = pack.getCard(12,
										Util.getSuitMax(markMar), 1,
										thisId);
								Log.d(TAG, "lead 6 smart=" + getId());
							}
							dataSmart[PLAYTYPE] = 0;
						}
					} else {
						// PLAY_HARDMAR re-picks its suit when the stored one is 0 or has no sure
						// tricks left, and it drops the plan when no suit qualifies.
						if (dataSmart[PLAYTYPE] == PLAY_HARDMAR) {
							suit = 0;
							if ((dataSmart[PLAYSUIT] == 0)
									|| (volTrick[dataSmart[PLAYSUIT]] == 0)) {
								dataSmart[PLAYSUIT] = Util.getSuitMax(volTrick);
								suit = dataSmart[PLAYSUIT];
								if (suit == 0)
									dataSmart[PLAYTYPE] = 0;
							} else {
								suit = dataSmart[PLAYSUIT];
							}
							cardMy = pack.getMaxWeightCard(suit, 1,
									thisId);
							Log.d(TAG, "lead 7 smart=" + getId());
						} else {
							// SUPPOSE_MAR: lead a winning trump if allowed, otherwise the queen of
							// the best marriage; the plan lasts one trick.
							if (dataSmart[PLAYTYPE] == SUPPOSE_MAR) {
								if (moveTramp)
									cardMy = getCardBeginPlay(status.suitTrump);
								if (cardMy == null) {
									cardMy = pack.getCard(12,
											Util.getSuitMax(markMar), 1,
											thisId);
								}
								dataSmart[PLAYTYPE] = 0;
							} else {
								// No plan but a marriage held: lead a winning trump, otherwise a
								// top card of a strong suit when location 16 has at least six
								// trump-suit cards and sure tricks remain, otherwise a marriage
								// queen.
								if (isMar[0] != 0) {
									if (moveTramp)
										cardMy = getCardBeginPlay(status.suitTrump);
									if (cardMy == null) {
										if (pack.getVolCards(0,
												status.suitTrump,
												16, 0) >= 6 && volTrick[0] > 0) {
											cardMy = pack.getMaxWeightCard(
													Util.getSuitMax(volTrick),
													1, thisId);
											Log.d(TAG, "lead 8 smart="
													+ getId());
										} else {
											cardMy = pack.getCard(12,
													Util.getSuitMax(markMar),
													1, thisId);
											Log.d(TAG, "lead 9 smart="
													+ getId());
										}
									}
								} else {
									// No marriage: a winning trump is led unless getAllPartMar
									// reports a king or queen in every suit and own plus
									// location-16 trumps total all six.
									if (moveTramp) {
										if ((volTTR[0] > 0)
												&& (status.suitTrump != 0)) {
											cardMy = getCardBeginPlay(status.suitTrump);
											boolean isAllPartMar = getAllPartMar();
											int vol = pack.getVolCards(
													0,
													status.suitTrump,
													1, thisId);
											vol += pack.getVolCards(0,
													status.suitTrump,
													16, 0);
											if ((cardMy != null) && isAllPartMar && (vol == 6))
												cardMy = null;
										}
									}
									// Without a trump lead, lead the highest card of a sure-trick
									// suit, otherwise the lowest card of the non-trump suit with
									// the lightest low card (or suit 0 when there is no trump).
									if ((cardMy == null)
											&& (volTrick[0] > 0)) {
										cardMy = pack.getMaxWeightCard(
												Util.getSuitMax(volTrick),
												1, thisId);
										Log.d(TAG, "lead 10 smart=" + getId());
									} else if (cardMy == null) {
										suit = 0;
										if (status.suitTrump != 0) {
											suit = getSuitOutTramp(status.suitTrump);
											Log.d(TAG, "lead 12 smart=" + getId());
										}
										cardMy = pack.getMinWeightCard(suit,
												1, thisId);
										Log.d(TAG, "lead 11 smart=" + getId());
									}
								}
							}
						}
					}
				}
			}

			if (cardMy == null)
				cardMy = pack.getMinWeightCard(0, 1, thisId);

			// allowedMoveTramp is true whenever every held card is trump, so this swap to the
			// lightest non-trump suit only runs when such a suit exists.
			if (!moveTramp) {
				if ((cardMy != null)
						&& (cardMy.getSuit() == status.suitTrump)) {
					suit = getSuitOutTramp(status.suitTrump);
					cardMy = pack.getMinWeightCard(suit,
							1, thisId);
					Log.d(TAG, "lead 13 smart=" + getId());
				}
			}

		} else if (numCard == 1) {
			// Second to play: the leader's card is the card at location 2 owned by the player who
			// began the drawing.
			Card leadCard = pack.getCard(0, 0,
					2, status.playerIdBeginDrawing);

			if (leadCard != null) {
				boolean needTrick = true;

				PlayerSmart smartBeginRound = (PlayerSmart) manager
						.getSmartsMap().get(status.playerIdBeginRound);
				int smartBeginRoundScore = manager.getAgreementManager()
						.roundScorePlayerPlay(smartBeginRound.getScore());

				// The trick is given up cheaply when, among other conditions, the round starter
				// named trump, this player holds no marriage and no chained trumps, the starter's
				// rounded score is still below the tender, and this player is not sitting directly
				// before the declarer.
				if (status.suitTrump != 0
						&& isMar[0] == 0
						&& volTTR[0] == 0
						&& status.playerIdSetTramp == status.playerIdBeginRound
						&& smartBeginRoundScore < status.valueTender
						&& status.numMove != 0
						&& Util.getNextPlayerId(thisId) != status.playerIdSetTramp)
					needTrick = false;

				// ход

				int mainSuit = leadCard.getSuit();
				boolean isMainSuit = false;
				if (pack.getCard(0, mainSuit, 1, thisId) != null)
					isMainSuit = true;

				// Cheap play: the lowest card of the led suit, except that a queen from a marriage
				// suit is swapped for the ten so the marriage stays whole; a void player throws
				// the lowest trump, or getCardUseless when no trump is set or none is found.
				if (((volTrick[mainSuit] == 0) && (volTTR[0] == 0))
						|| (!needTrick)) {
					cardMy = pack.getMinWeightCard(mainSuit,
							1, thisId);
					if (cardMy != null) {
						if (cardMy.getType() == Card.TYPE_QUEEN) {
							if ((isMar[mainSuit] > 0)
									&& (pack.getCard(10, mainSuit,
											1, thisId) != null))
								cardMy = pack.getCard(10,
										mainSuit, 1, thisId);

						}
					} else if (status.suitTrump != 0)
						cardMy = pack.getMinWeightCard(status.suitTrump,
								1, thisId);

					if (cardMy == null)
						cardMy = getCardUseless(thisId);
				} else {
					// Following a non-trump suit: with one sure trick play the highest card, with
					// several keep the ace only when it is worth it, and with none play the
					// lowest.
					if ((isMainSuit) && (mainSuit != status.suitTrump)) {

						if (volTrick[mainSuit] == 1)
							cardMy = pack.getMaxWeightCard(mainSuit,
									1, thisId);
						else {
							// volCard counts own cards, the led card and location-16 cards of the
							// suit; for example 2 + 1 + 1 = 4 meets the <= 4 test.
							if (volTrick[mainSuit] > 1) {
								int volCard = pack.getVolCards(0,
										mainSuit, 1, thisId) + 1;
								volCard += pack.getVolCards(0,
										mainSuit, 16, 0);
								cardMy = pack.getMaxWeightCard(mainSuit,
										1, thisId);

								// Otherwise getCardHi tries a card that just beats the lead, and
								// the lowest card is used when none does.
								if ((cardMy.getType() != Card.TYPE_ACE)
										|| ((volCard <= 4)
												&& (leadCard.getType() != Card.TYPE_TEN) && (pack
												.getCard(10, mainSuit,
														1, thisId) == null))) {
									cardMy = getCardHi(mainSuit);
									if (cardMy == null)
										cardMy = pack.getMinWeightCard(mainSuit,
												1, thisId);
								}
							} else {
								cardMy = pack.getMinWeightCard(mainSuit,
										1, thisId);
							}
						}

					} else {
						// Following trumps: the highest trump is used only if it outweighs the
						// lead, otherwise the lowest.
						if ((isMainSuit) && (mainSuit == status.suitTrump)) {
							cardMy = pack.getMaxWeightCard(mainSuit,
									1, thisId);
							if ((cardMy != null)
									&& (cardMy.getWeight() < leadCard
											.getWeight()))
								cardMy = pack.getMinWeightCard(mainSuit,
										1, thisId);
						} else {
							// Void in the led suit: ruff with the lowest trump if possible,
							// otherwise discard via getCardUseless.
							if ((status.suitTrump != 0)
									&& (pack.getVolCards(0,
											status.suitTrump, 1, thisId) > 0))
								cardMy = pack.getMinWeightCard(status.suitTrump,
										1, thisId);
							else
								cardMy = getCardUseless(thisId);
						}
					}
				}
			}
			if (cardMy == null)
				cardMy = pack.getMinWeightCard(0, 1, thisId);
		} else {
			// Third to play: cardM1 becomes the heavier card when both played cards share a suit,
			// and the reply follows the suit of cardM1.
			Card cardM1 = pack.getCard(0, 0,
					2, status.playerIdBeginDrawing);
			Card cardM2 = pack.getCard(0, 0,
					2, Util.getNextPlayerId(status.playerIdBeginDrawing));

			if ((cardM1 != null) && (cardM2 != null)) {
				if ((cardM1.getSuit() == cardM2.getSuit())
						&& (cardM1.getWeight() < cardM2.getWeight()))
					cardM1 = cardM2;

				// Beat cardM1 with the highest card of its suit if that is enough, otherwise play
				// the lowest.
				if (pack.getVolCards(0, cardM1.getSuit(),
						1, thisId) > 0) {
					cardMy = pack.getMaxWeightCard(cardM1.getSuit(),
							1, thisId);
					if ((cardMy != null)
							&& (cardMy.getWeight() < cardM1.getWeight()))
						cardMy = pack.getMinWeightCard(cardM1.getSuit(),
								1, thisId);
				} else {
					// The trump suit must be a real suit code 1 to 4 before ruffing with it.
					if ((pack.getVolCards(0, status.suitTrump,
							1, thisId) > 0)
							&& (status.suitTrump > 0)
							&& (status.suitTrump <= 4))
						cardMy = pack.getMinWeightCard(status.suitTrump,
								1, thisId);
					else
						cardMy = getCardUseless(thisId);
				}
			}

			if (cardMy == null)
				cardMy = pack.getMinWeightCard(0, 1,
						thisId);
		}

		return cardMy;
	}

	/**
	 * Returns true for every key.
	 */
	public boolean redealing(int key) {
		return true;
	}

	public boolean isBarrel() {
		return getData().barrel;
	}

	public void setBarrel(boolean barrel) {
		getData().barrel = barrel;
	}

	public int getValueTender() {
		return getData().valueTender;
	}

	public void setValueTender(int tender) {
		getData().valueTender = tender;
	}

	/**
	 * Bid answer: 0 passes, tender + 5 raises, and 120 is a jump bid. It is returned only when
	 * getMaxWordLimitations allows more than the tender, limits5 is off, an opponent with a bid
	 * was flagged last round or this player was flagged in both previous rounds, and both estimate
	 * and tender are below 120.
	 */
	public int widow(int tender) {
		int thisId = getId();

		int max = getMaxWordLimitations();

		if (max > tender) {
			int maxWidow = getMaxScoreAuction(false);

			boolean limits5 = agreement
					.getBool(R.string.config_key_thousand_limits5);

			// Under limits5 an estimate above the tender is capped to one step of 5 above it.
			if (limits5 && (maxWidow > tender))
				maxWidow = tender + 5;

			boolean barrel = false;

			int numRound = referee.status.numRound;
			boolean value;
			boolean smartBarrel;
			// Looks for any opponent that has bid (valueTender > 0) and whose scoresheet flag in
			// column 0 was set in the previous round.
			for (PlayerSmart smart : otherPlayrsId.values()) {
				smartBarrel = scoresheet.getBool(numRound - 1, smart.getId(),
						0, 1);
				if (smart.getValueTender() > 0 && smartBarrel) {
					barrel = true;
					break;
				}
			}

			// myBarrel3 stays true only if this player's column-0 flag is set in both of the two
			// previous rounds.
			boolean myBarrel3 = true;
			int countBarrel = 2;
			int roundCount = numRound - 1;
			while (countBarrel > 0) {
				value = scoresheet.getBool(roundCount, thisId,
						0, 1);
				if (!value) {
					myBarrel3 = false;
					break;
				}
				--countBarrel;
				--roundCount;
			}

			boolean allPart = false;
			int suitCount = 0;

			// Part

			Cards pack = getPackOfCards();
			// allPart means every suit holds exactly one king or exactly one queen and at least
			// one ace is held; it can randomly cancel a raise below.
			for (int i = 0; i < suitCodes.length; ++i) {
				int suit = suitCodes[i];
				if ((pack.getVolCards(13, suit, 1,
						thisId) == 1)
						|| (pack.getVolCards(12, suit,
								1, thisId) == 1))
					++suitCount;
			}
			if ((suitCount == 4)
					&& (pack.getVolCards(14, 0,
							1, thisId) >= 1))
				allPart = true;

			int mark = 0;

			// One point for an estimate above the tender, or, above difficulty level 1, for an
			// estimate within 45 of it; tender 100 with estimate 70 gives 115 > 100, so one point.
			if (maxWidow > tender) {
				++mark;
			} else if ((config.getDifficultyLevel() > 1)
					&& ((maxWidow + 45) > tender)) {
				++mark;
			}

			MTRandom random = new MTRandom();
			if (allPart && (Utilites.rnd(random, 0, 1) == 1))
				--mark;

			// Example: limits5 off, an opponent flagged, estimate 90 and tender 100 returns 120;
			// without such flags and with mark 1 the answer is 105.
			return (((!limits5) && (barrel || myBarrel3))
					&& (maxWidow < 120) && (tender < 120)) ? 120
					: ((mark > 0) ? (tender + 5) : 0);
		}
		return 0;
	}

	/**
	 * Chooses two cards to discard into the shared cardsAvailableForExp list, each one re-tagged
	 * as DOWNCARD, or returns null to declare the game off. getMaxScoreAuction is called here and
	 * fills the isMar2 and markMar2 arrays used further down.
	 */
	public List<Card> downCard() {
		cardsAvailableForExp.clear();

		ThousandStatus status = referee.getStatus();

		int numRound = status.numRound;
		int thisId = getId();

		// The count-based estimate (isTrick false) is used here because no card has been played
		// yet.
		getVolTrick(1, thisId, false, volTrick);
		getMarSuit(1, thisId, isMar);
		boolean isMarAce = false;
		Cards pack = getPackOfCards();
		if (agreement.getBool(R.string.config_key_thousand_trumps3)
				&& (pack.getVolCards(14, 0,
						1, thisId) == 4)
				&& (pack.getVolCards(10, 0,
						1, thisId) > 0))
			isMarAce = true;

		int i;
		int suit;
		boolean isMarHard = false;

		Util.fillArr(volTrickTramp, 0);

		// Strength of each marriage suit: 2 for the ace, 2 for the ten, 1 each for jack and nine;
		// 4 or more marks a strong marriage, and the last such suit code is stored in
		// dataSmart[3].
		for (i = 0; i < suitCodes.length; ++i) {
			suit = suitCodes[i];
			if (isMar[suit] != 0) {
				if (pack.getCard(14, suit, 1,
						thisId) != null)
					volTrickTramp[suit] += 2;
				if (pack.getCard(10, suit, 1,
						thisId) != null)
					volTrickTramp[suit] += 2;
				if (pack.getCard(11, suit, 1,
						thisId) != null)
					++volTrickTramp[suit];
				if (pack.getCard(9, suit, 1,
						thisId) != null)
					++volTrickTramp[suit];
				if (volTrickTramp[suit] >= 4) {
					isMarHard = true;
					dataSmart[3] = suit;
				}
			}
		}

		boolean isAllMy = false;
		if (volTrick[0] >= 8)
			isAllMy = true;

		// is2bolt: from round 2 on, fines4 checks whether an opponent's column-2 sum is exactly 2;
		// failing that, fines3 checks column-2 flags in both previous rounds.
		boolean is2bolt = false;

		// 2 bolt

		if (agreement.getBool(R.string.config_key_thousand_fines4)
				&& ((numRound - 2) >= 0)) {
			for (PlayerSmart smart : otherPlayrsId.values()) {
				int boltCount = scoresheet.calculateColumnSum(smart.getId(), 2, 1);
				if (boltCount == 2) {
					is2bolt = true;
					break;
				}
			}
		}

		if (!is2bolt && agreement.getBool(R.string.config_key_thousand_fines3)
				&& ((numRound - 2) >= 0)) {
			boolean b1, b2;
			for (PlayerSmart smart : otherPlayrsId.values()) {
				b1 = scoresheet.getBool(numRound - 1, smart.getId(),
						2, 1);
				b2 = scoresheet.getBool(numRound - 2, smart.getId(),
						2, 1);
				if (b1 && b2) {
					is2bolt = true;
					break;
				}
			}
		}

		// isGameMar picks the discard strategy: keep marriages (true) or, with 8+ estimated tricks
		// and a weak bid case, shed losers (false).
		boolean isGameMar = true;

		boolean isMin = false;
		int maxScore = getMaxScoreAuction(false);
		if (maxScore < status.valueTender)
			isMin = true;

		if (isAllMy) {
			if (isMin) {
				isGameMar = false;
			} else if ((maxScore > 120) && (maxScore < 130) && is2bolt) {
				isGameMar = false;
			}
		}

		// Game-off scoring, considered only with no estimated tricks or an estimate below the
		// tender: opponent and own flags add points, and risks of reaching 880 or 555, a small gap
		// to the tender, or more than 4 tricks subtract; game off needs the total to be at least
		// 0.
		boolean rosp = false;
		if ((volTrick[0] == 0) || isMin) {

			boolean isRosp = true;
			boolean is555 = agreement
					.getBool(R.string.config_key_thousand_fines2);
			int mark = 0;

			// Under painting4, three or more column-4 entries already recorded for this player
			// forbid another game-off.
			int rospCount = scoresheet.calculateColumnSum(thisId, 4, 1);
			if (agreement.getBool(R.string.config_key_thousand_painting4)
					&& (rospCount >= 3))
				isRosp = false;

			// Half of myStake is added to each opponent's last value; for example 120 / 2 + 495 =
			// 555 triggers the 555 point (integer division, so 125 gives 62).
			int myStake = status.valueTender;
			int voltingValue;
			if (agreement.getBool(R.string.config_key_thousand_painting1))
				myStake = 120;

			boolean value;

			for (PlayerSmart smart : otherPlayrsId.values()) {
				value = scoresheet.getBool(numRound - 1, smart.getId(),
						0, 1);
				if (value) {
					mark += 2;
					break;
				}
			}

			if (is555) {
				for (PlayerSmart smart : otherPlayrsId.values()) {
					voltingValue = scoresheet.getValue(numRound - 1, smart.getId(), 1);
					if ((myStake / 2 + voltingValue) == 555) {
						++mark;
						break;
					}
				}
			}

			if (isBarrel())
				++mark;

			for (PlayerSmart smart : otherPlayrsId.values()) {
				voltingValue = scoresheet.getValue(numRound - 1, smart.getId(), 1);
				if ((myStake / 2 + voltingValue) >= 880) {
					mark -= 2;
					break;
				}
			}

			if (is555) {
				voltingValue = scoresheet.getValue(numRound - 1, thisId, 1);
				if ((voltingValue - status.valueTender) == 555)
					mark -= 2;
			}

			if (volTrick[0] > 0) {
				if (isMar[0] > 0) {
					int difference = status.valueTender - maxScore;
					if (difference > 0 && difference < 20)
						mark -= 2;
				}
			}

			if (volTrick[0] > 4) {
				mark -= 2;
				if (isMar[0] == 0)
					isGameMar = false;
			}

			// Game off also requires condition1 (not a gold round unless painting6 is on), the
			// agreement manager's isAssign check for the mover, and painting5 when the previous
			// round was a barrel.
			if (isRosp && (mark >= 0)) {
				rosp = true;
			}

		}

		boolean condition1;
		boolean condition2;
		boolean condition3 = true;

		if (!agreement.getBool(R.string.config_key_thousand_painting6)
				&& status.isGoldRound)
			condition1 = false;
		else
			condition1 = true;
		condition2 = manager.getAgreementManager().isAssign(status.playerIdMove);
		if (manager.getAgreementManager().isBarrel(status.numRound - 1)) {
			condition3 = agreement.getBool(R.string.config_key_thousand_painting5);
		}

		if (rosp && condition1 && condition2 && condition3) {
			// no cards to put down: the game is declared off
			return null;
		} else if (isGameMar) {
			// markMar here weights the suit code twice, unlike lead.
			Util.fillArr(markMar, 0);
			for (i = 0; i < suitCodes.length; ++i) {
				suit = suitCodes[i];
				if (isMar[suit] > 0) {
					markMar[suit] += pack.getVolCards(14, suit,
							1, thisId);
					markMar[suit] += volTrickTramp[suit];
					markMar[suit] += suit * 2;
				}
			}

			// With several marriages and none strong, only the best markMar2 suit is kept, and it
			// is saved in dataSmart[2] for lead's PLAY_MAR plan; isMar2 must already be filled by
			// getMaxScoreAuction.
			if ((isMar2[0] > 1) && !isMarHard) {
				int m = Util.getSuitMax(markMar2);
				dataSmart[2] = m;
				for (i = 0; i < suitCodes.length; ++i) {
					suit = suitCodes[i];
					if (suit != m) {
						isMar2[suit] = 0;
						volTrickTramp2[suit] = 0;
						markMar2[suit] = 0;
					}
				}
				isMar2[0] = 1;
			}

			boolean aceProof = false;
			boolean tenProof = false;
			int ix;
			Card card;
			// Each pass adds one card; markSuit is rebuilt every pass, and the contains check
			// stops the same card being chosen twice.
			while (cardsAvailableForExp.size() < 2) {
				if (isMarAce
						|| (pack.getVolCards(14, 0,
								1, thisId) <= 1))
					aceProof = true;
				if (isMarAce
						&& (pack.getVolCards(10, 0,
								1, thisId) <= 1))
					tenProof = true;
				// Lower markSuit means a better suit to discard from: an empty suit gets 100;
				// otherwise 2 per sure trick, the marriage suit code, marriage strength and 1 for
				// a lone king or queen are added, and 2 is subtracted for a non-marriage suit with
				// losers; for example 1 trick and 3 cards gives 2 - 2 = 0.
				Util.fillArr(markSuit, 0);

				for (i = 0; i < suitCodes.length; i++) {
					suit = suitCodes[i];
					if (pack.getVolCards(0, suit,
							1, thisId) == 0)
						markSuit[suit] = 100;
					else {
						markSuit[suit] += volTrick[suit] * 2;
						markSuit[suit] += isMar[suit];
						markSuit[suit] += volTrickTramp[suit];

						if ((pack.getVolCards(13, suit, 1,
								thisId) + pack.getVolCards(12, suit,
								1, thisId)) == 1)
							++markSuit[suit];

						if ((isMar[suit] == 0)
								&& (pack.getVolCards(0, suit,
										1, thisId)
										- volTrick[suit] > 0))
							markSuit[suit] -= 2;
					}
				}

				boolean isCardDown = false;
				// The suit with the lowest score wins, ties going to the lower suit code; if none
				// of its cards may be discarded the suit is set to 100 and the search repeats.
				while (!isCardDown) {
					ix = 1;
					int minSuitMark = markSuit[ix];
					for (i = 0; i < suitCodes.length; i++) {
						suit = suitCodes[i];
						if (markSuit[suit] < minSuitMark) {
							ix = suit;
							minSuitMark = markSuit[suit];
						}
					}

					// isTen protects the king or queen in a two-card suit made of a ten plus one
					// of them.
					boolean isTen = false;
					if (((pack.getVolCards(13, ix, 1,
							thisId) + pack.getVolCards(12, ix,
							1, thisId)) == 1)
							&& (pack.getVolCards(0, ix,
									1, thisId) == 2)
							&& (pack.getVolCards(10, ix,
									1, thisId) == 1))
						isTen = true;

					// Walks the hand in comparator order and skips protected aces, tens, and kings
					// or queens of the saved marriage suits.
					for (Card card1 : getCards()) {
						card = card1;
						if ((card.getSuit() == ix)
								&& !cardsAvailableForExp.contains(card)) {
							if ((!aceProof || (card.getType() != Card.TYPE_ACE))
									&& ((dataSmart[3] != card
											.getSuit() && dataSmart[2] != card
											.getSuit()) || ((card.getType() != Card.TYPE_KING) && (card
											.getType() != Card.TYPE_QUEEN)))
									&& (!tenProof || (card.getType() != Card.TYPE_TEN))
									&& (!isTen || ((card.getType() != Card.TYPE_KING) && (card
											.getType() != Card.TYPE_QUEEN)))) {
								cardsAvailableForExp.add(card);
								card.setWhere(Card.DOWNCARD);
								isCardDown = true;
								break;
							}
						}
					}

					if (!isCardDown)
						markSuit[ix] = 100;

				}
			}
		} else {
			// Loser-shedding path: a suit scores +1 for 4+ sure tricks, -1 for exactly 3 without
			// the king, and -3 per non-trick card, and the lowest card of the lowest-scoring suit
			// is discarded; 4 cards with 1 sure trick scores -9.
			while (cardsAvailableForExp.size() < 2) {
				Util.fillArr(markTrick, 0);
				for (i = 0; i < suitCodes.length; ++i) {
					suit = suitCodes[i];

					if (volTrick[suit] >= 4)
						++markTrick[suit];
					if ((volTrick[suit] == 3)
							&& (pack.getVolCards(13, suit,
									1, thisId) == 0))
						--markTrick[suit];

					markTrick[suit] -= (pack.getVolCards(0, suit,
							1, thisId) - volTrick[suit]) * 3;
				}

				int ix = 1;
				int minMark = markTrick[ix];
				for (i = 0; i < suitCodes.length; ++i) {
					suit = suitCodes[i];
					if (markTrick[suit] < minMark) {
						ix = suit;
						minMark = markTrick[suit];
					}
				}
				Card card = pack.getMinWeightCard(ix, 1, thisId);
				card.setWhere(Card.DOWNCARD);
				cardsAvailableForExp.add(card);
			}
		}
		return cardsAvailableForExp;
	}

	/**
	 * Auction bid: the estimate rounded down to a multiple of 5 and floored at the tender, then
	 * adjusted for the 880 cap, the winning target while this player is flagged, and a 555 score
	 * to avoid; it is never below the tender.
	 */
	public int stake() {
		Cards pack = getPackOfCards();
		ThousandStatus status = referee.getStatus();
		int numRound = referee.status.numRound;
		int thisId = getId();

		int lastScore = scoresheet.getValue(numRound - 1, thisId, 1);
		boolean myBarrel = scoresheet.getBool(numRound - 1, thisId,
				0, 1);

		// Points still available before 880; with last score 850 only 30 remain.
		int toBarrel = 880 - lastScore;

		int toVin;

		if (agreement.getBool(R.string.config_key_thousand_limits4))
			toVin = 125;
		else
			toVin = 120;

		// 1000 stands when fines2 is off; when it is on, the distance to the configured fine score
		// is used, its sign dropped.
		int to555 = 1000;
		String key = agreement
				.getKeyStr(R.string.config_key_thousand_fines2);
		if (agreement.getBool(key)) {
			key = CheckAndNumberPreference.getKeyNumber(key);
			to555 = Math.abs(agreement.getInt(key)) - lastScore;
		}

		int stakeMax = getMaxWordLimitations();

		int stakeMin = status.valueTender;
		// An estimate of 117 with tender 100 becomes 115.
		int stakeNom = Math.max(stakeMin, getMaxScoreAuction(false));
		stakeNom -= stakeNom % 5;

		// Without the trumps1 rule, a hand with no aces bids only the tender.
		if (!agreement.getBool(R.string.config_key_thousand_trumps1)) {
			if (pack.getVolCards(14, 0, 1, thisId) == 0) {
				stakeNom = stakeMin;
			}
		}

		// While flagged, jump to toVin only if it is no more than 10 above the nominal bid and
		// allowed by stakeMax; for example 110 with toVin 120 and max 140 bids 120.
		if (myBarrel) {
			if ((toVin <= stakeNom) || ((toVin - stakeNom) > 10)
					|| (stakeMax < toVin)) {
				if (stakeMin >= toVin)
					stakeNom = stakeMin;
				else {
					if ((stakeMin < toVin) && (stakeNom >= toVin))
						stakeNom = toVin;
				}
			} else {
				stakeNom = toVin;
			}
		} else {
			// Example: toBarrel 30, nominal 115, tender 100 gives 100, because the tender already
			// exceeds 30.
			if (stakeNom > toBarrel) {
				if (stakeMin >= toBarrel)
					stakeNom = stakeMin;
				else
					stakeNom = toBarrel;
			} else {
				// A bid that lands exactly on to555 is shifted by one step of 5, down when above
				// the tender, otherwise up when below the maximum.
				if (stakeNom == to555) {
					if (stakeNom > stakeMin)
						stakeNom -= 5;
					else if (stakeNom < stakeMax)
						stakeNom += 5;
				}

			}
		}

		if (stakeNom < stakeMin)
			stakeNom = stakeMin;

		return stakeNom;
	}

	/**
	 * Upper bound for a bid: 0 when fines1 is on and last round's score is under its configured
	 * number, 420 under trumps2, otherwise getMaxWord.
	 */
	public int getMaxWordLimitations() {
		int numRound = referee.status.numRound;
		int thisId = getId();
		String key = agreement
				.getKeyStr(R.string.config_key_thousand_fines1);
		if (agreement.getBool(key)) {
			key = CheckAndNumberPreference.getKeyNumber(key);
			int lastScore = scoresheet.getValue(numRound - 1, thisId, 1);
			if (lastScore < agreement.getInt(key))
				return 0;
			else
				return (agreement
						.getBool(R.string.config_key_thousand_trumps2)) ? 420
						: getMaxWord();
		} else {
			return (agreement.getBool(R.string.config_key_thousand_trumps2)) ? 420
					: getMaxWord();
		}
	}

	/**
	 * 120 plus each held marriage's suit weight, plus the ace-marriage weight when trumps3 applies
	 * to four held aces.
	 */
	public int getMaxWord() {
		int value = 120;

		int suit;
		for (int i = 0; i < suitCodes.length; ++i) {
			suit = suitCodes[i];
			if ((Util.getCardSize(getCards(), 12, suit) == 1)
					&& (Util.getCardSize(getCards(), 13, suit) == 1))
				value += Util.getSuitWeight(suit);
		}
		if (agreement.getBool(R.string.config_key_thousand_trumps3)
				&& (Util.getCardSize(getCards(), 14, 0) == 4))
			value += Util.getMarAceWeight();

		return value;
	}

	/**
	 * Estimate of points the hand can score: the trick weight of the summed per-suit best of sure
	 * tricks and marriage strength, plus marriage weights. Every call here passes false, so
	 * location 1 is read and the estimate is always computed.
	 */
	private int getMaxScoreAuction(boolean isWidowOpen) {
		int maxScoreAuction;
		int handCard = (isWidowOpen) ? 9 : 1;
		Cards pack = getPackOfCards();
		int myCard = getId();

		if (!isWidowOpen || (pack.getVolCards(14, 0, handCard, myCard) != 0)
				|| agreement.getBool(R.string.config_key_thousand_trumps1)) {

			getVolTrick(handCard, myCard, false, volTrick2);
			getMarSuit(handCard, myCard, isMar2);

			boolean isMarAce = false;

			if (agreement.getBool(R.string.config_key_thousand_trumps3)
					&& (pack.getVolCards(14, 0, handCard, myCard) == 4)
					&& (pack.getVolCards(10, 0, 0, myCard) > 0))
				isMarAce = true;

			boolean isMarHard = false;
			int suit;
			Util.fillArr(volTrickTramp2, 0);
			// volTrickTramp2[0] accumulates the strength of every suit.
			for (int i = 0; i < suitCodes.length; ++i) {
				suit = suitCodes[i];
				if (isMar2[suit] != 0) {
					if (pack.getCard(14, suit, handCard, myCard) != null)
						volTrickTramp2[suit] += 2;
					if (pack.getCard(10, suit, handCard, myCard) != null)
						volTrickTramp2[suit] += 2;
					if (pack.getCard(11, suit, handCard, myCard) != null)
						++volTrickTramp2[suit];
					if (pack.getCard(9, suit, handCard, myCard) != null)
						++volTrickTramp2[suit];
					if (volTrickTramp2[suit] >= 4)
						isMarHard = true;
				}
				volTrickTramp2[0] += volTrickTramp2[suit];
			}

			Util.fillArr(markMar2, 0);

			for (int i = 0; i < suitCodes.length; ++i) {
				suit = suitCodes[i];
				if (isMar2[suit] > 0) {
					markMar2[suit] += pack.getVolCards(14, suit,
							handCard, myCard);
					markMar2[suit] += volTrickTramp2[suit];
					markMar2[suit] += suit * 2;
				}
			}

			// With several marriages and none strong, only the best-scoring one is counted; with a
			// strong marriage all of them count.
			if ((isMar2[0] > 1) && !isMarHard) {
				int m = Util.getSuitMax(markMar2);
				for (int i = 0; i < suitCodes.length; ++i) {
					suit = suitCodes[i];
					if (suit != m) {
						isMar2[suit] = 0;
						volTrickTramp2[suit] = 0;
						markMar2[suit] = 0;
					}
				}
				isMar2[0] = 1;
			}

			int sumMar = 0;
			for (int i = 0; i < suitCodes.length; ++i) {
				suit = suitCodes[i];
				if (isMar2[suit] > 0)
					sumMar += Util.getSuitWeight(suit);
			}

			if (isMarAce)
				sumMar += Util.getMarAceWeight();

			// Per suit, the larger of sure tricks and marriage strength counts, so a suit is not
			// counted twice.
			int allTrick = 0;
			for (int i = 0; i < suitCodes.length; ++i) {
				suit = suitCodes[i];
				allTrick += Math.max(volTrick2[suit], volTrickTramp2[suit]);
			}
			maxScoreAuction = Util.getTrickWeight(allTrick) + sumMar;
		} else {
			maxScoreAuction = 0;
		}
		return maxScoreAuction;
	}

	/**
	 * A suit holding exactly one queen and one king gets its suit code; two marriages in suits 2
	 * and 4 give {2, 0, 2, 0, 4}.
	 */
	private void getMarSuit(int where, int whose, int[] isMarArr) {
		Util.fillArr(isMarArr, 0);
		Cards pack = getPackOfCards();
		for (int i = 0; i < suitCodes.length; i++) {
			int suit = suitCodes[i];
			if ((pack.getVolCards(12, suit, where, whose) == 1)
					&& (pack.getVolCards(13, suit, where, whose) == 1)) {
				isMarArr[suit] = suit;
				++isMarArr[0];
			}
		}
	}

	/**
	 * Fills sure-trick counts per suit and their sum in slot 0. With isTrick it compares the ranks
	 * still in play rank by rank, and skips the trump suit; without it, counts come from the cards
	 * held at the given location.
	 */
	private void getVolTrick(int where, int whose, boolean isTrick, int[] volTrickArr) {
		Util.fillArr(volTrickArr, 0);

		Referee referee = ((ThousandPlayMechanics) getGameManager())
				.getReferee();
		Cards pack = getPackOfCards();
		int suitTramp = referee.status.suitTrump;

		for (int i = 0; i < suitCodes.length; ++i) {
			int suit = suitCodes[i];
			// Cards are split by getWhose() against this player's own id; the whose argument is
			// not used in this mode.
			if (isTrick) {
				if (suitTramp != suit) {
					int markMyCard = 0;
					int markOutCard = 0;
					for (int ixCard = 0; ixCard < pack.size(); ++ixCard) {
						Card card = pack.getCardAt(ixCard);
						if ((card.getSuit() == suit)
								&& ((card.getWhere() == Card.HANDCARD) || (card
										.getWhere() == Card.MOVECARD))) {
							// one bit per rank, from the ace (lowest bit) down to the nine
							int markCard = 0;
							switch (card.getType()) {
							case 9:
								markCard |= 0x20;
								break;
							case 10:
								markCard |= 2;
								break;
							case 11:
								markCard |= 0x10;
								break;
							case 12:
								markCard |= 8;
								break;
							case 13:
								markCard |= 4;
								break;
							case 14:
								markCard |= 1;
								break;
							}
							if (card.getWhose() == getId()) {
								markMyCard |= markCard;
							} else {
								markOutCard |= markCard;
							}
						}
					}
					// Walks from the ace downward: a rank only this player holds is a trick and
					// removes the weakest outside card; the first rank only outsiders hold ends
					// the count, and ranks nobody holds are skipped.
					int ixMy = 1;
					int ixOut = 64;
					while (ixMy < 64) {
						if ((markMyCard & ixMy) > (markOutCard & ixMy)) {
							++volTrickArr[suit];
							// ixOut steps down from 64 to the highest set bit, the weakest outside
							// card; if it reaches 0, clearing ~0 leaves the mask unchanged.
							// Example: mine A,K and outside 10,9 gives 1 trick, as the 9 is
							// removed and then the 10 stops the count.
							if (ixOut != 0) {
								do
									ixOut >>>= 1;
								while (((markOutCard & ixOut) == 0)
										&& (ixOut != 0));
								markOutCard &= ~ixOut;
							}
						} else if ((markMyCard & ixMy) < (markOutCard & ixMy)) {
							break;
						}
						ixMy <<= 1;
					}
				}
			} else {
				int volCard = pack.getVolCards(0, suit, where,
						whose);
				Card aceCard = pack.getCard(14, suit, where, whose);
				// A full suit, five cards with the ace, or an empty suit counts as its size;
				// otherwise the ace alone gives 1 and ace plus ten gives the whole suit; A,10,J
				// gives 3, A,K gives 1 and K,Q gives 0.
				if (((volCard == 5) && (aceCard != null))
						|| (volCard == 6) || (volCard == 0)) {
					volTrickArr[suit] = volCard;
				} else {
					if (aceCard != null) {
						++volTrickArr[suit];
						if (pack.getCard(10, suit, where, whose) != null)
							volTrickArr[suit] = volCard;
					}
				}
			}
		}
		volTrickArr[0] = volTrickArr[1] + volTrickArr[2]
				+ volTrickArr[3] + volTrickArr[4];
	}

	/**
	 * Returns true when every suit has a king or queen either in hand or at location 18.
	 * dataSmart[4] keeps the one suit with neither only when exactly three suits qualify,
	 * otherwise it is reset to 0; getCardUseless reads it.
	 */
	private boolean getAllPartMar() {
		int volPart = 0;
		boolean ret = false;
		Cards pack = getPackOfCards();
		int thisId = getId();
		for (int i = 0; i < suitCodes.length; ++i) {
			int suit = suitCodes[i];
			if ((pack.getCard(13, suit, 1, thisId) == null)
					&& (pack.getCard(13, suit, 18, 0) == null)
					&& (pack.getCard(12, suit, 1, thisId) == null)
					&& (pack.getCard(12, suit, 18, 0) == null))
				dataSmart[SUPPOSE_MAR] = suit;
			else
				++volPart;
		}

		if (volPart == 4)
			ret = true;
		if (volPart != 3)
			dataSmart[SUPPOSE_MAR] = 0;

		return ret;
	}

	/**
	 * Counts trumps that win in sequence: a held rank counts only if every higher rank is held or
	 * at location 16, and a rank at location 16 fills the chain without counting. Holding A and K
	 * with the 10 at location 16 gives 2; with the 10 elsewhere the chain breaks after the ace and
	 * gives 1.
	 */
	private void getVolTrickTrampRealize(int whose, int[] volTTRArr) {
		Util.fillArr(volTTRArr, 0);

		int allSuit = 0;

		ThousandStatus status = referee.getStatus();
		Cards pack = getPackOfCards();

		// A trump of 0 or outside 1 to 4 leaves both slots at 0.
		if ((status.suitTrump >= 1) && (status.suitTrump <= 4)) {
			volTTRArr[1] = status.suitTrump;

			if (pack.getCard(14, status.suitTrump,
					1, whose) != null) {
				allSuit |= 1;
				++volTTRArr[0];
			} else if (pack.getCard(14, status.suitTrump,
					16, 0) != null)
				allSuit |= 1;

			if ((pack.getCard(10, status.suitTrump,
					1, whose) != null)
					&& ((allSuit & 1) == 1)) {
				allSuit |= 2;
				++volTTRArr[0];
			} else if (pack.getCard(10, status.suitTrump,
					16, 0) != null) {
				allSuit |= 2;
			}

			if ((pack.getCard(13, status.suitTrump,
					1, whose) != null)
					&& ((allSuit & 3) == 3)) {
				allSuit |= 4;
				++volTTRArr[0];
			} else if (pack.getCard(13, status.suitTrump,
					16, 0) != null) {
				allSuit |= 4;
			}

			if ((pack.getCard(12, status.suitTrump,
					1, whose) != null)
					&& ((allSuit & 7) == 7)) {
				allSuit |= 8;
				++volTTRArr[0];
			} else if (pack.getCard(12, status.suitTrump,
					16, 0) != null) {
				allSuit |= 8;
			}

			if ((pack.getCard(11, status.suitTrump,
					1, whose) != null)
					&& ((allSuit & 0xf) == 15)) {
				allSuit |= 0x10;
				++volTTRArr[0];
			} else if (pack.getCard(11, status.suitTrump,
					16, 0) != null) {
				allSuit |= 0x10;
			}

			if ((pack.getCard(9, status.suitTrump,
					1, whose) != null)
					&& ((allSuit & 0x1f) == 31)) {
				++volTTRArr[0];
			}
		}
	}

	/**
	 * Fills the field volTrickTramp for marriage suits only; the isMar parameter hides the field
	 * of the same name.
	 */
	private void getVolTrickTramp(int where, int whose, int[] isMar, boolean isTrick) {
		Cards pack = getPackOfCards();
		int myCard = getId();
		int suit;

		Util.fillArr(volTrickTramp, 0);
		for (int i = 0; i < suitCodes.length; ++i) {
			suit = suitCodes[i];
			if (isMar[suit] != 0) {
				if (isTrick) {
					volTrickTramp[suit] = pack.getVolCards(0, suit,
							where, whose);
					int volAllTramp = pack.getVolCards(0, suit, 16, 0)
							+ volTrickTramp[suit];
					// Unless the suit is complete, 1 is subtracted for an ace neither held nor at
					// location 16, and 1 for such a ten when at most 4 cards are accounted for;
					// holding K,Q,J,9 with the ace elsewhere and the ten at location 16 gives 3.
					if (((volTrickTramp[suit] != 5) || (pack.getCard(
							14, suit, where, whose) == null))
							&& (volTrickTramp[suit] != 6)) {
						if ((pack.getCard(14, suit, 1,
								myCard) == null)
								&& (pack.getCard(14, suit, 16, 0) == null))
							--volTrickTramp[suit];
						if ((pack.getCard(10, suit, 1,
								myCard) == null)
								&& (pack.getCard(10, suit, 16, 0) == null)
								&& (volAllTramp <= 4))
							--volTrickTramp[suit];
					}
				} else {
					if (pack.getCard(14, suit, 1, myCard) != null)
						volTrickTramp[suit] += 2;
					if (pack.getCard(10, suit, 1, myCard) != null)
						volTrickTramp[suit] += 2;
					if (pack.getCard(11, suit, 1, myCard) != null)
						++volTrickTramp[suit];
					if (pack.getCard(9, suit, 1, myCard) != null)
						++volTrickTramp[suit];
				}
			}
		}
	}

	/**
	 * Returns the held card that tops the suit given location 16: ranks are tried from the ace
	 * down, and moving to a lower rank needs the higher one at location 16. No ace held with the
	 * ace at location 16 and the ten held gives the ten; with the ace elsewhere the result is
	 * null.
	 */
	private Card getCardBeginPlay(int suit) {
		Cards pack = getPackOfCards();
		int thisId = getId();
		Card found;
		found = pack.getCard(14, suit, 1, thisId);
		if ((found == null)
				&& (pack.getCard(14, suit, 16, 0) != null)) {
			found = pack.getCard(10, suit, 1, thisId);
			if ((found == null)
					&& (pack.getCard(10, suit, 16, 0) != null)) {
				found = pack.getCard(13, suit, 1, thisId);
				if ((found == null)
						&& (pack.getCard(13, suit, 16, 0) != null)) {
					found = pack.getCard(12, suit,
							1, thisId);
					if ((found == null)
							&& (pack.getCard(12, suit, 16, 0) != null)) {
						found = pack.getCard(11, suit,
								1, thisId);
						if ((found == null)
								&& (pack.getCard(11, suit, 16, 0) != null)) {
							found = pack.getCard(9, suit,
									1, thisId);
						}
					}
				}
			}
		}

		return found;
	}

	/**
	 * Non-trump suit whose lowest held card is lightest, ties to the lower suit code; 0 when no
	 * non-trump card is held.
	 */
	private int getSuitOutTramp(int suitTramp) {
		int i;
		int ret = 0;
		int weight = 100;
		int suit;
		Cards pack = getPackOfCards();
		int thisId = getId();
		Card minCard;

		for (i = 0; i < suitCodes.length; ++i) {
			suit = suitCodes[i];
			if (suit != suitTramp) {
				minCard = pack.getMinWeightCard(suit,
						1, thisId);
				if ((minCard != null) && (minCard.getWeight() < weight)) {
					weight = minCard.getWeight();
					ret = minCard.getSuit();
				}
			}
		}

		return ret;
	}

	/**
	 * Scans rank codes 9 to 14 in numeric order and returns the first held card heavier than the
	 * suit's card at location 2, so a ten is examined before jack, queen and king; null if there
	 * is no such card.
	 */
	private Card getCardHi(int suit) {
		Cards pack = getPackOfCards();

		Card bound = pack.getCard(0, suit,
				2, 0);
		Card ret = null;
		int thisId = getId();

		if (bound != null) {
			for (int i = 9; i <= 14; ++i) {
				ret = pack.getCard(i, suit, 1, thisId);
				if (ret != null) {
					if (ret.getWeight() > bound.getWeight())
						break;
					else
						ret = null;
				}

			}
		}
		return ret;
	}

	/**
	 * Picks a card to throw away: each suit scores its lowest card's weight plus penalties, and
	 * the lowest card of the cheapest suit is returned. A void suit gets 1000; penalties of 100,
	 * 200 or 300 guard an unprotected ten, a lone ace and the suit stored by getAllPartMar.
	 */
	private Card getCardUseless(int whose) {
		Util.fillArr(mark, 0);
		mark[0] = 2000;
		Util.fillArr(type, 0);
		int suitOut = 0;
		int suit;

		getAllPartMar();
		Cards pack = getPackOfCards();

		Card minCard;
		int volCard;

		for (int i = 0; i < suitCodes.length; ++i) {
			suit = suitCodes[i];
			volCard = pack.getVolCards(0, suit,
					1, whose);
			if (volCard == 0)
				mark[suit] = 1000;
			else {
				// A ten with one companion and no ace held or at location 18 scores 100, or 300 in
				// the dataSmart[4] suit.
				if ((pack.getCard(10, suit, 1,
						whose) != null)
						&& (volCard == 2)
						&& (pack.getCard(14, suit,
								1, whose) == null)
						&& (pack.getCard(14, suit, 18, 0) == null)) {
					mark[suit] = 100;
					if (dataSmart[SUPPOSE_MAR] == suit) {
						mark[suit] = 300;
					}
				} else {
					if ((pack.getCard(14, suit, 1,
							whose) != null)
							&& (volCard == 1)
							&& (pack.getVolCards(0, suit,
									18, 0) <= 4))
						mark[suit] = 200;
				}

				if ((dataSmart[SUPPOSE_MAR] == suit) && (volCard == 2)
						&& (pack.getCard(14, suit, 1,
								whose) != null)
						&& (pack.getCard(10, suit, 1,
								whose) != null))
					mark[suit] = 300;

				minCard = pack.getMinWeightCard(suit,
						1, whose);
				mark[suit] += minCard.getWeight();
				type[suit] = minCard.getType();
			}
		}

		// mark[0] starts at 2000 so any scored suit beats it; ties go to the lower suit code.
		for (int i = 0; i < suitCodes.length; ++i) {
			suit = suitCodes[i];
			if (mark[suit] < mark[0]) {
				suitOut = suit;
				mark[0] = mark[suit];
			}
		}

		return pack.getCard(type[suitOut], suitOut,
				1, whose);
	}

	/**
	 * Leading trumps is allowed unless the trumps4 rule is on, this player did not set trump, and
	 * some held card is not a trump.
	 */
	private boolean allowedMoveTramp() {
		boolean moveTramp = true;
		ThousandStatus status = referee.getStatus();
		if (manager.getAgreement().getBool(
				R.string.config_key_thousand_trumps4)) {
			if (status.playerIdSetTramp != getId()) {
				int trampCount = Util.getCardSize(getCards(), 0, status.suitTrump);
				if (trampCount == getCardsSize())
					moveTramp = true;
				else
					moveTramp = false;
				if (App.i().DEBUG)
					Log.d(TAG, "allowedMoveTramp = " + moveTramp + " playerId = "
							+ getId());
			}
		}
		return moveTramp;
	}

	/**
	 * Per-player values that are serialized with the player: score, response, flag, bid and two
	 * counters.
	 */
	public static class Data implements Serializable {

		private static final long serialVersionUID = 6631586867611411892L;

		public int score;
		public int humanResponse;
		public boolean barrel;
		public int valueTender;

		public int accuracyOfOrders;
		public int ownGameCount;

		public Data() {
		}

		/**
		 * Copies all six fields.
		 */
		public Data(Data data) {
			score = data.score;
			humanResponse = data.humanResponse;
			barrel = data.barrel;
			valueTender = data.valueTender;

			accuracyOfOrders = data.accuracyOfOrders;
			ownGameCount = data.ownGameCount;
		}

		/**
		 * Equal only when all six fields match.
		 */
		@Override
		public boolean equals(Object o) {
			boolean ret;

			if (o != null) {
				if (this == o) {
					ret = true;
				} else if (o instanceof Data) {
					Data d = (Data) o;

					ret = ((score == d.score)
							&& (humanResponse == d.humanResponse)
							&& (barrel == d.barrel)
							&& (valueTender == d.valueTender)
							&& (accuracyOfOrders == d.accuracyOfOrders) && (ownGameCount == d.ownGameCount)) ? true
							: false;
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}

			return ret;
		}

		/**
		 * Combines the same six fields as equals with the usual 31 multiplier, so equal Data
		 * objects hash alike.
		 */
		@Override
		public int hashCode() {
			int h = score;
			h = 31 * h + humanResponse;
			h = 31 * h + (barrel ? 1 : 0);
			h = 31 * h + valueTender;
			h = 31 * h + accuracyOfOrders;
			return 31 * h + ownGameCount;
		}

	}
}
