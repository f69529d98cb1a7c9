// Stand-in for Google+ in Play services (not served by any registry here): reached only with a signed-in GameHelper.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final Account AccountApi = null;

	public interface Account {
		String getAccountName(GoogleApiClient apiClient);
	}

	private Plus() {
	}
}
