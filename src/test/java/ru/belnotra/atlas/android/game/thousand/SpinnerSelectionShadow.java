package ru.belnotra.atlas.android.game.thousand;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Android tells a spinner's listener of a changed selection only, at layout; Robolectric on every setSelection. */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAbsSpinner {
	@RealObject
	private AbsSpinner mReal;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(Spinner.class, mReal).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Spinner {
		@Direct
		void setSelection(int position);
	}
}
