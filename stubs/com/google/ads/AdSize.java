// Stand-in for the legacy AdMob AdSize (not served by any registry here): GameLoaderActivity probes it at start.
package com.google.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
