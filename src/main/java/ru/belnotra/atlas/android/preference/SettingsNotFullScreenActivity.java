/*
 * Hosts a single fragment in a dialog-themed settings window. The fragment class name and its
 * arguments come from the launching intent's "class" and "args" extras. Names outside this
 * activity's package close the window; otherwise the fragment replaces the content view.
 */
package ru.belnotra.atlas.android.preference;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.belnotra.atlas.android.App;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;

public class SettingsNotFullScreenActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Controller controller = App.i().getAppInitializer().getController();
        Configuration configuration = controller.getConfiguration();
        configuration.loadStates();
        // The dialog theme is set before super.onCreate, so the window is created with it.
        setTheme(configuration.getThemeDialogId());

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String className = intent.getStringExtra("class");

        if (className == null
                || !className.startsWith(SettingsNotFullScreenActivity.class.getPackage().getName() + ".")) {
            finish();
            return;
        }

        Fragment fragment = Fragment.instantiate(this, className);
        Bundle args = intent.getBundleExtra("args");
        // A missing "args" extra gives null arguments. ProfilesSettingsFragment treats that as
        // smartId 0 and closes the activity.
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }
}
