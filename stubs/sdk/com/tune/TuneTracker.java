// Stand-in for Tune's install-referrer receiver (com.tune), an ad-measurement service no registry serves: logs the referrer.
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TuneTracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Tune.TAG, "referrer " + intent.getStringExtra("referrer"));
	}
}
