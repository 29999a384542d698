package com.gardafen.chat2co;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.gardafen.chat2co.utils.CommonUtilities;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Fetches this device's push token and stores it under Configure.REGID, where login and register read it.
 */
public class RegistrationIntentService extends IntentService {
	/** The push project's sender id: a placeholder to replace before build, like Configure's keys. */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// A blocking network call; an IntentService runs onHandleIntent on a worker thread.
			String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			// A null or empty token leaves any stored REGID as it was.
			if (token != null && token.length() > 0) CommonUtilities.saveString(Configure.REGID, token, this);
		} catch (Exception e) {
			// Failures are only logged, and REGID keeps its previous value, possibly empty.
			Log.w("RegistrationService", "no push token", e);
		}
	}
}
