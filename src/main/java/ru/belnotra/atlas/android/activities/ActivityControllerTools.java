/*
 * Helpers for activities: build a view that renders a raw HTML resource as styled text, turn a
 * window's fullscreen flag on or off, and pick the localized on/off label for a boolean setting.
 * The methods are independent and keep no state.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import ru.belnotra.atlas.android.R;

public class ActivityControllerTools
{
    private static final String TAG = "ActivityControllerTools";
    /**
     * Reads the whole raw resource as UTF-8, turns the HTML into spanned text and puts it into the
     * help_text view of a newly inflated help layout. If the resource can't be opened or read, a
     * short "File not found" HTML page is shown instead, so a view is returned either way.
     */
    public static View cretaeViewFromHtml(Context ctx, int resourseId)
    {
        String summary;
        try {
            InputStream stream = ctx.getResources().openRawResource(resourseId);
            try {
                // The buffer is sized from available(), the byte count the stream reports it can
                // give without blocking.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                summary = new String(buffer, "utf-8");
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "showHelpScreen open raw resourse error ", e);
            summary = "<html><body>File not found</body></html>";
        }
        // Inflated with no parent, so the caller decides where the returned view is attached.
        View help_cont = LayoutInflater.from(ctx).inflate(R.layout.help, null);
        TextView help_text = (TextView) help_cont.findViewById(R.id.help_text);
        help_text.setText(Html.fromHtml(summary));
        return help_cont;
    }

    /**
     * true sets FLAG_FULLSCREEN and false clears it. Using that flag as both value and mask
     * changes only that bit and leaves the window's other flags as they are.
     */
    public static void setFullScreen(Activity act, boolean flag)
    {
        final Window window = act.getWindow();
        if (flag) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static String getOnOffString(Context ctx, boolean val)
    {
        return val ? ctx.getString(R.string.settings_up_on) : ctx.getString(R.string.settings_up_off);
    }
}
