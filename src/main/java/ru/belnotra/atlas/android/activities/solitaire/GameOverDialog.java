/*
 * Fills the solitaire game-over dialog from one serialized Statistic taken from the "data"
 * argument bundle. It inflates the game-over layout and writes score, time, bonus, record and win
 * counts. The statistic id selects the layout variant. Id 3 blanks the score and hides the record
 * row. Id 0 reveals the bonus and total rows and puts the current score, rather than the total, in
 * the main score field.
 */
package ru.belnotra.atlas.android.activities.solitaire;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.util.Utilites;

public class GameOverDialog extends AlertDialogFragment {

  protected android.app.AlertDialog.Builder createBuilder() {

    Bundle data = getArguments().getBundle("data");
    Statistic statistic = (Statistic) data.getSerializable("statistic");
    // The total score is used for the main score field by default and for the total row.
    int score = statistic.getTotalScore();
    int time = statistic.getCurrentTime();

    Context context = getActivity();
    LayoutInflater mInflater = LayoutInflater.from(context);
    final View view = mInflater.inflate(R.layout.solitaire_game_over, null);

    TextView titleScoreView = (TextView) view.findViewById(R.id.title_score);
    TextView scoreView = (TextView) view.findViewById(R.id.score);
    TextView bonusScoreView = (TextView) view.findViewById(R.id.bonus_score);
    TextView totalScoreView = (TextView) view.findViewById(R.id.total_score);
    TableRow bonusContView = (TableRow) view.findViewById(R.id.bonus_score_row);
    TableRow totalScoreContView = (TableRow) view.findViewById(R.id.total_score_row);

    TextView titleTimeView = (TextView) view.findViewById(R.id.title_time);
    TextView timeView = (TextView) view.findViewById(R.id.time);
    TableRow recordContView = (TableRow) view.findViewById(R.id.record_row);
    TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
    TextView recordView = (TextView) view.findViewById(R.id.record);

    TextView totalGameView = (TextView) view.findViewById(R.id.total_game);
    TextView winningView = (TextView) view.findViewById(R.id.winning);
    TextView winningPercentageView = (TextView) view.findViewById(R.id.winning_percentage);

    // Id 3 disables the score title and shows "-" in place of a number.
    final boolean noScore = (statistic.getId() == 3);

    titleScoreView.setEnabled(!noScore);
    scoreView.setText(noScore ? "-" : String.valueOf(score));

    // A time of 0 or less shows "-" and disables the time title; for example, 95 prints "95".
    titleTimeView.setEnabled(time > 0);
    timeView.setText(time > 0 ? String.valueOf(time) : "-");

    // Only id 0 shows the bonus and total rows.
    boolean scoreOnTime = (statistic.getId() == 0);
    bonusContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);
    totalScoreContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);

    // These texts are set for every id, but they are visible only when the rows are shown.
    bonusScoreView.setText(String.valueOf(statistic.getBonus()));
    totalScoreView.setText(String.valueOf(score));

    // This step must follow the earlier score text: with id 0 it replaces the total with the
    // current score. For example, a current score of 80 with a bonus of 40 and a total of 120
    // shows 80, 40 and 120.
    if (scoreOnTime) {
      scoreView.setText(String.valueOf(statistic.getCuurentScore()));
    }

    recordContView.setVisibility(noScore ? View.GONE : View.VISIBLE);

    // There is no else branch, so with no records the record fields keep whatever text the layout
    // defines.
    if (statistic.getRecordSize() > 0) {
      StringBuffer title = new StringBuffer(context.getText(R.string.solit_stats_record));
      title.append(" (").append(Utilites.getDate(statistic.getRecordAt(0).getData())).append(
          ")");

      titleRecordView.setText(title.toString());
      recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
    }

    totalGameView.setText(String.valueOf(statistic.getTotalGame()));
    winningView.setText(String.valueOf(statistic.getWinning()));
    winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

    // The base builder is used first and the custom view is set on it afterwards.
    AlertDialog.Builder builder = super.createBuilder();
    builder.setView(view);

    return builder;
  }

  /**
   * Builder variant whose create returns a GameOverDialog carrying the builder's args as its
   * fragment arguments.
   */
  public static class Builder extends AlertDialogFragment.Builder {

    public GameOverDialog create() {
      GameOverDialog dialog = new GameOverDialog();
      dialog.setArguments(args);

      return dialog;
    }
  }
}
