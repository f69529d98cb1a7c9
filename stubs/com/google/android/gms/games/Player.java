// Stand-in for Google Play Games' Player (not served by any registry here).
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
	String getDisplayName();

	Uri getIconImageUri();
}
