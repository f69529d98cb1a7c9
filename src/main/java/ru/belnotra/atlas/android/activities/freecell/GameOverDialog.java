/*
 * Builds FreeCell's game-over dialog. It reads a Statistic serialized under "statistic" in the
 * "data" bundle of the fragment arguments and fills total games, wins and win percentage into the
 * freecell_game_over layout. The buttons, id and non-cancelable flag come from the builder in
 * gameOver.
 */
package ru.belnotra.atlas.android.activities.freecell;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;

public class GameOverDialog extends AlertDialogFragment {

	public static class Builder extends AlertDialogFragment.Builder {

		@Override
		public GameOverDialog create() {
			GameOverDialog dialog = new GameOverDialog();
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
        View view = LayoutInflater.from(context).inflate(R.layout.freecell_game_over, null);
        TextView tv_total_game = (TextView)view.findViewById(R.id.total_game);
        TextView tv_winning = (TextView)view.findViewById(R.id.winning);
        TextView tv_winning_percentage = (TextView)view.findViewById(R.id.winning_percentage);

        tv_total_game.setText(String.valueOf(statistic.getTotalGame()));
        tv_winning.setText(String.valueOf(statistic.getWinning()));
        // The percentage is shown exactly as getWinningPercentage returns it, through
        // String.valueOf, with no extra formatting.
        tv_winning_percentage.setText(String.valueOf(statistic.getWinningPercentage()));

		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);

		return builder;
	}

} //GameOverDialog
