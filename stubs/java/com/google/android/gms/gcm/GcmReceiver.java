// Stands in for Google Play services' com.google.android.gms.gcm.GcmReceiver: hands a push (RECEIVE broadcast)
// to the service of the same package that declares that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) return;
		Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services == null || services.isEmpty()) return;
		ServiceInfo service = services.get(0).serviceInfo;
		context.startService(new Intent(intent).setComponent(new ComponentName(service.packageName, service.name)));
	}
}
