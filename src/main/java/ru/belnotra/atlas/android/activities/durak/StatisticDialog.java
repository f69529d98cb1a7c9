/*
 * Shows the durak ranking dialog. It reads a serialized DurakRateManager from the "data" bundle in
 * the fragment arguments and inflates one row per rate entry, in the iteration order of the sorted
 * set. Player names are looked up through the activity's GameScreenController. The reset button
 * only opens a yes/no confirmation dialog tagged DIALOG_STATSTIC_RESET and changes no rates
 * itself.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.SortedSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.game.durak.DurakRateManager;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.RateManager;

public class StatisticDialog extends AlertDialogFragment {

	public static class Builder extends AlertDialogFragment.Builder {

		@Override
		public StatisticDialog create() {
			StatisticDialog dialog = new StatisticDialog();
			// The args collected by the builder are stored as fragment arguments so that
			// createBuilder can later read the "data" bundle from getArguments.
			dialog.setArguments(args);
			return dialog;
		}

	} // Builder

	@Override
	protected AlertDialog.Builder createBuilder() {
		final Activity activity = getActivity();
		// The hosting activity must implement IActivity and return a GameScreenController,
		// otherwise these casts throw ClassCastException.
		GameScreenController gsc = (GameScreenController)((IActivity)activity).getActivityController(activity);
		Bundle data = getArguments().getBundle("data");
		DurakRateManager rateManager = (DurakRateManager)data.getSerializable("rateManager");
		
		LayoutInflater mInflater = LayoutInflater.from(activity);
		View view = mInflater.inflate(R.layout.rate_screen, null);
		ViewGroup table = (ViewGroup)view.findViewById(R.id.rate_rows);
		SortedSet<RateManager.Rate> rateMap = rateManager.getRatesAll();
		// Ranks start at 1 and follow the SortedSet order, so the first entry is shown as "1.",
		// the second as "2." and so on.
		int rateCount = 1;
		for(RateManager.Rate rate : rateMap) {
			View viewRow = mInflater.inflate(R.layout.durak_rate_row, null);
			TextView cell0 = (TextView)viewRow.findViewById(R.id.cell0);
			TextView cell1 = (TextView)viewRow.findViewById(R.id.cell1);
			TextView cell2 = (TextView)viewRow.findViewById(R.id.cell2);
			TextView cell3 = (TextView)viewRow.findViewById(R.id.cell3);
			cell0.setText(Html.fromHtml("<b>" + rateCount + "</b>" + "."));
			cell1.setText(gsc.getPlayerNameById(rate.id));
			// The label from resources is passed through Html.fromHtml together with the bold
			// count, so markup inside the string resource is interpreted as well.
			cell2.setText(Html.fromHtml(getText(R.string.rate_cell_total_game) + 
					"<b>" + String.valueOf(rate.totalGame) + "</b>"));
			cell3.setText(Html.fromHtml(getText(R.string.durak_rate_cell_total_durak) +
					"<b>" + String.valueOf(rate.winning) + "</b>"));
			table.addView(viewRow);
			rateCount++;
		}
		view.requestLayout();
		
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
                        // The activity is taken from the outer fragment at click time, so the
                        // confirmation is shown in whatever activity hosts this dialog then.
                        FragmentManager fm = StatisticDialog.this.getActivity().getFragmentManager();
                        dialogFragment.show(fm,
                                String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
                    }

                }
				);

		// The base builder keeps the title, icon and buttons set through Builder, and only the
		// content view is added here.
		AlertDialog.Builder builder = super.createBuilder();
		builder.setView(view);

		return builder;
	}

} //StatisticDialog
