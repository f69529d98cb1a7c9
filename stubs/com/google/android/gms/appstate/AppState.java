// Stand-in for Google Play services' AppState (not served by any registry here).
package com.google.android.gms.appstate;

public interface AppState {
	boolean isDataValid();

	int getKey();

	byte[] getLocalData();

	boolean hasConflict();

	byte[] getConflictData();

	String getConflictVersion();
}
