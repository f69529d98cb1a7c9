/*
 * Shows a ranking table built from the RateManager passed in the dialog arguments. Each rate gets
 * one row with its place, player name and total score. A reset button opens a yes/no confirmation
 * dialog. The nested Builder makes create return this subclass carrying the builder's arguments.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.SortedSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.RateManager;

public class StatisticDialog extends AlertDialogFragment
{
  public static class Builder extends AlertDialogFragment.Builder
  {
    @Override
    public StatisticDialog create()
    {
      StatisticDialog dialog = new StatisticDialog();
      // The arguments must hold a "data" bundle with a serializable "rateManager", which
      // createBuilder reads.
      dialog.setArguments(args);
      return dialog;
    }
  }

  @Override
  protected AlertDialog.Builder createBuilder()
  {
    Activity activity = getActivity();
    // The hosting activity must implement IActivity and return a GameScreenController, or these
    // casts fail.
    GameScreenController gameScreenController = (GameScreenController)((IActivity)activity).getActivityController(activity);
    RateManager rateManager = (RateManager)getArguments().getBundle("data").getSerializable("rateManager");
    
    LayoutInflater mInflater = LayoutInflater.from(activity);
    ViewGroup view = (ViewGroup)mInflater.inflate(R.layout.rate_screen, null);
    ViewGroup table = (ViewGroup)view.findViewById(R.id.rate_rows);
    SortedSet<RateManager.Rate> rates = rateManager.getRatesAll();
    // Rows follow the sorted set's order and are numbered from 1, so the third rate is shown as
    // "3.".
    int rateCount = 1;
    for (RateManager.Rate rate : rates)
    {
      View viewRow = mInflater.inflate(R.layout.rate_row, null);
      TextView cell = (TextView)viewRow.findViewById(R.id.cell0);
      cell.setText(rateCount + ".");
      cell = (TextView)viewRow.findViewById(R.id.cell1);
      cell.setText(gameScreenController.getPlayerNameById(rate.id));
      cell = (TextView)viewRow.findViewById(R.id.cell2);
      cell.setText(String.valueOf(rate.totalScore));
      table.addView(viewRow);
      rateCount++;
    }
    Button button = (Button)view.findViewById(R.id.reset_button);
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The confirmation uses DIALOG_STATSTIC_RESET as its id and, converted to a string, as its
        // fragment tag.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment.Builder()
          .setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
          .setMessage(R.string.solit_stats_dialog_reset)
          .setPositiveButton(R.string.dialog_yes)
          .setNegativeButton(R.string.dialog_no).create();
        
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        alertDialogFragment.show(fragmentManager,
                String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));
      }
    });
    // The inflated table becomes the view of the builder that the base class returns.
    AlertDialog.Builder builder = super.createBuilder();

    builder.setView(view);
    return builder;
  }

}
