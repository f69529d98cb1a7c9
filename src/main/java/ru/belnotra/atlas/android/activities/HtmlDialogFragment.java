/*
 * A dialog fragment whose body is a view built from an HTML text resource. Builder.create passes
 * the builder's collected arguments to a new HtmlDialogFragment. When the dialog is built,
 * createBuilder reads "htmlTextId" from the nested "data" bundle and sets the view made from it on
 * the inherited builder.
 */
package ru.belnotra.atlas.android.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;

/**
 * Диалоговое окно содержмое которого задается через представление (
 * {@link android.view.View android.view.View}).
 * 
 */
public class HtmlDialogFragment extends AlertDialogFragment {

	/**
	 * Занчания диалогового окна задаются по id из ресурсов.
	 */
	public static class Builder extends AlertDialogFragment.Builder {
		@Override
		public HtmlDialogFragment create() {
			HtmlDialogFragment dialog = new HtmlDialogFragment();
			dialog.setArguments(args);
			return dialog;
		}
	}

	@Override
	protected AlertDialog.Builder createBuilder() {
		AlertDialog.Builder builder = super.createBuilder();

		final Bundle args = getArguments();
		// The arguments must hold a "data" bundle, because getBundle returns null when the key is
		// absent.
		final Bundle data = args.getBundle("data");

		// getInt returns 0 when "htmlTextId" was not put into the bundle.
		final int htmlTextId = data.getInt("htmlTextId");

		View view = ActivityControllerTools.cretaeViewFromHtml(getActivity(), htmlTextId);
		
		builder.setView(view);

		return builder;
	}
}
