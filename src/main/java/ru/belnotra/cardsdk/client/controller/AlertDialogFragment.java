/*
 * Builds an AlertDialog from options stored in an arguments Bundle, so the framework can recreate
 * the dialog from those same arguments. Builder writes each option under a string key, and
 * create() attaches the Bundle to a new fragment. onCreateDialog reads the keys back through
 * createBuilder. Each button click goes to the hosting activity, cast to DialogOnClickListener,
 * together with the stored id and data Bundle, so the host activity must implement that interface.
 */
package ru.belnotra.cardsdk.client.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {
	
	public static class Builder {
		public Bundle args = new Bundle();
		
		public Builder setCancelable(boolean cancelable) {
			
			args.putBoolean("cancelable", cancelable);
			
			return this;
		}
		
		public Builder setIcon(int iconId) {
			
			args.putInt("iconId", iconId);
			
			return this;
		}
		
		public Builder setId(int id) {
			
			args.putInt("id", id);
			
			return this;
		}
		
		public Builder setTitle(int titleId) {
			
			args.putInt("titleId", titleId);
			
			return this;
		}
		
		public Builder setTitle(CharSequence title) {
			
			args.putCharSequence("title", title);
			
			return this;
		}
		
		public Builder setMessage(int messageId) {
			
			args.putInt("messageId", messageId);
			
			return this;
		}
		
		public Builder setMessage(CharSequence message) {
			
			args.putCharSequence("message", message);
			
			return this;
		}
		
		public Builder setPositiveButton(int textId) {
			
			args.putInt("positiveButtonTextId", textId);
			
			return this;
		}
		
		public Builder setNegativeButton(int textId) {
			
			args.putInt("negativeButtonTextId", textId);
			
			return this;
		}
		
		public Builder setNeutralButton(int textId) {
			
			args.putInt("neutralButtonTextId", textId);
			
			return this;
		}
		
		public Builder setData(Bundle value) {
			
			args.putBundle("data", value);
			
			return this;
		}
		
		public AlertDialogFragment create() {
			
			AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
			alertDialogFragment.setArguments(args);
			
			return alertDialogFragment;
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	return createBuilder().create();
    }
	
	protected AlertDialog.Builder createBuilder() {
		
    	Bundle args = getArguments();
    	
    	// An unset id reads as -1. id and data are final because the click listeners below capture
    	// them.
    	final int id = args.getInt("id", -1);
    	final Bundle data = args.getBundle("data");
    	
    	// Unset resource ids read as 0, and the checks below treat any value at or below 0 as
    	// absent.
    	int iconId = args.getInt("iconId");
    	
    	int  titleId = args.getInt("titleId");
    	CharSequence title = args.getCharSequence("title");
    	
    	int messageId = args.getInt("messageId");
    	CharSequence message =args.getCharSequence("message");
    	
    	int positiveButtonTextId = args.getInt("positiveButtonTextId");
    	int negativeButtonTextId = args.getInt("negativeButtonTextId");
    	int neutralButtonTextId = args.getInt("neutralButtonTextId");
    	
    	boolean cancelable = args.getBoolean("cancelable", true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (iconId > 0)
			builder.setIcon(iconId);
		
		if (titleId > 0)
			builder.setTitle(titleId);

		// A text title is applied after the resource title, so the text wins when both are given.
		// The message below follows the same order.
		if (title != null)
			builder.setTitle(title);
		
		if (messageId > 0)
			builder.setMessage(messageId);
		
		if (message != null)
			builder.setMessage(message);
		
		// A button appears only when its text resource id is positive. All three listeners call
		// the same activity callback, which can tell them apart by which.
		if (positiveButtonTextId > 0)
			builder.setPositiveButton(positiveButtonTextId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
				}
			});
		
		if (negativeButtonTextId > 0)
			builder.setNegativeButton(negativeButtonTextId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
					
				}
			});
		
		if (neutralButtonTextId > 0)
			builder.setNeutralButton(neutralButtonTextId, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					((DialogOnClickListener) getActivity()).onClick(dialog, which, id, data);
				}
			});

		// Cancelable defaults to true when it was never set. It is applied to both the dialog
		// builder and this fragment.
		builder.setCancelable(cancelable);
		setCancelable(cancelable);

		return builder;
	}

}
