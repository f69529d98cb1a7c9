// Stand-in for Google Analytics' Tracker (not served by any registry here): there is no analytics service, so hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
	Tracker() {
	}

	public void send(Map<String, String> params) {
	}
}
