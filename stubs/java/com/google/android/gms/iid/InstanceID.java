// Stands in for Google Play services' com.google.android.gms.iid.InstanceID: a push token is an opaque id made
// once per install (per sender and scope) and kept in the app's private preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		synchronized (InstanceID.class) {
			String key = "token|" + authorizedEntity + "|" + scope;
			String token = prefs.getString(key, null);
			if (token == null) {
				// A local random UUID, while Play services fetches the token from its server.
				token = UUID.randomUUID().toString();
				if (!prefs.edit().putString(key, token).commit()) throw new IOException("Token could not be stored");
			}
			return token;
		}
	}
}
