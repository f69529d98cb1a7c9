/*
 * Shows the cards of the last trick in a dialog. It reads a serialized LastTrick from the "data"
 * argument bundle and looks up each card id in the game's pack through the activity's
 * GameScreenController. Each card face is then drawn into the view tagged with its position, using
 * the configured deck design and the app's base card density.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.LastTrick;
import ru.belnotra.cardsdk.android.g4.widget.CardLayout;
import ru.belnotra.cardsdk.android.g4.widget.CardView;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.Card;
import ru.belnotra.cardsdk.game.Cards;

public class LastTrickDialog extends AlertDialogFragment {
    
    private final static String TAG = "LastTrickDialog";

    /**
     * Returns a LastTrickDialog so that this class's createBuilder is used, together with the
     * arguments gathered by the base builder.
     */
    public static class Builder extends AlertDialogFragment.Builder {
        @Override
        public LastTrickDialog create() {
            LastTrickDialog f = new LastTrickDialog();
            f.setArguments(args);
            return f;
        }
    }
    
    @Override
    protected AlertDialog.Builder createBuilder() {
        Activity activity = getActivity();
        
        LayoutInflater mInflater=LayoutInflater.from(activity);
        View root=(ViewGroup)mInflater.inflate(R.layout.thousand_last_trick, null);
        
        // Every step that touches the activity, the controller or the arguments sits inside this
        // try. Any failure is logged, and the dialog still opens with the layout as inflated,
        // possibly with some cards not drawn.
        try {
            GameScreenController gsc = (GameScreenController) ((IActivity) activity).getActivityController(activity);
            
            Cards cards = gsc.getGameManager().getPackOfCards();
            
            Bundle data = getArguments().getBundle("data");
            final LastTrick lastTrick = (LastTrick) data.getSerializable("lastTrick");
            
            int design = gsc.getGameConfig().getDesignDeck();
            int cardDensityDpi = App.i().getBaseCardDensityDpi();
            
            // Card i is drawn into the view tagged "card_" + i, so the third card id goes to
            // "card_2"; the layout needs one such view per card in the trick.
            for (int i=0; i<lastTrick.listCardsId.size(); i++) {
                CardView cardView = (CardView) root.findViewWithTag("card_" + i);
                Card card = cards.getCard(lastTrick.listCardsId.get(i).intValue());
                int imgFaceResId = card.getImgFaceResId(); 
                CardLayout.refreshDrawable(cardView, imgFaceResId, cardDensityDpi, design);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "createBuilder error ");
        }
        
        AlertDialog.Builder builder = super.createBuilder();        
        builder.setView(root);
        return builder;
    }
}
