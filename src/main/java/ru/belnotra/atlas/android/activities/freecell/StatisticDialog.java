/*
 * Builds FreeCell's statistics dialog from a Statistic serialized under "statistic" in the "data"
 * bundle. It fills total games, wins, win percentage, maximum profit and maximum loss into the
 * freecell_statistic layout. The reset button only opens a yes/no confirmation with id
 * DIALOG_STATSTIC_RESET. The controller's onClick does the reset and reopens this dialog.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;

public class StatisticDialog extends AlertDialogFragment {

    public static class Builder extends AlertDialogFragment.Builder {

        @Override
        public StatisticDialog create() {
            StatisticDialog dialog = new StatisticDialog();
            // Stores the builder's args so createBuilder can read the "data" bundle.
            dialog.setArguments(args);
            return dialog;
        }

    } // Builder

    @Override
    protected AlertDialog.Builder createBuilder() {
        Bundle data = getArguments().getBundle("data");
        Statistic statistic = (Statistic)data.getSerializable("statistic");

        final Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.freecell_statistic, null);

        // A zero profit or loss is shown as "-": a loss of 0 prints "-" and a loss of 12 prints
        // "12".
        int profit = statistic.getProfit();
        int loss = statistic.getLoss();

        ((TextView)view.findViewById(R.id.solit_stats_total_game))
        .setText(String.valueOf(statistic.getTotalGame()));
        ((TextView)view.findViewById(R.id.solit_stats_winning))
        .setText(String.valueOf(statistic.getWinning()));
        ((TextView)view.findViewById(R.id.solit_stats_winning_percentage))
        .setText(String.valueOf(statistic.getWinningPercentage()));
        ((TextView)view.findViewById(R.id.solit_stats_max_profit))
        .setText(profit == 0 ? "-" : String.valueOf(profit));
        ((TextView)view.findViewById(R.id.solit_stats_max_loss))
        .setText(loss == 0? "-" : String.valueOf(loss));

        Button resetButton = (Button)view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialogFragment dialogFragment = 
                                new AlertDialogFragment.Builder()
						.setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
						.setMessage(R.string.solit_stats_dialog_reset)
						.setPositiveButton(R.string.dialog_yes)
						.setNegativeButton(R.string.dialog_no)
                        .create();
                        // The activity is taken from this fragment at click time, and the
                        // confirmation is shown in its fragment manager under the dialog id as
                        // tag.
                        FragmentManager fm = StatisticDialog.this.getActivity().getFragmentManager();
                        dialogFragment.show(fm,
                                String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
                    }

                }
                );
        
        // The base builder supplies the title and icon set in showStatisticScreen, and the filled
        // view is attached here.
        AlertDialog.Builder builder = super.createBuilder();
        builder.setView(view);

        return builder;
    }

} //StatisticDialog
