/*
 * Preference that pairs a check box with an integer. The flag is stored under the preference key
 * and the number under that key plus "_int". The list row shows both read-only and is refreshed by
 * onBindView, setValue and notifyDependencyChange. The dialog offers a check box that enables an
 * edit field. Confirming the dialog parses the field and either stores the result through setValue
 * or hands it to the change listener. Every read falls back to mDefaultValue when nothing is
 * stored.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.util.Utilites;

public class CheckAndNumberPreference extends DialogPreference {

	private CheckBox mDialogCheckBox;
	private CompoundButton mCheckBox;
	private TextView mNumberTextView;
	private EditText mEditText;

	/**
	 * With the default settings the edit field accepts four characters, and signed input is
	 * allowed.
	 */
	private boolean mSigned = true;
	private int mMaxLength = 4;
	/**
	 * Starts unchecked with number 0 until setDefaultValue supplies an Item.
	 */
	private Item mDefaultValue;

	private static final String TAG = "CheckAndEditTextPreference";
	
	private boolean mDisableDependents;
	/**
	 * Set once onBindView has run. Before that the row views are null, so setValue and
	 * notifyDependencyChange skip updating them.
	 */
	private boolean bindView;

	public CheckAndNumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		

		setDialogLayoutResource(R.layout.preference_widget_check_edittext);
		setPositiveButtonText(R.string.dialog_ok);
		setNegativeButtonText(R.string.dialog_cancel);

		setWidgetLayoutResource(R.layout.preference_widget_check_number);

		mDefaultValue = new Item();
	}

	/**
	 * One extra character is allowed for the minus sign: setInputType(true, 3) permits four
	 * characters, such as "-999". Call it before the dialog is bound, because onBindDialogView
	 * reads these fields.
	 */
	public void setInputType(boolean signed, int maxNumbers) {
		mSigned = signed;
		mMaxLength = maxNumbers;
		if (mSigned)
			++mMaxLength;
	}

	/**
	 * Remembers the flag so that a later onBindView can grey out the number, and applies it now if
	 * the row is already bound. The number is shown enabled only when dependents are not disabled
	 * and the check box is on.
	 */
	@Override
	public void notifyDependencyChange(boolean disableDependents) {
		Log.d(TAG, "notifyDependencyChange="+disableDependents);
		super.notifyDependencyChange(disableDependents);
		
		mDisableDependents = disableDependents;

		if (bindView)
			mNumberTextView.setEnabled(disableDependents ? false
					: mCheckBox.isChecked());
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		TextView textView = (TextView) view.findViewById(R.id.text);
		mEditText = (EditText) view.findViewById(R.id.edittext);
		mDialogCheckBox = (CheckBox) view.findViewById(android.R.id.checkbox);

		// The dialog starts from the stored values rather than from the row views, and the hint
		// shows the default number when the field is emptied.
		boolean checked = getPersistedBoolean(mDefaultValue.checked);
		String number = String.valueOf(getSharedPreferences().getInt(
				getKeyNumber(), mDefaultValue.number));
		String numberDefault = String.valueOf(mDefaultValue.number);

		textView.setText(getSummary());
		mEditText.setText(number);
		mEditText.setHint(numberDefault);

		int inputType = InputType.TYPE_CLASS_NUMBER;
		if (mSigned)
			inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;

		mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				mMaxLength) });
		mEditText.setInputType(inputType);

		mDialogCheckBox.setChecked(checked);

		mEditText.setEnabled(checked);
		// Unchecking only disables the edit field; its text is still read when the dialog closes
		// with OK.
		mDialogCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mEditText.setEnabled(isChecked);
					}
				});
	}

	@Override
	protected void onBindView(View view) {
		Log.d(TAG, "onBindView");
		super.onBindView(view);

		mCheckBox = (CompoundButton) view.findViewById(android.R.id.checkbox);
		mNumberTextView = (TextView) view.findViewById(R.id.number);

		boolean checked = getPersistedBoolean(mDefaultValue.checked);

		mCheckBox.setChecked(checked);

		String number = String.valueOf(getSharedPreferences().getInt(
				getKeyNumber(), mDefaultValue.number));
		mNumberTextView.setText(number);
		mNumberTextView.setEnabled(mDisableDependents ? false : checked);
		
		bindView = true;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			String newNumberText = mEditText.getText().toString();
			Integer newNumbre;

			// Empty text maps to the default number, and so does text that fails to parse, such as
			// a lone "-".
			if (Utilites.isEmptyOrNull(newNumberText))
				newNumbre = mDefaultValue.number;
			else {
				try {
					newNumbre = Integer.parseInt(newNumberText);
				} catch (NumberFormatException nfe) {
					newNumbre = mDefaultValue.number;
					Log.e(TAG, "onDialogClosed newNumber error ", nfe);
				}
			}

			Item newValue = new Item();
			newValue.checked = mDialogCheckBox.isChecked();
			newValue.number = newNumbre;

			// With a listener set, the new Item goes only to the listener and its return value is
			// ignored, so the listener must call setValue itself for anything to be stored.
			final Preference.OnPreferenceChangeListener preferenceChangeListener = getOnPreferenceChangeListener();

			if (preferenceChangeListener == null) {
				setValue(newValue);
			}
			else {
				preferenceChangeListener.onPreferenceChange(this, newValue);
			}
		}
	}

	/**
	 * Writes both values through one editor and commits synchronously before refreshing the row,
	 * if it is bound.
	 */
	public void setValue(Item value) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();

		editor.putBoolean(getKey(), value.checked);
		editor.putInt(getKeyNumber(), value.number);
		String number = String.valueOf(value.number);

		editor.commit();

		if (bindView) {
			mCheckBox.setChecked(value.checked);
			mNumberTextView.setText(number);
			mNumberTextView.setEnabled(mDisableDependents ? false
					: value.checked);
		}
	}

	@Override
	public void setDefaultValue(final Object defaultValue) {
		super.setDefaultValue(defaultValue);

		mDefaultValue = (Item) defaultValue;
	}

	public Item getDefaultValue() {
		return mDefaultValue;
	}

	public String getKeyNumber() {
		return getKeyNumber(getKey());
	}

	/**
	 * For the key "sound" the number is stored under "sound_int".
	 */
	public static String getKeyNumber(String key) {
        return key + "_int";
    }
	
	public static final class Item {

		public boolean checked;
		public int number;
	}
}
