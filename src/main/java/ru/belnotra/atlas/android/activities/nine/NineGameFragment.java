/*
 * Game page shown in the activity's pager. Its controller is the NineGameFragmentController bound
 * to the shared NineActivityController, which getInstance creates if none is registered yet.
 */
package ru.belnotra.atlas.android.activities.nine;

import android.app.Activity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public final class NineGameFragment extends ControlledFragment {
	
	@Override
	protected IFragmentController getFragmentController(Activity activity) {
		Controller c = App.i().getAppInitializer().getController();
		NineActivityController gsc = NineActivityController.getInstance(c, getActivity());
		return NineGameFragmentController.getInstance(gsc);
	}
}
