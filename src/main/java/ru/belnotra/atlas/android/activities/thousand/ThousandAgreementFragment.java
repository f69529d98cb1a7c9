/*
 * Edits the rule set of the 1000 card game as a preference screen backed by the Agreement that the
 * ThousandActivityController holds. onCreate loads the XML and lets initPreferences attach one
 * shared change listener to every known key. It then swaps in special listeners for three
 * preferences and gives the fine and retake inputs their default Items. The "all default" checkbox
 * goes through AgreementOnPreferenceChangeListener: when the rules differ it shows a confirm
 * dialog, and onClick replays the stored change with mRequestSetAllDefault raised so that
 * setAllDefault runs. That flag also forces a game restart and stays set until onPause.
 */
package ru.belnotra.atlas.android.activities.thousand;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import ru.belnotra.atlas.android.R;
import ru.belnotra.atlas.android.game.thousand.Agreement;
import ru.belnotra.atlas.android.preference.CheckAndNumberPreference;
import ru.belnotra.atlas.android.preference.PreferenceBaseFragment;
import ru.belnotra.cardsdk.client.configuration.GamePreferences;
import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;

/**
 * Фрагмент, с помощью которого меняются настройки
 * соглашения (правил) игры 
 *
 */
public class ThousandAgreementFragment extends PreferenceBaseFragment {
    
    /** метка в журнале */
    private static final String TAG = "ThousandAgreementFragment";
    
    /** идентификатор диалога для подтверждения установки правил по умолчанию */
    static final int DIALOG_AGREEMENT_CONFIRM_DEFAULT = 100;
    
    /** соглашение (правила) игры */
    private Agreement mAgreement;
    
    /**
     * <p/>Флаг является <code>true</code> только в том случае,
     * когда происходит операция установки всех параметров по умолчанию
     */
    private boolean mRequestSetAllDefault;
    
    /** обработчик смемы значения  */
    private AgreementOnPreferenceChangeListener mAgreementChangeListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below is skipped for any other controller type, so this class loads no
        // preferences and mAgreement and mAgreementChangeListener stay null.
        if (gameScreenController instanceof ThousandActivityController) {
            addPreferencesFromResource(R.xml.thousand_agreement);

            // Must run before the setOnPreferenceChangeListener calls below. It gives every key
            // the shared listener, and the later calls replace it for general1, distribution2 and
            // retake6.
            initPreferences();

            mAgreement 
                    =((ThousandActivityController) gameScreenController).getAgreement();

            final PreferenceManager manager = getPreferenceManager();
            final Resources res = getResources();
            
            mAgreementChangeListener = new AgreementOnPreferenceChangeListener();
            
            CheckBoxPreference general1 
                    = (CheckBoxPreference) manager.findPreference(
                                    res.getString(R.string.config_key_thousand_general1));
            // The "all default" box stays ticked only while the agreement really matches the
            // defaults. For example, a saved tick combined with a changed fine value is shown
            // cleared.
            general1.setChecked(general1.isChecked() && mAgreement.isAllDefault());
            general1.setOnPreferenceChangeListener(mAgreementChangeListener);
            
            ListPreference distribution2 
                    = (ListPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_distribution2));
            CheckBoxPreference distribution1 
                    = (CheckBoxPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_painting1));
            // Shows the label of the stored list value as the summary, since nothing else on this
            // screen fills it in at start.
            distribution2.setSummary(distribution2.getEntry());
            distribution2.setOnPreferenceChangeListener(
                            new DistributionChange(this, distribution1, distribution2, res));
            // distribution1, stored under the painting1 key, is usable only while distribution2
            // holds a value other than thousand_agreement_distribution2_0. The text match ignores
            // case.
            distribution1.setEnabled(
                    !distribution2.getValue().equalsIgnoreCase(
                            res.getString(R.string.thousand_agreement_distribution2_0)));
            
            CheckAndNumberPreference fines1 
                    = (CheckAndNumberPreference) manager.findPreference(
                                        res.getString(R.string.config_key_thousand_fines1));
            // Each CheckAndNumberPreference gets a default Item, a flag plus a number, built from
            // resources. setAllDefault reads these back through getDefaultValue, so they are the
            // reset values for these five inputs.
            CheckAndNumberPreference.Item itemDefault 
                    = new CheckAndNumberPreference.Item();
            itemDefault.checked 
                    = res.getBoolean(R.bool.def_value_thousand_fines1);
            itemDefault.number = res.getInteger(R.integer.def_value_thousand_fines1_int);
            fines1.setDefaultValue(itemDefault);
            // Fines use the phone keyboard class, which offers symbols beyond the digits. The
            // retakes below use the plain number class.
            fines1.setInputType(true, EditorInfo.TYPE_CLASS_PHONE);

            CheckAndNumberPreference fines2 
                    = (CheckAndNumberPreference) manager.findPreference(
                               res.getString(R.string.config_key_thousand_fines2));
            CheckAndNumberPreference.Item itemDefault2 
                    = new CheckAndNumberPreference.Item();
            itemDefault2.checked 
                    = res.getBoolean(R.bool.def_value_thousand_fines2);
            itemDefault2.number = res.getInteger(R.integer.def_value_thousand_fines2_int);
            fines2.setDefaultValue(itemDefault2);
            fines2.setInputType(true, EditorInfo.TYPE_CLASS_PHONE);
            
            CheckAndNumberPreference fines9 
                    = (CheckAndNumberPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_fines9));
            CheckAndNumberPreference.Item itemDefault9 
                    = new CheckAndNumberPreference.Item();
            itemDefault9.checked 
                    = res.getBoolean(R.bool.def_value_thousand_fines9);
            itemDefault9.number = res.getInteger(R.integer.def_value_thousand_fines9_int);
            fines9.setDefaultValue(itemDefault9);
            fines9.setInputType(true, EditorInfo.TYPE_CLASS_PHONE);
            
            CheckAndNumberPreference retake1 
                    = (CheckAndNumberPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_retake1));
            CheckAndNumberPreference.Item defaultRetake1 
                    = new CheckAndNumberPreference.Item();
            defaultRetake1.checked 
                    = res.getBoolean(R.bool.def_value_thousand_retake1);
            defaultRetake1.number 
                    = res.getInteger(R.integer.def_value_thousand_retake1_int);
            retake1.setDefaultValue(defaultRetake1);
            retake1.setInputType(false, EditorInfo.TYPE_CLASS_NUMBER);
            
            CheckAndNumberPreference retake2 
                    = (CheckAndNumberPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_retake2));
            CheckAndNumberPreference.Item defaultRetake2 
                    = new CheckAndNumberPreference.Item();
            defaultRetake2.checked 
                    = res.getBoolean(R.bool.def_value_thousand_retake2);
            defaultRetake2.number 
                    = res.getInteger(R.integer.def_value_thousand_retake2_int);
            retake2.setDefaultValue(defaultRetake2);
            retake2.setInputType(false, EditorInfo.TYPE_CLASS_NUMBER);
            
            CheckBoxPreference retake4 
                    = (CheckBoxPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_retake4));
            CheckBoxPreference retake6 
                    = (CheckBoxPreference) manager.findPreference(
                            res.getString(R.string.config_key_thousand_retake6));
            // Retake6Change disables retake4 whenever retake6 is accepted as ticked. The next line
            // applies the same rule to the stored value when the screen opens.
            retake6.setOnPreferenceChangeListener(new Retake6Change(this, retake4));
            retake4.setEnabled(!retake6.isChecked());
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // getActionBar returns null when the activity has no action bar, hence the check.
        ActionBar ab = getActivity().getActionBar();
        if (ab != null)
        {
            ab.setIcon(R.drawable.icon_16_assignments_0001);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, a confirmed reset no longer counts toward isConditionRestartingGame, and a
        // later tick on general1 asks for confirmation again.
        mRequestSetAllDefault = false;
    }
    
    @Override
    protected GamePreferences getGamePreferences() {
        // Hands the base class the Agreement as its GamePreferences. The cast assumes a
        // ThousandActivityController and throws ClassCastException for any other controller type.
        return ((ThousandActivityController) gameScreenController).getAgreement();
    }

    /**
     * Once a reset to defaults is confirmed, a restart is requested, whatever the base class
     * decides. The pause that restarts the game clears the flag.
     */
    @Override
    public boolean isConditionRestartingGame() {
        boolean superCondition = super.isConditionRestartingGame();
        return superCondition || mRequestSetAllDefault;
    }
    
    @Override
    public void initPreferences() {
        super.initPreferences();
        
        PreferenceManager manager = getPreferenceManager();
        // One listener object serves every preference. Keys of getmAllSharedPreferences that have
        // no preference on this screen return null and are skipped.
        PreferenceBaseFragment.PreferenceChangeListener preferenceChange 
                = new PreferenceBaseFragment.PreferenceChangeListener(this);
        for (String key : getmAllSharedPreferences().keySet())
        {
            Preference preference = manager.findPreference(key);
            if (preference != null)
            {
                preference.setOnPreferenceChangeListener(preferenceChange);
            }
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, int id, Bundle data) {
        switch (id) {
            case DIALOG_AGREEMENT_CONFIRM_DEFAULT:
                // Only the positive button acts. For any other button nothing runs, and because
                // the listener returned false, the box stays unticked.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // The flag must be raised before the replay; otherwise the listener would find
                    // it false and show the dialog again.
                    mRequestSetAllDefault = true;
                    // Replays the change saved when the dialog was shown; with the flag now true,
                    // this runs setAllDefault and ticks the box.
                    mAgreementChangeListener.onPreferenceChange();
                }
                break;
            default:
                // Dialog ids other than the confirm-default one go to the base class.
                super.onClick(dialog, which, id, data);
        }
    }
    
    /**
     * Установить все параметры по умолчаню,
     * т.е. как в оригинальной игре <b>1000</b>
     */
    private void setAllDefault() {
        // Visits every key of getmAllSharedPreferences that has a preference here and passes its
        // default to that preference's change listener. This runs the same handling as a user
        // edit, for example Retake6Change updating retake4. Only when a preference has no listener
        // is its widget set directly. Checkbox and list defaults come from the Agreement;
        // CheckAndNumber defaults come from the Items set in onCreate.
        Log.d(TAG, "setAllDefault");
        PreferenceManager manager = getPreferenceManager();
        
        Agreement agreement 
                = ((ThousandActivityController) gameScreenController).getAgreement();
        
        for (String key : getmAllSharedPreferences().keySet())
        {
            Preference preference = manager.findPreference(key);
            if (preference != null)
            {
                Preference.OnPreferenceChangeListener listener 
                        = preference.getOnPreferenceChangeListener();
                
                if (preference instanceof CheckBoxPreference)
                {
                    // The default is looked up in the Agreement by the same key as the preference.
                    boolean defaultValue = agreement.getDefaultBool(key);
                    if (listener != null)
                    {
                        listener.onPreferenceChange(preference, defaultValue);
                    }
                    else
                    {
                        ((CheckBoxPreference) preference).setChecked(defaultValue);
                    }
                }
                else if (preference instanceof CheckAndNumberPreference)
                {
                    CheckAndNumberPreference checkAndNumberPreference 
                                    = (CheckAndNumberPreference) preference;
                    
                    CheckAndNumberPreference.Item defaultValue 
                            = checkAndNumberPreference.getDefaultValue();
                    if (listener != null)
                    {
                        listener.onPreferenceChange(preference, defaultValue);
                    }
                    else
                    {
                        checkAndNumberPreference.setValue(defaultValue);
                    }
                }
                else if (preference instanceof ListPreference)
                {
                    String defaultValue = agreement.getDefaultString(key);
                    if (listener != null)
                    {
                        listener.onPreferenceChange(preference, defaultValue);
                    }
                    else
                    {
                        ListPreference listPreference = (ListPreference) preference;
                        listPreference.setValue(defaultValue);
                        // The default must be one of the list's entry values, because
                        // findIndexOfValue returns -1 otherwise and the array lookup below throws.
                        int ixValue = listPreference.findIndexOfValue(defaultValue);
                        CharSequence str = listPreference.getEntries()[ixValue];
                        // The summary is set by hand to match the new value, just as onCreate does
                        // for distribution2.
                        listPreference.setSummary(str);
                    }
                }
            }
        }
    }
    
    /**
     * <p/>Слушатель смены значения параметра установки
     * всех правил по умолчанию.
     * <p/>Если правила отличаются от правил по умолчанию,
     * показывает диалог подтверждения и возвращает <code>false</code>;
     * после подтверждения устанавливает все параметры по умолчанию.
     */
    public class AgreementOnPreferenceChangeListener 
                                            implements Preference.OnPreferenceChangeListener {
        /**
         * preference and newValue keep the last change so that the no-argument onPreferenceChange
         * can replay it after the dialog is confirmed. Both are null until the first call.
         */
        Preference preference;
        Object newValue;
        
        /**
         * Valid only after the two-argument form has run once, since a null newValue fails when it
         * is unboxed.
         */
        void onPreferenceChange() {
            onPreferenceChange(preference, newValue);
        }
        
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            this.preference = preference;
            this.newValue = newValue;
            boolean result = true;
            // Unticking is always accepted and leaves the rules untouched.
            if ((Boolean) newValue)
            {
                // When the rules are already default there is nothing to reset, so the tick is
                // simply accepted.
                if (mAgreement.isAllDefault())
                {
                    result = true;
                }
                else 
                {
                    if (mRequestSetAllDefault)
                    {
                        // Reset first, then tick. On a replay from onClick the return value is
                        // discarded, so the explicit setChecked is what actually ticks the box.
                        setAllDefault();
                        ((CheckBoxPreference) preference).setChecked((Boolean) newValue);
                        result = true;
                    }
                    else
                    {
                        // The dialog carries the id DIALOG_AGREEMENT_CONFIRM_DEFAULT, which is the
                        // case onClick matches.
                        AlertDialogFragment dialogFragment 
                                = new AlertDialogFragment.Builder()
                                        .setId(DIALOG_AGREEMENT_CONFIRM_DEFAULT)
                                        .setMessage(R.string.thousand_agreement_dialog_confirm_default)
                                        .setPositiveButton(R.string.dialog_yes)
                                        .setNegativeButton(R.string.dialog_no)
                                        .create();
                        FragmentManager fm = getFragmentManager();
                        dialogFragment.show(fm, String.valueOf(DIALOG_AGREEMENT_CONFIRM_DEFAULT));
                        
                        // Rejecting the change keeps the box unticked for now. Example: the user
                        // ticks it after changing a fine, so the rules are not all default and the
                        // flag is false; the dialog is shown and false is returned. Yes then leads
                        // through onClick back here with the flag true.
                        result = false;
                    }
                }
            }
            
            return result;
        }
    }
    
    /**
     * Lets the base listener handle the change, then reapplies the distribution1 enable rule from
     * onCreate, whatever result the base listener returns.
     */
    private final class DistributionChange extends PreferenceBaseFragment.PreferenceChangeListener {

        CheckBoxPreference distribution1;
        
        ListPreference distribution2;
        
        Resources res;
        
        public DistributionChange(PreferenceBaseFragment settingsFragment, 
                                                CheckBoxPreference distribution1,
                                                ListPreference distribution2,
                                                Resources res) {
            super(settingsFragment);
            this.distribution1 = distribution1;
            this.distribution2 = distribution2;
            this.res = res;
        }
        
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean result = super.onPreferenceChange(preference, newValue);
            
            // The test reads the value stored in distribution2 through getValue, not newValue.
            distribution1.setEnabled(
                    !distribution2.getValue().equalsIgnoreCase(
                            res.getString(R.string.thousand_agreement_distribution2_0)));
            
            return result;
        }
    }

    /**
     * Keeps retake4 usable only while retake6 is unticked.
     */
    private final class Retake6Change extends PreferenceBaseFragment.PreferenceChangeListener {

        CheckBoxPreference mRetake4;
        
        public Retake6Change(PreferenceBaseFragment settingsFragment, 
                                            CheckBoxPreference retake4) {
            super(settingsFragment);
            mRetake4 = retake4;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean result = super.onPreferenceChange(preference, newValue);
            // Only an accepted change moves retake4. It uses newValue because the listener runs
            // before the preference stores the value.
            if (result)
            {
                boolean value = (Boolean) newValue;
                mRetake4.setEnabled(!value);
            }
            return result;
        }
    }
}
