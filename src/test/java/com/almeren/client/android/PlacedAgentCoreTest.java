/*
 * Exercises the SDK core through the entry points Android uses: process start, alarm
 * PendingIntents, the service's work method, the opt-in dialog and the public PlacedAgent calls.
 * One PanelServer is started for the whole class, and server.reset() and TestApp.freshSdkProcess()
 * run before every test. Results are read from the core's own fields, the scheduled alarms, the
 * event content provider and the requests the server recorded. The plain Android Application is
 * used, as set by @Config.
 */
package com.almeren.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.almeren.client.TestApp;
import com.almeren.client.android.persistent.PlacedAgent;
import com.almeren.client.android.persistent.PlacedReceiver;
import com.almeren.client.android.persistent.PlacedService;
import com.almeren.client.charity.R;
import com.almeren.server.PanelServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK core's jobs from where Android starts them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacedAgentCoreTest {

    private static PanelServer server;
    private Context context;

    @BeforeClass
    public static void startServer() {
        server = PanelServer.start();
    }

    @Before
    public void setUp() {
        server.reset();
        context = RuntimeEnvironment.getApplication();
        TestApp.freshSdkProcess();
    }

    @Test
    public void processStartCreatesCoreAndArmsAgentAndDiagnosticsAlarms() {
        // getInstance alone must initialize the core, start its handler thread, read the app key
        // and arm both the agent alarm and the diagnostics alarm.
        PlacedAgentCore core = PlacedAgentCore.getInstance(context);
        assertTrue(core.initialized);
        assertTrue(core.eventHandler.handlerThread.isAlive());
        assertEquals("almerenCharityKey", core.agentStore.getAppKey());
        List<String> actions = alarmActions();
        assertTrue(actions.toString(), actions.contains(PlacedReceiver.ACTION_START_AGENT));
        assertTrue(actions.toString(), actions.contains("com.almeren.client.android.persistent.ACTION_START_DIAGNOSTICS"));
    }

    @Test
    public void diagnosticsAlarmsLeaveTheReceiverRegisteredOnce() throws Exception {
        // Sending the diagnostics alarm twice must not stack receivers: LocalBroadcastManager's
        // private mActions map, read by reflection, keeps a single entry for the action.
        String action = "com.almeren.client.android.persistent.ACTION_START_DIAGNOSTICS";
        PendingIntent diagnostics = TestApp.alarm(action).operation;
        for (int i = 0; i < 2; i++) {
            diagnostics.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, List<?>> registrations = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context), "mActions");
        assertEquals(1, registrations.get(action).size());
    }

    @Test
    public void optInDialogShowsServerEulaOpensLinksAndAcceptStartsAgent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda record that the completion callback ran.
        final boolean[] completed = {false};
        PlacedAgent.showOptInDialog(activity, () -> completed[0] = true);
        Dialog dialog = awaitDialog(OptInDialog.class);

        assertEquals("Terms of use", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Decline", ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        // Expected link targets are relative to server.base().
        String terms = server.base() + "legal/terms.html";
        String privacy = server.base() + "legal/privacy.html";
        // Registers an activity for http VIEW intents, so the link clicks resolve to something and
        // appear as started activities.
        installBrowser();
        dialog.findViewById(R.id.btn_terms).performClick();
        assertEquals(terms, shadowOf((Application) context).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btn_privacy).performClick();
        assertEquals(privacy, shadowOf((Application) context).getNextStartedActivity().getDataString());

        // Accepting runs the completion callback and records the accepted status with EULA version
        // 3.
        dialog.findViewById(R.id.btn_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(completed[0]);
        assertTrue(EulaManager.isAcceptedFor(context));
        assertEquals("3", EulaManager.getInstance(context).getOptIn().eulaVersion);
    }

    @Test
    public void optInDialogDownloadTimeoutEndsWithoutDialog() throws Exception {
        // With the EULA download timeout set to 1, no dialog is awaited; the test only requires
        // that the completion callback still runs.
        SdkSettings.setEulaConfigDownloadTimeout(context, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] completed = {false};
        PlacedAgent.showOptInDialog(activity, () -> completed[0] = true);
        TestApp.await(() -> completed[0]);
    }

    @Test
    public void registeredUserDeclinePostsOptInAndDeregisters() throws Exception {
        acceptAndRegister();
        String key = PlacedAgentCore.getInstance(context).agentStore.getCachedSubjectKey();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlacedAgent.showOptInDialog(activity, null);
        Dialog dialog = awaitDialog(OptInDialog.class);

        // Declining posts the opt-in state, and deregistration follows asynchronously. The loop
        // therefore idles the main looper every 20 ms, for at most 100 rounds (about 2 s), until
        // the store is no longer registered.
        dialog.findViewById(R.id.btn_cancel).performClick();
        awaitRequest("POST /api/v2/user/me/optin");
        for (int i = 0; i < 100 && PlacedAgentCore.getInstance(context).agentStore.isRegistered(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("DECLINED", server.user(key).eulaOptIn.get("state").getAsString());
        assertTrue(EulaManager.isDeclinedFor(context));
        assertFalse(PlacedAgentCore.getInstance(context).agentStore.isRegistered());
    }

    @Test
    public void registerUserCreatesPanelistAndFetchesTokens() {
        // While the opt-in is PENDING, registration is refused with SDK_NOT_ALLOWED.
        EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.PENDING);
        assertEquals(RegisterUserResult.SDK_NOT_ALLOWED, PlacedAgentCore.registerUser(context, null, true));

        acceptAndRegister();
        AgentStore store = PlacedAgentCore.getInstance(context).agentStore;
        // The server record for the cached subject key is a device user whose id matches the
        // cached user id, and both tokens are cached.
        PanelServer.User user = server.user(store.getCachedSubjectKey());
        assertTrue(user.deviceUser);
        assertNotNull(store.getCachedRefreshToken());
        assertNotNull(store.getCachedToken());
        assertEquals(Long.valueOf(user.id), store.getCachedUserId());
        assertFalse(PlacedAgent.shouldShowOptIn(context));
    }

    @Test
    public void missingRequiredCredentialNamesItsField() {
        try {
            // The null second argument makes validate fail, and the exception names the field
            // value.
            new SubjectCredentials("key", null).validate();
            throw new AssertionError("validated");
        } catch (ValidationException e) {
            assertEquals("value", e.getField().getName());
        }
    }

    @Test
    public void secondInstallOfSameUserStillRegisters() {
        // The subject already exists on the server with this key and password before registration,
        // and registration must still start the SDK.
        server.addMember("device-key", null, "device-pw");
        AgentStore store = PlacedAgentCore.getInstance(context).agentStore;
        store.setCachedSubjectKey("device-key");
        store.setCachedSubjectPassword("device-pw");
        EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);

        assertEquals(RegisterUserResult.SDK_STARTED, PlacedAgentCore.registerUser(context, null, true));
        assertTrue(store.isRegistered());
        assertNotNull(store.getCachedToken());
    }

    @Test
    public void logInIsAcceptedOnlyWithTheMembersPassword() {
        acceptAndRegister();
        server.addMember("member@example.com", "member@example.com", "secret-1");
        PlacedAgentCore core = PlacedAgentCore.getInstance(context);

        // A wrong password leaves the core logged out; the right one logs in and caches the
        // member's server id.
        core.logIn("member@example.com", "wrong");
        assertFalse(core.isLoggedIn());
        core.logIn("member@example.com", "secret-1");
        assertTrue(core.isLoggedIn());
        assertEquals(Long.valueOf(server.user("member@example.com").id), core.agentStore.getCachedUserId());
    }

    @Test
    public void alarmRunsAgentAndStopClearsUserAlarmsAndRecords() throws Exception {
        acceptAndRegister();
        PlacedAgentCore core = PlacedAgentCore.getInstance(context);
        // Logging a unique id queues an event write on the agent thread; idling that looper stores
        // the event before the thread is paused.
        PlacedAgent.logUniqueId(context, "affiliate-1");
        Looper agent = core.eventHandler.handlerThread.getLooper();
        shadowOf(agent).idle();
        // The agent thread is held, so the stop below comes before the queued start has run.
        shadowOf(agent).pause();

        // Firing the start-agent alarm and then running PlacedService's work directly starts
        // location collection, posts a sync and leaves events in the provider.
        TestApp.alarm(PlacedReceiver.ACTION_START_AGENT).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        PlacedService service = Robolectric.buildService(PlacedService.class).create().get();
        service.onHandleWork(new Intent(context, PlacedService.class));
        assertTrue(core.activeLocationCollector.started);
        assertTrue(server.requests.toString(), server.requests.contains("POST /api/v2/sync"));
        assertTrue(count(DbAdapter.eventTable.contentUri) > 0);

        // Deregistering cancels the start-agent alarm, clears registration and marks the EULA
        // declined. Only then is the agent thread resumed, and its queued start must not turn
        // location collection back on.
        PlacedAgent.deregisterUser(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alarmActions().contains(PlacedReceiver.ACTION_START_AGENT));
        assertFalse(core.agentStore.isRegistered());
        assertTrue(EulaManager.isDeclinedFor(context));
        shadowOf(agent).unPause();
        shadowOf(agent).idle();
        assertFalse(core.eventHandler.locationCollectionActive);
        // Running the cleanup service's work removes the stored events.
        Robolectric.buildService(AgentCleanupService.class).create().get().onHandleWork(new Intent());
        assertEquals(0, count(DbAdapter.eventTable.contentUri));
    }

    @Test
    public void logUniqueIdStoresAffiliateEventInProvider() {
        EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        PlacedAgent.logUniqueId(context, "affiliate-7");
        // The event is written on the agent's handler thread, so that looper is idled before the
        // provider is queried.
        shadowOf(PlacedAgentCore.getInstance(context).eventHandler.handlerThread.getLooper()).idle();

        // The first row is the affiliate event, with its id inside the attribute column.
        try (Cursor c = context.getContentResolver().query(DbAdapter.eventTable.contentUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("affiliate_data", c.getString(c.getColumnIndex("event_type")));
            assertEquals("SYSTEM_EVENT", c.getString(c.getColumnIndex("event_role")));
            assertTrue(c.getString(c.getColumnIndex("attribute")).contains("affiliate-7"));
        }
    }

    /**
     * Registration needs the accepted opt-in first; with PENDING the result is SDK_NOT_ALLOWED, as
     * the registration test shows.
     */
    private void acceptAndRegister() {
        EulaManager.getInstance(context).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        assertEquals(RegisterUserResult.SDK_STARTED, PlacedAgentCore.registerUser(context, null, true));
    }

    /**
     * Counts the provider's rows for the URI; try-with-resources closes the cursor.
     */
    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Collects the action of each scheduled alarm's saved intent, in the order the shadow returns
     * them.
     */
    private List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            actions.add(shadowOf(a.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round, until the
     * latest dialog is of the given type and showing.
     */
    private Dialog awaitDialog(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Uses the same polling bound as awaitDialog, applied to the server's request log; the final
     * assertion prints the log if the request never arrived.
     */
    private void awaitRequest(String request) throws InterruptedException {
        for (int i = 0; i < 250 && !server.requests.contains(request); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(server.requests.toString(), server.requests.contains(request));
    }
}
