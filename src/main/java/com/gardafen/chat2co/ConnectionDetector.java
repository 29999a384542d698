package com.gardafen.chat2co;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up before a server request is made.
 */
public class ConnectionDetector {
	private final Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that is still connecting counts as down.
		return info != null && info.isConnected();
	}
}
