/*
 * Passes each install-referrer broadcast, with the same context and intent, to three tracking
 * receivers in turn: TUNE, Google Analytics campaign tracking and Google app measurement. A fresh
 * instance of each is created for every broadcast.
 */
package com.almeren.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;
import com.tune.TuneTracker;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// TUNE referral data
		new TuneTracker().onReceive(context, intent);

		// Google Analytics referral data
		new CampaignTrackingReceiver().onReceive(context, intent);

		// Google Measurement referral data
		new AppMeasurementInstallReferrerReceiver().onReceive(context, intent);
	}
}
