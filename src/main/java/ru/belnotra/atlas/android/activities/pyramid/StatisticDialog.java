/*
 * Shows Pyramid statistics in a dialog whose spinner chooses a scoring mode. It reads a serialized
 * StatisticList from the "data" argument bundle and inflates the solitaire statistic layout. The
 * spinner's item-selected listener rewrites the table from the Statistic at the selected position.
 * The reset button opens a yes/no confirmation that carries the selected position. The filled view
 * is set on the builder from the base class.
 */
package ru.belnotra.atlas.android.activities.pyramid;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.util.Utilites;

public class StatisticDialog extends AlertDialogFragment {

  protected AlertDialog.Builder createBuilder() {
    // Expects arguments with a "data" bundle holding a StatisticList under "statisticList"; an int
    // under "index" is optional.
    Bundle data = getArguments().getBundle("data");
    final StatisticList statisticList = (StatisticList) data
        .getSerializable("statisticList");
    Context context = getActivity();
    final View view = LayoutInflater.from(context).inflate(
        R.layout.solitaire_statistic, null);

    final Spinner scoreSpinner = (Spinner) view.findViewById(R.id.score_select);
    ArrayAdapter<CharSequence> scoreAdapter = ArrayAdapter.createFromResource(context,
          R.array.statistic_pyramid_score, android.R.layout.simple_spinner_item
        );
    scoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    scoreSpinner.setAdapter(scoreAdapter);

    // A missing "index" reads as -1 and falls back to the list's current stats id, which then
    // serves as the spinner position. For example, no index and current id 1 select the second
    // item.
    int index = data.getInt("index", -1);

    if (index <= -1) {
      index = statisticList.getCurrentStatsId();
    }

    scoreSpinner.setSelection(index);

    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
      // Each selection redraws every field from scratch, looking the views up again in the
      // captured inflated view.
      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Statistic statistic = statisticList.getStatisticAt(position);

        final TableRow recordContView = (TableRow) view.findViewById(R.id.record_row);
        TextView recordView = (TextView) view.findViewById(R.id.record);
        TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);

        // A statistic with id 2 hides the record row entirely.
        final boolean noScore = (statistic.getId() == 2);

        recordContView.setVisibility(noScore ? View.GONE : View.VISIBLE);

        // With at least one record, the title gets the first record's date appended in parentheses
        // and the value shows that record's score. Otherwise the value is "-" and the title is
        // left plain.
        if (statistic.getRecordSize() > 0) {
          StringBuffer title = new StringBuffer(getText(R.string.solit_stats_record));
          title.append(" (").append(Utilites.getDate(statistic.getRecordAt(0).getData())).append(
              ")");

          titleRecordView.setText(title.toString());
          recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
        } else {
          recordView.setText("-");
          titleRecordView.setText(R.string.solit_stats_record);
        }

        TextView value = (TextView) view.findViewById(R.id.solit_stats_total_game);
        value.setText(String.valueOf(statistic.getTotalGame()));

        value = (TextView) view.findViewById(R.id.solit_stats_winning);
        value.setText(String.valueOf(statistic.getWinning()));

        value = (TextView) view.findViewById(R.id.solit_stats_winning_percentage);
        value.setText(String.valueOf(statistic.getWinningPercentage()));

        // The three row prefixes are reset to fixed labels on every selection.
        value = (TextView) view.findViewById(R.id.solit_stats_max_profit_prefix);
        value.setText(R.string.solit_stats_wins_row);

        value = (TextView) view.findViewById(R.id.solit_stats_max_loss_prefix);
        value.setText(R.string.solit_stats_loss_row);

        value = (TextView) view.findViewById(R.id.solit_stats_current_profit_prefix);
        value.setText(R.string.solit_stats_current_score);

        int profit = statistic.getProfit();
        int loss = statistic.getLoss();

        value = (TextView) view.findViewById(R.id.solit_stats_max_profit);
        // Zero is shown as "-": a profit of 0 prints "-", while 15 prints "15"; loss is handled
        // the same way.
        value.setText(profit == 0 ? "-" : String.valueOf(profit));

        value = (TextView) view.findViewById(R.id.solit_stats_max_loss);
        value.setText(loss == 0 ? "-" : String.valueOf(loss));

        // The current-profit row is always hidden in this dialog.
        view.findViewById(R.id.current_profit_row).setVisibility(View.GONE);
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    };

    scoreSpinner.setOnItemSelectedListener(itemSelectedListener);

    Button resetButton = (Button) view.findViewById(R.id.reset_button);
    resetButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        AlertDialogFragment dialogFragment;

        Bundle data = new Bundle();
        // The selected position is passed under "position", so the handler of this dialog id knows
        // which statistic the reset targets.
        data.putInt("position", scoreSpinner.getSelectedItemPosition());

        dialogFragment = new AlertDialogFragment.Builder()
            .setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
            .setMessage(R.string.solit_stats_dialog_reset)
            .setPositiveButton(R.string.dialog_yes)
            .setNegativeButton(R.string.dialog_no)
            .setData(data)
            .create();

        FragmentManager fm = getActivity().getFragmentManager();
        // The fragment tag is the dialog id as text.
        dialogFragment.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
      }
    });

    AlertDialog.Builder builder = super.createBuilder();
    builder.setView(view);

    return builder;
  }


  /**
   * Builder variant whose create returns this dialog type instead of the base fragment.
   */
  public static class Builder extends AlertDialogFragment.Builder {

    public StatisticDialog create() {
      StatisticDialog dialog = new StatisticDialog();
      // The builder's args become fragment arguments, which createBuilder reads back, and Android
      // keeps them when the fragment is recreated.
      dialog.setArguments(args);

      return dialog;
    }
  }
}
