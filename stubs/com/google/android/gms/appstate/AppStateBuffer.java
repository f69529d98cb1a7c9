// Stand-in for Google Play services' AppStateBuffer (not served by any registry here).
package com.google.android.gms.appstate;

public interface AppStateBuffer extends Iterable<AppState> {
	void close();
}
