package com.almeren.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.almeren.client.charity.R;
import com.almeren.client.messaging.MessageManager;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.DeviceIdentity;
import com.almeren.server.PanelServer;
import com.almeren.server.Start;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh start for each test (static state outlives a test in Robolectric's
 * sandbox), waiting for the server stand-in's answers, and a member's sign-in.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Drops the app's singletons and gives AsyncTask a new serial executor (a task an earlier test
     * left waiting would hold up this test's), then starts and resets the server stand-in.
     */
    public static PanelServer freshApp() {
        // A single thread keeps AsyncTask work serial, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ReflectionHelpers.setStaticField(AccountManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceIdentity.class, "currentPanelUser", null);
        // Set to true rather than null, so every test starts from the same flag value.
        ReflectionHelpers.setStaticField(DeviceIdentity.class, "firstRetrieval", true);
        ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
        PanelServer server = PanelServer.start();
        // Tests add their own members and panels after this call, so reset has to come first.
        server.reset();
        return server;
    }

    /** A new process for the SDK: a new LocalBroadcastManager, and the manifest's providers as the start creates them. */
    public static void freshSdkProcess() {
        // With mInstance cleared, getInstance builds a new manager, so receivers registered in an
        // earlier process no longer get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Start.startProcess();
    }

    /** The scheduled alarm whose intent has the action. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // An alarm whose intent has no action never matches, because action.equals(null) is
            // false.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        // Throwing here makes a test fail at the lookup rather than later on a null.
        throw new AssertionError("no alarm " + action);
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static boolean await(BooleanSupplier condition) {
        // 2000 rounds of a 10 ms sleep give the 20 second ceiling, with idle time on top; a
        // condition that already holds returns without idling.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so a timeout fails the test; the method only ever
        // returns true.
        assertTrue("timed out", condition.getAsBoolean());
        return true;
    }

    /** Signs a member in as the launcher's sign-in does, without its screen: the member is then stored. */
    public static void storeMember(String identifier, String password) {
        UserAccount account = new UserAccount();
        account.identifier = identifier;
        account.password = password;
        // An array lets the callback store its result; null means no answer yet, which is not the
        // same as false.
        Boolean[] ok = {null};
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).loginAsync(account, result -> ok[0] = result);
        await(() -> ok[0] != null);
        // Unboxing is safe here because await has seen a non-null value.
        assertTrue("sign-in refused", ok[0]);
    }

    /** Signs in on the launcher's sign-in screen, as a member does; returns it once it has routed on. */
    public static Activity signIn(String email, String password) {
        Activity landing = Start.launch();
        ((EditText) landing.findViewById(R.id.landing_email)).setText(email);
        ((EditText) landing.findViewById(R.id.landing_password)).setText(password);
        landing.findViewById(R.id.landing_sign_in).performClick();
        // Finishing is taken as the sign that the landing screen has routed on.
        await(landing::isFinishing);
        return landing;
    }
}
