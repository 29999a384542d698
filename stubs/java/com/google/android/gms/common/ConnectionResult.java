// Stands in for Google Play services' com.google.android.gms.common.ConnectionResult: the result code of an availability check.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
