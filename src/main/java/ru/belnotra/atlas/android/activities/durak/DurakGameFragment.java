/*
 * Game page of the Durak pager. Its only job is to supply its fragment controller, which it builds
 * from the app-wide Controller and the DurakActivityController obtained for the host activity.
 */
package ru.belnotra.atlas.android.activities.durak;

import android.app.Activity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.AppInitializer;
import ru.belnotra.cardsdk.client.controller.ControlledFragment;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.IFragmentController;

public class DurakGameFragment extends ControlledFragment {
	
	public DurakGameFragment() {
		
	}
	
	@Override
	protected IFragmentController getFragmentController(Activity activity) {
		AppInitializer ai = App.i().getAppInitializer();
		Controller cntr = ai.getController();
		DurakActivityController gsc = DurakActivityController.getInstance(cntr, getActivity());
		return DurakGameFragmentController.getInstance(gsc);
	}
}
