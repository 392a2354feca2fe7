/*
 * Runs a daily check for a survey question and shows a notification when one arrives.
 * scheduleCheck sets a repeating wake-up alarm whose broadcast reaches SurveyCheckReceiver, which
 * queues work here. onHandleWork skips the fetch when notifications are off, today is already
 * recorded, or now is outside the user's chosen hours, and otherwise fetches a question for the
 * stored user. The result is posted to a background thread made in onCreate, where
 * showSurveyNotification either shows the notification, records today and reschedules, or cancels
 * it on a null question. Every path that does not fetch reschedules with a one-day deferral and
 * stops the service.
 */
package com.almeren.client.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.android.SdkSettings;
import com.almeren.client.charity.R;
import com.almeren.client.model.Question;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.BaseApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.receivers.SurveyCheckReceiver;
import com.almeren.client.util.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalTime;

public class SurveyCheckService extends JobIntentService {

	private static final String TAG = SurveyCheckService.class.getSimpleName();

	private UserAccount user;
	private BaseApiClient apiService;
	/**
	 * Built in onCreate, and today's yyyyMMdd text is both stored and compared under
	 * survey_last_check.
	 */
	private SimpleDateFormat dateFormat;
	private Handler callbackHandler;

	private final BaseApiResult <Question> surveyCallback = new BaseApiResult <Question>() {
		@Override
		public final void onSuccess(final Question question) {
			callbackHandler.post(() -> deliverQuestion(question));
		}

		@Override
		public final void onError(final int code, final String message, final Throwable error) {
			super.onError(code, message, error);
			Crashlytics.log(Log.ERROR, TAG, "Failed to get survey questions: " + message);

			// An error cancels the notification and stops the service without recording today or
			// rescheduling, so the next try comes from the repeating alarm already set.
			callbackHandler.post(() -> deliverError());
		}

		private void deliverQuestion(final Question question) {
			SurveyCheckService.showSurveyNotification(SurveyCheckService.this, question);
		}

		private void deliverError() {
			SurveyCheckService.showSurveyNotification(SurveyCheckService.this, null);
		}
	};


	/**
	 * With deferFurtherExecution true, the first run goes to tomorrow's window unless today's has
	 * not opened yet, and random jitter is added on top.
	 */
	public static void scheduleCheck(final Context context, final boolean deferFurtherExecution) {
		final Duration delay = computeDelay(context, deferFurtherExecution);

		final Intent surveyIntent = new Intent("com.almeren.client.services.CHECK_SURVEYS", null, context, SurveyCheckReceiver.class);
		// The fixed request code 1 with FLAG_UPDATE_CURRENT makes every call reuse one pending
		// broadcast, so a new alarm replaces the previous one.
		final PendingIntent pi = PendingIntent.getBroadcast(context, 1, surveyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		final int maxAlarmDelayMs = SdkSettings.getSurveyAlarmTime(context);
		final int minRepeatInterval = SdkSettings.getSurveyRepeatIntervalMin(context);

		final int maxRepeatInterval = SdkSettings.getSurveyRepeatIntervalMax(context);

		final Random random = new Random();
		// nextInt needs a positive bound, so the alarm time setting must be above zero. For
		// example, a 2 h delay with 600000 ms gives under 2 h 10 m.
		final Duration actualDelay = delay.plusMillis(random.nextInt(maxAlarmDelayMs));
		// Draws from min up to max minus one, and max must exceed min or nextInt throws. For
		// example, 1000 and 5000 give 1000 to 4999, and Math.max below keeps the interval at least
		// 1.
		final long repeatInterval = random.nextInt(maxRepeatInterval - minRepeatInterval) + minRepeatInterval;

		// Splits the delay into hours, leftover minutes and leftover seconds, so 3725 s logs 1h 2m
		// 5s.
		Crashlytics.log(Log.DEBUG, TAG, String.format(Locale.US, "SurveyCheck set to run in %dh %dm %ds",
				actualDelay.toHours(),
				actualDelay.minusHours(actualDelay.toHours()).toMinutes(),
				actualDelay.minusMinutes(actualDelay.toMinutes()).getSeconds()));

		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + actualDelay.toMillis(), Math.max(repeatInterval, 1), pi);
	}

	public static void cancelNotification(final Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
	}

	/**
	 * Reads the preferred hours as "start-end" text, defaulting to the first entry of the
	 * time-of-day values. Returns zero only when now is between the start and end hours and no
	 * deferral is asked.
	 */
	private static Duration computeDelay(final Context context, final boolean deferFurtherExecution) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String preferredTimeOfDay = prefs.getString(
				context.getString(R.string.preference_key_notifications_time),
				context.getResources().getStringArray(R.array.preference_time_of_day_values)[0]);

		// Both parts must be whole hours from 0 to 23, or parseInt or LocalTime.of throws.
		final String[] times = preferredTimeOfDay.split("-");
		final LocalTime minMsgTimeOfDay = LocalTime.of(Integer.parseInt(times[0]), 0);
		final LocalTime maxMsgTimeOfDay = LocalTime.of(Integer.parseInt(times[1]), 0);

		final LocalTime now = LocalTime.now();
		Duration diffToDeliveryWindow = Duration.ZERO;

		// For example, 07:30 with window 9-21 waits 1 h 30 m, even when deferring.
		if (now.isBefore(minMsgTimeOfDay)) {
			diffToDeliveryWindow = Duration.between(now, minMsgTimeOfDay);
		} else if (deferFurtherExecution || now.isAfter(maxMsgTimeOfDay)) {
			diffToDeliveryWindow = Duration.between(now, minMsgTimeOfDay).plusHours(24);
		}

		return diffToDeliveryWindow;
	}

	/**
	 * JobIntentService needs the same job id, 1305 here, on every enqueue for this service.
	 */
	public static void enqueue(final Context context, final Intent surveyIntent) {
		enqueueWork(context, SurveyCheckService.class, 1305, surveyIntent);
	}

	@Override
	public final void onHandleWork(final Intent intent) {
		Crashlytics.log(Log.VERBOSE, TAG, String.format(Locale.US, "onHandleWork(Action=%s)", intent.getAction()));

		if ("com.almeren.client.services.CHECK_SURVEYS".equals(intent.getAction())) {
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.preference_key_notifications_enabled), true)) {
				Crashlytics.log(Log.VERBOSE, TAG, "Notifications disabled. Not checking");
			} else if (getSharedPreferences("global_preferences", MODE_PRIVATE).getString("survey_last_check", "").equals(dateFormat.format(new Date()))) {
				Crashlytics.log(Log.VERBOSE, TAG, "Survey check already completed today");
			} else if (!computeDelay(this, false).isZero()) {
				Crashlytics.log(Log.VERBOSE, TAG, "SurveyCheck window has passed");
			} else {
				user = AccountManager.getInstance(this).loadUser();
				if (user != null) {
					if (apiService == null) {
						apiService = ApiClient.getInstance(this);
					}

					apiService.fetchSurveyQuestion(surveyCallback);
					// The callback path now stops the service, so the reschedule below is skipped.
					return;
				}
			}
		}

		// Reached by every path that made no fetch, including a missing user or another action.
		scheduleCheck(this, true);
		stopSelf();
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public void onCreate() {
		super.onCreate();

		// The thread is started before getLooper is read, since a thread that has not started has
		// no looper.
		final HandlerThread t = new HandlerThread("Survey Check Callback Thread", Process.THREAD_PRIORITY_BACKGROUND);
		t.start();
		callbackHandler = new Handler(t.getLooper());

		dateFormat = new SimpleDateFormat("yyyyMMdd");
	}

	private static void showSurveyNotification(final SurveyCheckService surveyCheckService, final Question question) {
		final NotificationManager notifyManager = ((NotificationManager) surveyCheckService.getSystemService(Context.NOTIFICATION_SERVICE));

		// A null question, from an error or a null success result, removes notification 2 instead.
		if (question == null) {
			notifyManager.cancel(2);
		} else {
			final String channelID = surveyCheckService.getString(R.string.default_notification_channel_id);
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(surveyCheckService, channelID)
					.setSmallIcon(R.drawable.ic_survey_notification)
					.setContentTitle(surveyCheckService.getResources().getString(R.string.notification_survey_title))
					.setContentText(surveyCheckService.getResources().getString(R.string.notification_survey_text))
					.setColor(ContextCompat.getColor(surveyCheckService, R.color.notification_background));

			NotificationManager notificationManager = (NotificationManager) surveyCheckService.getSystemService(Context.NOTIFICATION_SERVICE);

			// From Android O a channel is required, and repeating the call with the same id does
			// not create a second channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final String channelName = surveyCheckService.getString(R.string.app_name);
				final int importance = NotificationManager.IMPORTANCE_HIGH;
				final NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			final Intent intent = new Intent(surveyCheckService, MainActivity.class);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(surveyCheckService);
			final String ringtone = prefs.getString(
					surveyCheckService.getString(R.string.preference_key_notifications_ringtone), null);
			final boolean vibrate = prefs.getBoolean(
					surveyCheckService.getString(R.string.preference_key_notifications_vibrate), false);

			if (!TextUtils.isEmpty(ringtone)) {
				final Uri ringtoneUri = Uri.parse(ringtone);
				builder.setSound(ringtoneUri);
			}
			if (vibrate) {
				builder.setVibrate(new long[]{250, 500, 250, 500});
			}
			builder.setContentIntent(PendingIntent.getActivity(surveyCheckService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			// A SecurityException from notify is logged, and today is still recorded below.
			try {
				notifyManager.notify(2, builder.build());
			} catch (SecurityException ex) {
				Crashlytics.log(Log.ERROR, TAG, "Exception sending survey notification");
				Crashlytics.logException(ex);
			}

			surveyCheckService.getSharedPreferences("global_preferences", MODE_PRIVATE).edit()
					.putString("survey_last_check", surveyCheckService.dateFormat.format(new Date()))
					.apply();

			scheduleCheck(surveyCheckService, true);
		}

		surveyCheckService.stopSelf();
	}
}
