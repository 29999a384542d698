// Stands in for Google Play services' com.google.android.gms.gcm.GcmListenerService: the app's push service base.
// A push arrives as a com.google.android.c2dm.intent.RECEIVE intent (from GcmReceiver, or from a test doing the
// push host's part) and is handed to onMessageReceived with its "from" extra and its extras.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			// Runs on the main thread here, unlike Play services' worker thread.
			onMessageReceived(data.getString("from"), data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
