// Stand-in for Google Play Games' RealTimeMessageReceivedListener (not served by any registry here).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
	void onRealTimeMessageReceived(RealTimeMessage message);
}
