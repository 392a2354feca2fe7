// Stand-in for Google Analytics' campaign receiver (play-services-analytics), an analytics service no registry serves: logs the referrer.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CampaignTrackingReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
