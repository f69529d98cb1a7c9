// Stand-in for Google Play services' Status (not served by any registry here): a status code, 0 is success.
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
