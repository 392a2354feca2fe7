/*
 * Tests the daily survey check from end to end: BootReceiver schedules the CHECK_SURVEYS alarm,
 * firing that alarm runs the check against the in-process server, and the check posts or withholds
 * notification id 2. Each test gets a fresh app and server from TestApp.freshApp, and shifts the
 * default time zone so that local time is noon; tearDown restores it. signIn seeds a member and an
 * ACTIVE panel user, then drives the launcher screen until it reaches MainActivity. fireAlarm
 * picks the scheduled CHECK_SURVEYS broadcast, passes it to SurveyCheckReceiver and then runs
 * SurveyCheckService's work with the same intent. The tests assert on Robolectric shadows of
 * AlarmManager and NotificationManager and on the server's request log.
 */
package com.almeren.client.services;

import static com.almeren.client.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.almeren.client.TestApp;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.android.EulaManager;
import com.almeren.client.charity.R;
import com.almeren.client.receivers.BootReceiver;
import com.almeren.client.receivers.SurveyCheckReceiver;
import com.almeren.server.PanelServer;
import com.almeren.server.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * The daily survey check: the alarm BootReceiver sets, the check it triggers against the server
 * stand-in, and the notification that opens home.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyCheckTest {
    /**
     * The same credentials seed the server account and are typed on the launcher screen, so the
     * two must stay equal.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";
    private static PanelServer server;
    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() {
        // The tests seed this server and read it directly, through addMember, addPanelUser,
        // questions and requests.
        server = TestApp.freshApp();
        app = RuntimeEnvironment.getApplication();
        // The check runs only inside the day's window (9-21 by default): put the device at noon.
        zone = TimeZone.getDefault();
        // Picks the offset that makes the local hour 12, for example 15:xx UTC gives -3 and the
        // zone "GMT-03:00". UTC hours 0 to 23 give offsets from +12 down to -11, and %+03d always
        // writes a sign, as in "+05".
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so without this the noon shift would carry into later
        // tests.
        TimeZone.setDefault(zone);
    }

    /** Signs in on the launcher screen, as a member does, and follows the routing home. */
    private void signIn() {
        // The server keys members by this identifier, the email followed by the
        // authentication_namespace string, and checks the password against it.
        PanelServer.User member = server.addMember(EMAIL + app.getString(R.string.authentication_namespace), EMAIL, PASSWORD);
        // ACTIVE matters because the server's user/me/survey_question only offers questions to
        // ACTIVE panel users; 120 is the starting earnings.
        server.addPanelUser(member, "panel-us", EMAIL, "ACTIVE", 120);
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        Activity landing = TestApp.signIn(EMAIL, PASSWORD);
        assertTrue(Start.follow(landing) instanceof MainActivity);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The survey alarm fires its broadcast; the receiver queues the work that the job then runs. */
    private void fireAlarm() {
        // If more than one scheduled alarm has this action, the last one listed is used; if none
        // has it, null reaches the receiver.
        Intent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms().getScheduledAlarms()) {
            Intent saved = shadowOf(scheduled.operation).getSavedIntent();
            if ("com.almeren.client.services.CHECK_SURVEYS".equals(saved.getAction())) {
                alarm = saved;
            }
        }
        new SurveyCheckReceiver().onReceive(app, alarm);
        // onHandleWork is called directly, on the test thread, on a newly created service, so the
        // check runs without waiting for the system to start the job.
        Robolectric.buildService(SurveyCheckService.class).create().get().onHandleWork(alarm);
    }

    @Test
    public void bootAndUpgradeRescheduleTheCheck() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.almeren.client.services.CHECK_SURVEYS", check.getAction());
        assertEquals(SurveyCheckReceiver.class.getName(), check.getComponent().getClassName());

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void dailyCheckWithQuestionPostsNotificationThatOpensHome() throws Exception {
        signIn();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        fireAlarm();
        // The notification does not appear as soon as fireAlarm returns, so the test polls for id
        // 2 before reading it.
        await(() -> shadowOf(notifications()).getNotification(2) != null);
        Notification notification = shadowOf(notifications()).getNotification(2);
        assertEquals("New survey available", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void noNotificationWhenNotificationsOffOrNoQuestion() throws Exception {
        signIn();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_notifications_enabled), false).commit();
        // With notifications off the check must not reach the server at all; the request count
        // taken here is compared again after firing.
        int before = server.requests.size();
        fireAlarm();
        Start.idle();
        assertNull(shadowOf(notifications()).getNotification(2));
        assertEquals(before, server.requests.size());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_notifications_enabled), true).commit();
        // With no questions, user/me/survey_question returns no body (204), so the check runs but
        // has nothing to show.
        server.questions.clear();
        fireAlarm();
        // A new request proves the check reached the server this time, so the null notification
        // below comes from the empty answer, not from a skipped check.
        await(() -> server.requests.size() > before);
        Start.idle();
        assertNull(shadowOf(notifications()).getNotification(2));
        assertTrue(server.requests.toString(), server.requests.contains("GET /api/v2/user/me/survey_question"));
    }
}
