/*
 * Drives MainApplication and the launcher through Start.launch under Robolectric, checking which
 * screen the routing lands on and what start-up logs, schedules and broadcasts. setUp resets the
 * app with TestApp.freshApp before each test. The logged helper scans ShadowLog entries, so
 * assertions can check start-up side effects by tag and message fragment.
 */
package com.almeren.client.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.almeren.client.TestApp;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.server.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start from the launcher: MainApplication, then the launcher's routing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() {
        TestApp.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * True when any log line under the tag contains the message as a substring, so a longer log
     * line still matches.
     */
    private boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(message));
    }

    @Test
    public void firstStartRunsTheApplicationAndOpensOnboarding() {
        Activity screen = Start.launch();

        assertTrue(screen instanceof OnboardingActivity);
        assertTrue(logged("MainApplication", "onCreate finished"));
        assertFalse(logged("MainApplication", "Unable to initialize demographic data"));
        // Start-up must leave at least one alarm scheduled with the AlarmManager.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.almeren.client.android.action.SYNC_COMPLETED"));
        // Runs the queued work so the receiver for the sync broadcast can log its retention event
        // before the check.
        Start.idle();
        assertTrue(logged("Analytics", "retention"));
    }

    @Test
    public void startAfterTheEulaWasAcceptedSkipsOnboardingAndTagsTheUser() {
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        PlacedAgentCore.registerUser(app, null, true);
        Long userId = PlacedAgentCore.getInstance(app).agentStore.getCachedUserId();
        // Runs the application's onCreate again now that the EULA choice and a registered user are
        // stored, so its start-up sees them.
        app.onCreate();

        Activity screen = Start.launch();

        assertTrue(screen instanceof LandingActivity);
        assertTrue(logged("Crashlytics", "user " + userId));
    }
}
