// Stand-in for Google Play services' PendingResult (not served by any registry here).
package com.google.android.gms.common.api;

public interface PendingResult<R extends Result> {
	void setResultCallback(ResultCallback<R> callback);
}
