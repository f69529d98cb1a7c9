// Stand-in for Google Mobile Ads' AdActivity (not served by any registry here): declared in the manifest, never started.
package com.google.android.gms.ads;

import android.app.Activity;

public final class AdActivity extends Activity {
}
