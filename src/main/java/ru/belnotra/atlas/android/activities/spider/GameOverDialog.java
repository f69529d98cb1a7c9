/*
 * Shows the summary of a finished Spider game. It reads a Statistic stored under "statistic" in
 * the "data" argument bundle and writes its numbers into the inflated layout once. The view is
 * then set on the builder from the superclass. The dialog has no listeners of its own.
 */
package ru.belnotra.atlas.android.activities.spider;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * End-of-game summary: score, moves (kept in the statistic's current time), record and counts.
 */
public class GameOverDialog extends AlertDialogFragment {

  @Override
  protected AlertDialog.Builder createBuilder() {
    // Precondition: both the "data" bundle and its "statistic" entry must be present, or the
    // lookups below fail.
    Bundle data = getArguments().getBundle("data");
    Statistic statistic = (Statistic) data.getSerializable("statistic");

    Context context = getActivity();
    View view = LayoutInflater.from(context).inflate(R.layout.spider_game_over, null);

    TextView scoreView = (TextView) view.findViewById(R.id.score);
    TextView movesView = (TextView) view.findViewById(R.id.moves);
    TextView titleRecordView = (TextView) view.findViewById(R.id.title_record);
    TextView recordView = (TextView) view.findViewById(R.id.record);
    TextView totalGameView = (TextView) view.findViewById(R.id.total_game);
    TextView winningView = (TextView) view.findViewById(R.id.winning);
    TextView winningPercentageView = (TextView) view.findViewById(R.id.winning_percentage);

    scoreView.setText(String.valueOf(statistic.getTotalScore()));
    movesView.setText(String.valueOf(statistic.getCurrentTime()));

    // With no records, the title and record views keep the text from the layout.
    if (statistic.getRecordSize() > 0) {
      // Reuses the solitaire record label; the record's date is added in parentheses.
      StringBuffer title = new StringBuffer(context.getText(R.string.solit_stats_record));
      title.append(" (").append(Utilites.getDate(statistic.getRecordAt(0).getData())).append(")");
      titleRecordView.setText(title.toString());
      recordView.setText(String.valueOf(statistic.getRecordAt(0).getScore()));
    }

    totalGameView.setText(String.valueOf(statistic.getTotalGame()));
    winningView.setText(String.valueOf(statistic.getWinning()));
    winningPercentageView.setText(String.valueOf(statistic.getWinningPercentage()));

    AlertDialog.Builder builder = super.createBuilder();
    builder.setView(view);
    return builder;
  }

  public static class Builder extends AlertDialogFragment.Builder {

    /**
     * Hands the arguments gathered by the inherited builder to the new dialog, so createBuilder
     * can read "data" from them.
     */
    @Override
    public GameOverDialog create() {
      GameOverDialog dialog = new GameOverDialog();
      dialog.setArguments(args);
      return dialog;
    }

  }

}
