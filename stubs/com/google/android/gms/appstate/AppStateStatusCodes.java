// Stand-in for Google Play services' AppStateStatusCodes (not served by any registry here).
package com.google.android.gms.appstate;

public final class AppStateStatusCodes {
	public static final int STATUS_OK = 0;

	private AppStateStatusCodes() {
	}
}
