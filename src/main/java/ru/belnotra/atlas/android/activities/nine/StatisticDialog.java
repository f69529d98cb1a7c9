/*
 * Shows a rating table in an alert dialog. createBuilder reads a RateManager from the fragment
 * arguments and adds one numbered row per rate, showing the player's name and total score. It also
 * wires a reset button that opens a yes/no confirmation dialog. The nested Builder produces this
 * subclass with the builder's arguments, which createBuilder later reads.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.RateManager;

public class StatisticDialog extends AlertDialogFragment {

    @Override
    protected AlertDialog.Builder createBuilder() {
        Activity activity = getActivity();
        // The hosting activity must implement IActivity and return a GameScreenController, which
        // is used here only to look up player names.
        GameScreenController gsc = (GameScreenController)((IActivity)activity).getActivityController(activity);
        // The arguments must hold a bundle under data containing a serializable RateManager under
        // rateManager.
        RateManager rm = (RateManager)getArguments().getBundle("data").getSerializable("rateManager");

        LayoutInflater mInflater = LayoutInflater.from(activity);
        ViewGroup view = (ViewGroup)mInflater.inflate(R.layout.rate_screen, null);
        ViewGroup table = (ViewGroup)view.findViewById(R.id.rate_rows);
        // Rows are numbered from 1 in the order getRatesAll returns them; for example, the third
        // rate shows "3." and its score as $ followed by totalScore.
        int rateCount = 1;
        for (RateManager.Rate rate : rm.getRatesAll()) {
            View viewRow = mInflater.inflate(R.layout.rate_row, null);
            ((TextView)viewRow.findViewById(R.id.cell0)).setText(Integer.toString(rateCount) + ".");
            ((TextView)viewRow.findViewById(R.id.cell1)).setText(gsc.getPlayerNameById(rate.id));
            ((TextView)viewRow.findViewById(R.id.cell2)).setText("$" + String.valueOf(rate.totalScore));
            table.addView(viewRow);
            rateCount++;
        }

        Button resetButton = (Button)view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset dialog id serves both as the dialog's id and as its fragment tag.
                AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder()
                        .setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
                        .setMessage(R.string.solit_stats_dialog_reset)
                        .setPositiveButton(R.string.dialog_yes)
                        .setNegativeButton(R.string.dialog_no).create();

                FragmentManager fm = getActivity().getFragmentManager();
                dialogFragment.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
            }
        });

        // The base builder is taken after the table is filled and is then given that view.
        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);
        return builder;
    }

    public static class Builder extends AlertDialogFragment.Builder {
        @Override
        public StatisticDialog create() {
            // The args come from the base builder, so createBuilder sees whatever the caller set
            // on it.
            StatisticDialog dialog = new StatisticDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
