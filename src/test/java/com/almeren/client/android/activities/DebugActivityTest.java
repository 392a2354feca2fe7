/*
 * Robolectric tests for DebugActivity: it finishes at once when the DEBUG_AUTH extra is missing or
 * wrong, and its buttons run a forced sync, a forced client config download and a file log level
 * update. setUp gets a fresh app and server from TestApp and a fresh SDK process. debugScreen
 * builds the activity with no auth extra, so it finishes, but sets the layout again so the tests
 * can still click its views; clickAndAwaitToast waits for the toast that reports each button's
 * result.
 */
package com.almeren.client.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.almeren.client.TestApp;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.LocationManagerPassiveLocationReceiver;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.RegisterUserResult;
import com.almeren.client.android.SdkSettings;
import com.almeren.client.charity.R;
import com.almeren.server.PanelServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The debug screen: its auth check, and behind it force sync, force config and log levels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugActivityTest {

    /**
     * Replaced before each test by the server that TestApp.freshApp returns.
     */
    private static PanelServer server;

    @Before
    public void setUp() {
        server = TestApp.freshApp();
        TestApp.freshSdkProcess();
    }

    @Test
    public void missingOrWrongAuthClosesScreen() {
        // Created with no intent extra, the screen must already be finishing.
        assertTrue(Robolectric.buildActivity(DebugActivity.class).create().get().isFinishing());
        Intent wrong = new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class)
                .putExtra("com.almeren.client.android.DEBUG_AUTH", "guess");
        assertTrue(Robolectric.buildActivity(DebugActivity.class, wrong).create().get().isFinishing());
    }

    @Test
    public void forceSyncAndForceConfigRunAndToastTheirResult() throws Exception {
        EulaManager.getInstance(RuntimeEnvironment.getApplication()).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        assertEquals(RegisterUserResult.SDK_STARTED,
                PlacedAgentCore.registerUser(RuntimeEnvironment.getApplication(), null, true));
        DebugActivity activity = debugScreen();

        // A location with no coordinates still gives the forced sync a stored row, so the server
        // records one upload.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        activity.sendBroadcast(new Intent(activity, LocationManagerPassiveLocationReceiver.class)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Force sync successful.", clickAndAwaitToast(activity, R.id.force_sync_button));
        assertEquals(1, server.syncs.size());
        assertEquals("Force client config download successful.", clickAndAwaitToast(activity, R.id.force_config_button));
        // The forced config applied the served console log level 3.
        assertEquals(3, SdkSettings.getConsoleLogLevel(activity));
    }

    @Test
    public void updateLogSetsChosenLevelAndIgnoresNonNumber() {
        DebugActivity activity = debugScreen();
        ((Spinner) activity.findViewById(R.id.debug_log_type)).setSelection(1);
        EditText priority = activity.findViewById(R.id.debug_log_priority);

        priority.setText("4");
        activity.findViewById(R.id.update_log).performClick();
        assertEquals(4, SdkSettings.getFileLogLevel(activity));

        // A priority that is not a number leaves the earlier level 4 in place.
        priority.setText("four");
        activity.findViewById(R.id.update_log).performClick();
        assertEquals(4, SdkSettings.getFileLogLevel(activity));
    }

    private static DebugActivity debugScreen() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).create().get();
        activity.setContentView(R.layout.activity_debug);
        return activity;
    }

    /**
     * Clears the toast record, clicks, then checks up to 250 times, idling the main looper and
     * sleeping 20 ms each, about 5 s in all, so work the button started elsewhere can post its
     * toast back.
     */
    private static String clickAndAwaitToast(DebugActivity activity, int button) throws InterruptedException {
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
