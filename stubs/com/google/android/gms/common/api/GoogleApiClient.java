// Stand-in for Google Play services' GoogleApiClient (not served by any registry here): a type only, never connected.
package com.google.android.gms.common.api;

public interface GoogleApiClient {
}
