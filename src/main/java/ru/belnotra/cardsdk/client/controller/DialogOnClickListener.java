/*
 * Callback for dialog button clicks that carries the dialog's id and data Bundle.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.DialogInterface;
import android.os.Bundle;

public interface DialogOnClickListener {
	
	void onClick(DialogInterface dialog, int which, int id, Bundle data);
}
