// Stand-in for Google Measurement's install-referrer receiver (play-services-measurement), an analytics service no registry serves: logs the referrer.
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AppMeasurementInstallReferrerReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
