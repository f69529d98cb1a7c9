/*
 * A chat fragment with no behaviour of its own; all of its work comes from the shared
 * ChatFragmentController.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.app.Activity;

import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

/**
 * Фрагмент для отображения чата.
 * 
 */
public class ChatFragment extends ControlledFragment {
	@Override
	protected IFragmentController getFragmentController(Activity activity) {
		// Every instance gets the same controller, the one cached for the currently selected game.
		return ChatFragmentController.getInstance();
	}
}
