/*
 * Receives the alarm broadcast that SurveyCheckService.scheduleCheck sets and, only for the
 * survey-check action, queues the intent as work for SurveyCheckService.
 */
package com.almeren.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almeren.client.services.SurveyCheckService;

public class SurveyCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals("com.almeren.client.services.CHECK_SURVEYS")) {
			SurveyCheckService.enqueue(context, intent);
		}
	}
}
