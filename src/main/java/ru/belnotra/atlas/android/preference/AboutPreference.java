/*
 * Shows an about dialog with no OK or Cancel buttons. Its body comes from a string resource whose
 * placeholders are filled with the application label and the version name each time the dialog
 * view is bound.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;

public class AboutPreference extends DialogPreference {

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setDialogLayoutResource(R.layout.about);
        setPositiveButtonText(null);
        setNegativeButtonText(null);
        setDialogIcon(R.drawable.icon_30_allaboutgame);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        
        Context context = view.getContext();
        Resources res = context.getResources();
        
        String appName = res.getString(context.getApplicationInfo().labelRes);
        // The styled resource text is first converted to HTML so that its markup survives plain
        // string replacement; "app_name_value" is then replaced with the label resolved from the
        // application info.
        String str = Html.toHtml((Spanned)res.getText(R.string.about_text)).replace("app_name_value", appName);
        TextView bodyText = (TextView)view.findViewById(R.id.text);
        // "version_value" is replaced with the version name from the app controller's
        // customization, and the HTML is parsed back into styled text for display.
        bodyText.setText(Html.fromHtml(str.replace("version_value", App.i().getAppInitializer().getController().getCustomization().getVersionName())));
    }
}
