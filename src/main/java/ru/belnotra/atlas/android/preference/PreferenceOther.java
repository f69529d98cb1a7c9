/*
 * Builds the miscellaneous settings screen by inflating the fragment's preference resource and
 * attaching change listeners to three list settings and three check-box settings, each found by
 * its configured key. Every listener first sends an analytics event through one shared app
 * tracker, labelled with the setting name and its new value. It then applies the change. List
 * settings refresh their summary to the chosen entry's label. The click-only and full-screen boxes
 * are pushed straight into the game screen controller. Two boxes may offer to copy the value to
 * every game through the inherited configuration.
 */
package ru.belnotra.atlas.android.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.controller.IApp;

public class PreferenceOther extends PreferenceBaseFragment {

    private static final String TAG = "PreferenceOther";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before inflation leaves the screen empty. Otherwise the click-only and
        // full-screen listeners below would call into a null controller.
        if (gameScreenController == null)
            return;
        Resources res = getResources();
        PreferenceManager manager = getPreferenceManager();
        addPreferencesFromResource(getPreferencesResource());
        // Counts the game names in the resource array. With one game or fewer, the "apply for all
        // games" dialog is skipped, since there is no other game to copy the value to.
        final int gameSize = res.getStringArray(R.array.games_name).length;

        // Captured by every listener below, so one tracker serves all the events this screen
        // sends.
        Tracker tracker = App.i().getTracker(IApp.TrackerName.APP_TRACKER);

        // Checked only after inflation. Without a manager no preference can be looked up, so no
        // listener is attached.
        if (manager == null)
            return;
        // A lookup gives null when the inflated resource has no preference with that key, so each
        // block is guarded and a missing setting is simply skipped.
        ListPreference orientation = (ListPreference) manager.findPreference(res.getString(R.string.config_key_orientation));
        if (orientation != null) {
            CharSequence cs = orientation.getEntry();
            // getEntry gives the label of the stored value, not the raw value. It is null when the
            // stored value matches no entry.
            orientation.setSummary(cs);
            orientation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newValueString = (String) newValue;
                    // The event value differs per setting: 4 here, 5 for move animation, 6 for
                    // dealing animation, 3 for click-only moves, 2 for full screen and 1 for keep
                    // screen on.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("onPreferenceChange")
                            .setLabel("Orientation " + newValueString)
                            .setValue(4L)
                            .build());
                    // The listener runs before the new value is stored, so getEntry would still
                    // return the old label. The label is therefore found from newValue's index
                    // among the list's own entry values.
                    int ix_value = orientation.findIndexOfValue(newValueString);
                    CharSequence str = orientation.getEntries()[ix_value];
                    orientation.setSummary(str);
                    // Returning true lets the preference persist newValue. False would reject the
                    // change.
                    return true;
                }
            });
        }
        ListPreference animMove = (ListPreference) manager.findPreference(res.getString(R.string.config_key_anim_move));
        if (animMove != null) {
            CharSequence cs = animMove.getEntry();
            animMove.setSummary(cs);
            animMove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newValueString = (String) newValue;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("onPreferenceChange")
                            .setLabel("AnimMove " + newValueString)
                            .setValue(5L)
                            .build());
                    // Same lookup as for orientation: the index of the new value selects the label
                    // shown as summary.
                    int ix_value = animMove.findIndexOfValue(newValueString);
                    CharSequence str = animMove.getEntries()[ix_value];
                    animMove.setSummary(str);
                    return true;
                }
            });
        }
        ListPreference animDealing = (ListPreference) manager.findPreference(res.getString(R.string.config_key_anim_dealing));
        if (animDealing != null) {
            CharSequence cs = animDealing.getEntry();
            animDealing.setSummary(cs);
            animDealing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newValueString = (String) newValue;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("onPreferenceChange")
                            .setLabel("AnimDealing " + newValueString)
                            .setValue(6L)
                            .build());
                    // Same lookup as above, for the dealing animation list.
                    int ix_value = animDealing.findIndexOfValue(newValueString);
                    CharSequence str = animDealing.getEntries()[ix_value];
                    animDealing.setSummary(str);
                    return true;
                }
            });
        }
        {
            CheckBoxPreference moveClickOnlyCheck = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_move_by_click_only));
            if (moveClickOnlyCheck != null) {
                moveClickOnlyCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Check-box values arrive boxed as Boolean and are unboxed here.
                        boolean newValueBool = (boolean) newValue;
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(TAG)
                                .setAction("onPreferenceChange")
                                .setLabel("MoveClickOnly " + newValueBool)
                                .setValue(3L)
                                .build());
                        // Drag activation is the inverse of the setting: checking "click only"
                        // turns drag mode off for the current game at once.
                        gameScreenController.setActivationDragMode(!newValueBool);
                        // With more than one game, the user is asked whether to copy the value to
                        // all games. The yes action runs later, on the dialog click, using the
                        // captured newValueBool.
                        if (gameSize > 1) {
                            final DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only if the user confirms. Declining leaves the other
                                    // games unchanged.
                                    configuration.setMoveByClickOnlyAllGame(newValueBool);
                                }
                            };
                            showDialogApplyForAllGame(yesAction);
                        }
                        return true;
                    }
                });
            }
        }
        CheckBoxPreference fullScreenCheck = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_full_screen));
        if (fullScreenCheck != null) {
            fullScreenCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean newValueBool = (boolean) newValue;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("onPreferenceChange")
                            .setLabel("FullScreen " + newValueBool)
                            .setValue(2L)
                            .build());
                    // Applied at once through the controller. Unlike the click-only setting, no
                    // all-games prompt is offered.
                    gameScreenController.setFullScreen(newValueBool);
                    return true;
                }
            });
        }
        CheckBoxPreference keepScreenOn = (CheckBoxPreference) manager.findPreference(res.getString(R.string.config_key_keep_screen_on));
        if (keepScreenOn != null) {
            keepScreenOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean newValueBool = (boolean) newValue;
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction("onPreferenceChange")
                            .setLabel("KeepScreenOn " + newValueBool)
                            .setValue(1L)
                            .build());
                    // Keep-screen-on is not passed to the controller here. Only the persisted
                    // preference and the optional all-games copy change.
                    if (gameSize > 1) {
                        final DialogInterface.OnClickListener yesAction = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                configuration.setKeepScreenOnAllGame(newValueBool);
                            }
                        };
                        showDialogApplyForAllGame(yesAction);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                // Set on each resume rather than once, so the icon is set again whenever this
                // fragment comes back to the foreground.
                actionBar.setIcon(R.drawable.icon_28_raznoye);
            }
        }
    }
}
