/*
 * Rebuilds the on-screen card containers from a collection of Smart objects, as a Runnable meant
 * to be posted to the UI thread. run first strips leftover moved and "flyView" views from the main
 * view, then calls initCardContainers. For each Smart it asks getCardLayout for a layout; in this
 * class that always returns null, so layouts come only from subclasses. It records each layout in
 * the controller's shared cardLayouts map by smart id and refills its blank placeholder and card
 * views. On success the completion callback runs; on any Throwable the controller's game manager
 * is reinitialised and a game is started again.
 */
package ru.belnotra.atlas.android.g4.activities;

import android.animation.LayoutTransition;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.game.PackOfCards;
import ru.belnotra.cardsdk.android.g4.widget.BaseParent;
import ru.belnotra.cardsdk.android.g4.widget.BlankView;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardTouchListener;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Smart;

public class FillCardContainerUiTask implements Runnable
{
	private static final String TAG = "FillCardContainerUiTask";

	private BaseParent baseParent;

	private Collection<Smart> smarts;
	private GameScreenController gameScreenController;

	private Runnable drawCompletedAction;

	/**
	 * The deck design is read once from the game config and is used to build card and blank image
	 * names.
	 */
	protected int designDeck = 0;

	protected GameConfig gameConfig;

	protected ViewGroup mainView;
	private int mCardDensityDpi;

	/**
	 * This is the controller's own map, assigned by reference, so clearing and filling it here
	 * changes what the controller sees.
	 */
	private SparseArray<CardLayout> cardLayouts;

	public FillCardContainerUiTask(GameScreenController gameScreenController,
			Collection<Smart> smarts, Runnable drawCompletedAction,
			BaseParent baseParent) {

		this.baseParent = baseParent;

		this.gameScreenController = gameScreenController;
		this.smarts = smarts;
		this.drawCompletedAction = drawCompletedAction;

		// These values are captured at construction, so a config change made after the task is
		// created is not seen when it runs.
		mainView = gameScreenController.getGameMainView();
		mCardDensityDpi = gameScreenController.getCardDensityDpi();
		cardLayouts = gameScreenController.cardLayouts;

		gameConfig = gameScreenController.getGameConfig();
		designDeck = gameScreenController.getGameConfig().getDesignDeck();
	}

	public FillCardContainerUiTask(GameScreenController gameScreenController,
			Collection<Smart> smarts, Runnable drawCompletedAction)
	{
		// This variant passes no base parent, so layouts and blank views get a null baseParent.
		this(gameScreenController, smarts, drawCompletedAction, null);
	}

	public GameScreenController getGameScreenController() {
		return gameScreenController;
	}

	public Collection<Smart> getSmarts() {
		return smarts;
	}

	public Runnable getDrawCompletedAction() {
		return drawCompletedAction;
	}

	public int getDesignDeck() {
		return designDeck;
	}

	public int getCardDensityDpi() {
		return mCardDensityDpi;
	}

	@Override
	public void run() {

		if (App.i().DEBUG)
			Log.v(TAG, "FillCardContainer run");

		CardTouchListener.removeMovedView(mainView);

		// findViewWithTag returns one match at a time, so the loop removes and searches again
		// until no tagged view remains.
		View v = mainView.findViewWithTag("flyView");
		while (v != null) {
			mainView.removeView(v);
			v = mainView.findViewWithTag("flyView");

			if (App.i().DEBUG)
				if (App.i().DEBUG)
					if (App.i().DEBUG)
						Log.d(TAG, "remove flyView");
		}

		try {
			initCardContainers();

			// The callback runs only after every container was built without throwing.
			if (drawCompletedAction != null) {
				drawCompletedAction.run();

				if (App.i().DEBUG)
					if (App.i().DEBUG)
						Log.d(TAG, "FillCardContainer end");
			}
		} catch (Throwable t) {

			// Throwable is caught, including errors from the callback, and the game is restarted
			// instead of leaving the screen half-filled.
			Log.e(TAG, "FillCardContainer error", t);
			gameScreenController.initGameManager();
			gameScreenController.startGame(0);
		}
	}

	protected void initCardContainers()
	{
		// The map is cleared first so smarts that yield no layout this time leave no stale entry.
		cardLayouts.clear();

		for (Smart smart : smarts)
		{
			CardLayout cardLayout = getCardLayout(smart);

			if (cardLayout == null)
				continue;

			// Above API 16 the transition is kept but its appear and disappear animators are
			// removed, so cards change without animation. Older versions drop the transition
			// entirely.
			if (Build.VERSION.SDK_INT > 16)
			{
				LayoutTransition layoutTransition = cardLayout.getLayoutTransition();
				if ( layoutTransition != null )
				{
					layoutTransition.setAnimator(LayoutTransition.APPEARING, null);
					layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, null);
				}

			}
			else
				cardLayout.setLayoutTransition(null);

			// The first child is assumed to be a BlankView. Any other first child throws
			// ClassCastException, which run catches and answers with a restart.
			cardLayout.blankView = (BlankView) cardLayout.getChildAt(0);

			cardLayouts.put(smart.getId(), cardLayout);

			Collection<Card> cardContainer = smart.getCards();

			cardLayout.baseParent = baseParent;

			BlankView blankView = cardLayout.blankView;

			if ( blankView != null )
			{
				if ( cardLayout.cardClickListener != null )
					blankView.setOnClickListener(cardLayout.cardClickListener);

				blankView.baseParent = baseParent;

				blankView.setAdjustViewBounds(true);

				Card blankCard = smart.getBlankCard();

				// The card and view are tagged with each other. With a null blank card the view's
				// tag is null and its visibility is left unchanged.
				blankView.setTag(blankCard);

				if (blankCard != null) {
					blankCard.setTag(blankView);

					boolean bCardShow = blankCard.isAttr(Card.FLAG_VIS);

					// INVISIBLE rather than GONE keeps the placeholder's space in the layout.
					blankView.setVisibility(bCardShow ? View.VISIBLE : View.INVISIBLE);
				}

				blankView.imageNameDef = cardLayout.blankImageNameDef;

				String imageName = PackOfCards.createImageName(blankView.imageNameDef,
						designDeck);

				BlankView.setBlankDrawable(blankView, imageName, mCardDensityDpi, designDeck);
			}

			// Existing card views are removed before adding, so rerunning the task does not
			// duplicate cards.
			cardLayout.removeAllCardViews();

			CardLayout.addCards(cardLayout, cardContainer, mCardDensityDpi, designDeck);
		}
	}

    /**
     * This returns no layout here; subclasses override it to map each Smart to its CardLayout.
     */
    protected CardLayout getCardLayout(Smart smart)
    {
        return null;
    }
}
