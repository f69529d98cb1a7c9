/*
 * Game-over dialog with one row per rated player, showing that player's round score and total
 * score. The player whose id arrives as smartId gets the bold winner style. Builder.create returns
 * this subclass with the builder's arguments. createBuilder reads the "data" bundle, inflates the
 * layout, adds a row for each player, and gives the view to the base builder.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateManager;

public class GameOverDialog extends AlertDialogFragment
{
    public static class Builder extends AlertDialogFragment.Builder
    {
        @Override
        public GameOverDialog create()
        {
            final GameOverDialog alertDialogFragment = new GameOverDialog();
            alertDialogFragment.setArguments(args);
            return alertDialogFragment;
        }
    }

    @Override
    protected android.app.AlertDialog.Builder createBuilder()
    {
        final Bundle data = getArguments().getBundle("data");
        final int smartId = data.getInt("smartId");
        final Activity activity = getActivity();
        // The host activity must implement IActivity and return a GameScreenController, or these
        // casts throw.
        GameScreenController gameScreenController = (GameScreenController) ((IActivity) activity).getActivityController(activity);
        final LayoutInflater mInflater = LayoutInflater.from(activity);

        final View view = mInflater.inflate(R.layout.nine_game_over, null);

        final TableLayout rate_rows = (TableLayout) view.findViewById(R.id.rate_rows);
        rate_rows.setVisibility(View.GONE);

        final ViewGroup gameOverCont = (ViewGroup) view.findViewById(R.id.gameOverCont);
        final TextView gameOverYuoWon = (TextView) view.findViewById(R.id.gameOverYuoWon);

        GameManager gameManager = gameScreenController.getGameManager();
        RateManager rm = gameManager.getRateManager();

        // The won text appears only when smartId is the manually controlled player's id.
        gameOverYuoWon.setVisibility(smartId == gameScreenController.getGameManager().getManualControlSmartId()
                ? View.VISIBLE : View.GONE);

        // Ids are assumed to be consecutive from getFirstSmartId; for example, first id 2 with
        // size 3 builds rows for 2, 3 and 4.
        int id = rm.getFirstSmartId();

        for (int i = 0; i < rm.getSize(); i++)
        {
            View v = mInflater.inflate(R.layout.nine_game_over_item, null);
            TextView nameText = (TextView) v.findViewById(R.id.nameText);
            TextView titleScore = (TextView) v.findViewById(R.id.titleScore);
            TextView score = (TextView) v.findViewById(R.id.score);
            TextView totalScore = (TextView) v.findViewById(R.id.totalScore);

            nameText.setText(gameScreenController.getPlayerNameById(id));
            RateManager.Rate r = rm.getRate(id, null);
            // A player with no rate gets a fresh Rate for its id, so the row still shows values.
            if (r == null) r = new RateManager.Rate(id);
            // A score above zero picks the profit label; zero or below picks loss.
            titleScore.setText(r.score > 0 ? R.string.nine_game_over_profit : R.string.nine_game_over_loss);
            score.setText(String.valueOf(r.score));
            totalScore.setText(String.valueOf(r.totalScore));

            gameOverCont.addView(v);

            if (smartId == id)
            {
                nameText.setTextAppearance(activity, R.style.TextGameOverWinner_Bold);

                // The rating row appears only for the highlighted player, only when that player is
                // also the manually controlled one, and only with a positive rating.
                if (id == gameManager.getManualControlSmartId() && r.rating > 0)
                {
                    TextView rating = (TextView) v.findViewById(R.id.rating);
                    View rowRating = v.findViewById(R.id.rowRating);
                    rowRating.setVisibility(View.VISIBLE);
                    rating.setText(String.valueOf(r.rating));
                }
            }

            id++;
        }

        // The base builder carries the settings that AlertDialogFragment applies; the inflated
        // view becomes the dialog content.
        android.app.AlertDialog.Builder b = super.createBuilder();
        b.setView(view);
        return b;
    }
}
