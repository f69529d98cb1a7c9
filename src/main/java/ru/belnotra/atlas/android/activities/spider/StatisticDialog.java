/*
 * Shows a dialog with saved game statistics for one selectable level, plus a button to reset them.
 * The statistic list and an optional starting index arrive in the argument bundle under "data".
 * The inflated layout is filled only from the spinner's selection listener, so each choice
 * re-reads the matching Statistic and rewrites every field. The reset button clears nothing
 * itself: it opens a yes/no confirmation dialog that carries the selected position, and the actual
 * reset is left to whatever handles that dialog id.
 */
package ru.belnotra.atlas.android.activities.spider;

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
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.game.Statistic;
import ru.belnotra.cardsdk.game.StatisticList;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Окно статистики
 */
public class StatisticDialog extends AlertDialogFragment {

    /**
     * Reuses the arguments gathered by the base builder but creates a StatisticDialog, so the
     * createBuilder override below runs when the dialog is built.
     */
    public static class Builder extends AlertDialogFragment.Builder {
        @Override
        public StatisticDialog create() {
            StatisticDialog f = new StatisticDialog();
            f.setArguments(args);
            return f;
        }
    }
    
    @Override
    protected AlertDialog.Builder createBuilder() {
        // Expects the arguments to hold a "data" bundle with a serialized StatisticList under
        // "statisticList"; if the bundle is absent, getBundle returns null and the next line
        // throws a NullPointerException.
        Bundle data = getArguments().getBundle("data");
        final StatisticList statisticList = (StatisticList) data.getSerializable("statisticList");
        
        Context context = getActivity();
        
        final View v = LayoutInflater.from(context).inflate(R.layout.spider_statistic, null);
        
        final Spinner score = (Spinner) v.findViewById(R.id.score_select);
        // Spinner entries come from a string-array resource, and their positions are used directly
        // as indexes into the statistic list, so the array and the list must stay in the same
        // order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.spider_statistic_level, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        score.setAdapter(adapter);
        
        // "index" is optional: any value of -1 or below, including the -1 default when the key is
        // absent, falls back to the list's current statistics id; for example, a missing index
        // with current id 2 selects the third entry.
        int idScore = data.getInt("index", -1);
        if(idScore <= -1) idScore = statisticList.getCurrentStatsId();
        score.setSelection(idScore);
        
        // The listener is attached after setSelection, but the spinner still reports its selection
        // once it is laid out, and that report is what fills the views the first time.
        score.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View v2, int position, long id) {
                Statistic stat = statisticList.getStatisticAt(position);
                
                TextView record = (TextView) v.findViewById(R.id.record);
                TextView titleRecord = (TextView) v.findViewById(R.id.title_record);
                // Only the record at index 0 is shown, with its date appended to the title as
                // "title (date)"; with no records the value shows "-" and the title has no date.
                if (stat.getRecordSize() > 0) {
                    StringBuffer title = new StringBuffer(getString(R.string.solit_stats_record));
                    String dateForamt=null;
                    dateForamt = Utilites.getDate(stat.getRecordAt(0).getData());
                    
                    title.append(" (").append(dateForamt).append(")");
                    titleRecord.setText(title.toString());
                    record.setText(String.valueOf(stat.getRecordAt(0).getScore()));
                } else {
                    record.setText("-");
                    titleRecord.setText(R.string.solit_stats_record);
                }
                
                ((TextView) v.findViewById(R.id.solit_stats_total_game)).setText(String.valueOf(stat.getTotalGame()));
                ((TextView) v.findViewById(R.id.solit_stats_winning)).setText(String.valueOf(stat.getWinning()));
                ((TextView) v.findViewById(R.id.solit_stats_winning_percentage)).setText(String.valueOf(stat.getWinningPercentage()));
                ((TextView) v.findViewById(R.id.solit_stats_max_profit_prefix)).setText(R.string.solit_stats_wins_row);
                ((TextView) v.findViewById(R.id.solit_stats_max_loss_prefix)).setText(R.string.solit_stats_loss_row);
                ((TextView) v.findViewById(R.id.solit_stats_current_profit_prefix)).setText(R.string.solit_stats_current_score);
                
                // A profit or loss of zero is shown as "-" rather than "0".
                int _profit=stat.getProfit();
                int _loss=stat.getLoss();
                ((TextView) v.findViewById(R.id.solit_stats_max_profit)).setText(_profit==0?"-":String.valueOf(_profit));
                ((TextView) v.findViewById(R.id.solit_stats_max_loss)).setText(_loss==0?"-":String.valueOf(_loss));
                // The current-score row is hidden on every selection, so the prefix text set for
                // it above never appears.
                v.findViewById(R.id.current_profit_row).setVisibility(View.GONE);
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        
        Button reset = (Button) v.findViewById(R.id.reset_button);
        reset.setOnClickListener(new View.OnClickListener() {
           
           @Override
           public void onClick(View v) {
               Bundle data = new Bundle();
               // The confirmation carries only the spinner position to identify which statistic is
               // to be reset.
               data.putInt("position", score.getSelectedItemPosition());
               // dialog id 4: statistic reset confirmation
               AlertDialogFragment dialog = new AlertDialogFragment.Builder()
                       .setId(AndroidActivityController.DIALOG_STATSTIC_RESET)
                       .setMessage(R.string.solit_stats_dialog_reset)
                       .setPositiveButton(R.string.dialog_yes)
                       .setNegativeButton(R.string.dialog_no)
                       .setData(data)
                       .create();
               FragmentManager fm = getActivity().getFragmentManager();
               // The fragment tag is the dialog id written as text.
               dialog.show(fm, String.valueOf(AndroidActivityController.DIALOG_STATSTIC_RESET));

           }
         });
        
        // The layout is set as the view on the builder from the base class, so whatever the base
        // class configures is kept and only the content view is added.
        AlertDialog.Builder builder = super.createBuilder();
        
        builder.setView(v);
        return builder;        
    }
}
