package ru.belnotra.atlas.android.nine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner calls its selection listener on every setSelection, so the avatar gallery (whose listener
 * selects again) recurses forever; Android tells the listener only of a changed selection, at layout.
 */
@Implements(AbsSpinner.class)
public class RealSpinnerSelection extends ShadowAbsSpinner {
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
