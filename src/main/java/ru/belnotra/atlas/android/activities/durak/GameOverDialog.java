/*
 * Game-over dialog for Durak. It reads the loser's smart id from the "data" argument bundle and
 * titles the dialog with that player's name, or with a no-loser message when the id is 0. In
 * offline games only, it adds one rate row per player, ranked from 1 in the rate set's order, with
 * the loser's row highlighted. The filled view is placed into the builder from the base class.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.SortedSet;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.controller.IActivity;
import ru.belnotra.cardsdk.game.GameManager;
import ru.belnotra.cardsdk.game.RateManager;
import ru.belnotra.cardsdk.game.Smart;

public class GameOverDialog extends AlertDialogFragment
{
	public static class Builder extends AlertDialogFragment.Builder
	{		
		@Override
		public GameOverDialog create()
		{
			// The builder returns this subclass, so createBuilder below is what builds the dialog
			// content.
			GameOverDialog fragment = new GameOverDialog();
			fragment.setArguments(args);
			return fragment;
		}
	}
	
	@Override
	protected AlertDialog.Builder createBuilder()
	{
		Bundle data = getArguments().getBundle("data");
		// Bundle.getInt returns 0 when the key is missing, which is handled like a game with no
		// loser.
		int smartId = data.getInt("smartId");
		
		Activity activity = getActivity();
		
		GameScreenController gameController = (GameScreenController) ((IActivity) activity).getActivityController(activity);
		
		View view = null;
		
		LayoutInflater mInflater = LayoutInflater.from(activity);
		
		view = mInflater.inflate(R.layout.nine_game_over, null);
		
		TableLayout table = (TableLayout) view.findViewById(R.id.rate_rows);		
		table.setVisibility(View.VISIBLE);		
		
		TextView titleView = (TextView) view.findViewById(R.id.gameOverYuoWon);
		
		String titleText;
		
		if(smartId != 0)
			{
			String loserName = gameController.getPlayerNameById(smartId);			
			titleText = getString(R.string.durak_game_dialog_game_over_title1) + loserName;
			}
		else titleText = getString(R.string.durak_game_dialog_game_over_title2);
		
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(titleText);
		
		// Rate rows are added only in a single-device game; in multiplayer the table is still
		// shown but stays empty.
		if(!gameController.isMPServer() && !gameController.isMPClient())
			{
			GameManager gameManager = gameController.getGameManager();
			
			ArrayList<Integer> ids = new ArrayList<Integer>();			
			
			// Only player smarts are collected; deck, home and trash smarts are skipped.
			for(Smart smart: gameManager.getSmartsMap().values())			
				{
				if(smart.getName() == Smart.SMART_NAME_PLAYER)
					ids.add(smart.getId());
				}
			
			RateManager rateManager = gameManager.getRateManager();			
			SortedSet<RateManager.Rate> rateMap = rateManager.getRates(ids);
			
			int rateCount = 1;
			
			for(RateManager.Rate rate: rateMap)
				{				
				View viewRow = (View) mInflater.inflate(R.layout.durak_rate_row, null);
				
				TextView text0 = (TextView) viewRow.findViewById(R.id.cell0);
				TextView text1 = (TextView) viewRow.findViewById(R.id.cell1);
				TextView text2 = (TextView) viewRow.findViewById(R.id.cell2);
				TextView text3 = (TextView) viewRow.findViewById(R.id.cell3);
				
				// The rank is shown bold, e.g. the third rate in set order gets "3.".
				text0.setText(Html.fromHtml("<b>" + String.valueOf(rateCount) + "</b>" + "."));
				
				text1.setText(gameController.getPlayerNameById(rate.id));
				
				text2.setText(Html.fromHtml(getText(R.string.rate_cell_total_game) + "<b>" + String.valueOf(rate.totalGame) + "</b>"));
				text3.setText(Html.fromHtml(getText(R.string.durak_rate_cell_total_durak) + "<b>" + String.valueOf(rate.winning) + "</b>"));
				
				// Highlighting needs a real loser id and colours only the row whose rate id
				// matches it.
				if(smartId != 0)
					{
					if(rate.id == smartId)
						{
						int color = getResources().getColor(R.color.game_screen_pname);
						text0.setTextColor(color);						
						text1.setTextColor(color);
						text2.setTextColor(color);
						text3.setTextColor(color);						
						}
					}
				
				table.addView(viewRow);
				
				rateCount++;
				}			
			}
		
		AlertDialog.Builder builder = super.createBuilder();
		
		builder.setView(view);	
		
		return builder;
	}	
}
