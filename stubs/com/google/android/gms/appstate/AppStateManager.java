// Stand-in for Google Play services' AppStateManager (not served by any registry here): reached only when signed in, never here.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public final class AppStateManager {
	public static PendingResult<StateListResult> list(GoogleApiClient apiClient) {
		return null;
	}

	public static void update(GoogleApiClient apiClient, int stateKey, byte[] data) {
	}

	public static void resolve(GoogleApiClient apiClient, int stateKey, String resolvedVersion, byte[] resolvedData) {
	}

	public interface StateListResult extends Result {
		AppStateBuffer getStateBuffer();
	}

	private AppStateManager() {
	}
}
