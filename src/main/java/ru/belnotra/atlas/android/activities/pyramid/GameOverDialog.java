/*
 * Builds the body of the Pyramid game-over dialog from a Statistic passed in the fragment
 * arguments, filling score, time, bonus, record and win counts into an inflated layout. It then
 * hands that view to the builder supplied by the base fragment class. The nested Builder creates
 * the fragment and gives it the builder's arguments, which createBuilder reads back through
 * getArguments.
 */
package ru.belnotra.atlas.android.activities.pyramid;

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

  @Override
  protected AlertDialog.Builder createBuilder() {
    // The arguments must hold a nested bundle under "data" with a Statistic under "statistic", as
    // gameOver in the controller puts them; without them this line or the next throws
    // NullPointerException.
    Bundle data = getArguments().getBundle("data");
    Statistic statistic = (Statistic) data.getSerializable("statistic");

    int score = statistic.getTotalScore();
    int time = statistic.getCurrentTime();
    Context context = getActivity();
    LayoutInflater mInflater = LayoutInflater.from(context);
    View view = mInflater.inflate(R.layout.solitaire_game_over, null);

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

    // Statistic id 2 shows no score: the score cell becomes "-", its title is disabled and the
    // record row is hidden further down.
    boolean noScore = statistic.getId() == 2;

    titleScoreView.setEnabled(!noScore);
    scoreView.setText(noScore ? "-" : String.valueOf(score));
    // A time of zero or less shows "-" and disables the time title.
    titleTimeView.setEnabled(time > 0);
    timeView.setText(time > 0 ? String.valueOf(time) : "-");

    // Only statistic id 0 shows the bonus and total rows. For that id the score cell is
    // overwritten with the current score, while the total row shows getTotalScore. For any other
    // id the rows are hidden and the score cell keeps the total score set above.
    boolean scoreOnTime = statistic.getId() == 0;
    bonusContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);
    totalScoreContView.setVisibility(scoreOnTime ? View.VISIBLE : View.GONE);

    // These texts are set for every id; for ids other than 0 they are simply not visible.
    bonusScoreView.setText(String.valueOf(statistic.getBonus()));
    totalScoreView.setText(String.valueOf(score));
    if (scoreOnTime)
      scoreView.setText(String.valueOf(statistic.getCuurentScore()));


    recordContView.setVisibility(noScore ? View.GONE : View.VISIBLE);
    // Only the first record is shown, with its date added to the title in parentheses; with no
    // records the record views keep their layout text.
    if (statistic.getRecordSize() > 0) {
      StringBuffer title = new StringBuffer(context.getText(R.string.solit_stats_record));
      title.append(" (").append(Utilites.getDate(statistic.getRecordAt(0).getData())).append(")");
      titleRecordView.setText(title.toString());
      recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
    }

    totalGameView.setText(String.valueOf(statistic.getTotalGame()));
    winningView.setText(String.valueOf(statistic.getWinning()));
    winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

    // The base class supplies the builder, and only the custom view is added to it here.
    AlertDialog.Builder builder = super.createBuilder();
    builder.setView(view);
    return builder;
  }

  public static class Builder extends AlertDialogFragment.Builder {

    @Override
    public GameOverDialog create() {
      // Fragment arguments survive re-creation by the system, so the statistic stays available to
      // createBuilder.
      GameOverDialog dialog = new GameOverDialog();
      dialog.setArguments(args);
      return dialog;
    }

  }

}
