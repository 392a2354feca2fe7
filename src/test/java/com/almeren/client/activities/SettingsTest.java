/*
 * Drives the settings and support screens the way a signed-in member reaches them, and checks both
 * what the screens show and what ends up on the PanelServer record and in the stored account. Each
 * test runs setUp first, which takes a fresh app and its server from TestApp and adds a verified
 * member with a panel user. home() then signs that member in and follows routing to MainActivity,
 * and openSettings() starts SettingsActivity from its menu. The static helpers find preferences,
 * tap list rows, read and close dialog fragments and idle the main looper, so assertions run only
 * after queued UI work has finished.
 */
package com.almeren.client.activities;

import static com.almeren.client.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almeren.client.TestApp;
import com.almeren.client.android.EulaManager;
import com.almeren.client.charity.R;
import com.almeren.client.model.Demographic;
import com.almeren.client.model.LabeledCode;
import com.almeren.client.model.UserAccount;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.AgeStore;
import com.almeren.server.PanelServer;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings and support from home (its menu) with a stored member, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Credentials shared by setUp and home(); PASSWORD is also the value the password test expects
     * to survive its rejected attempts.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";
    /**
     * Static, but reassigned in every setUp from TestApp.freshApp(), so each test works against
     * the server of its own fresh app.
     */
    private static PanelServer server;
    private Application app;
    /**
     * Server-side record of the signed-in member; tests read its fields to confirm what the
     * screens sent.
     */
    private PanelServer.User member;
    private PanelServer.PanelUser panelUser;
    /**
     * Set by home(); the logout test hands the settings result back to this same activity.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestApp.freshApp();
        app = RuntimeEnvironment.getApplication();
        // The server identifier is the email followed by the authentication_namespace string, the
        // same form changeEmail expects after the address changes.
        member = server.addMember(EMAIL + app.getString(R.string.authentication_namespace), EMAIL, PASSWORD);
        member.emailVerified = true;
        panelUser = server.addPanelUser(member, "panel-us", EMAIL, "ACTIVE", 300);
    }

    /** Signs in as the app's sign-in does, starts the launcher and follows its routing home. */
    private MainActivity home() {
        // The opt-in status and the stored credentials must be in place before LandingActivity is
        // built, because its routing is checked against MainActivity right after.
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
        TestApp.storeMember(member.identifier, PASSWORD);
        Robolectric.buildActivity(LandingActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Waits for the landing screen to start its next activity; peek leaves that intent queued
        // so getNextStartedActivity below can take it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Returns only once main.prizes is non-null, so callers work with a home screen that has
        // finished loading.
        await(() -> main.prizes != null);
        return main;
    }

    private SettingsActivity settings() {
        home();
        return openSettings();
    }

    /** Opens settings from home's menu. */
    private SettingsActivity openSettings() {
        // Settings is started for a result, so its intent is taken from the for-result queue
        // rather than the plain started-activity queue.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Idling lets the settings fragment finish its transactions so that its list and
        // preferences can be found.
        idle();
        return settings;
    }

    /**
     * Looks up the preference by the string resource's value in the fragment tagged settings; it
     * returns null for preferences the screen removed, which the tests use to check which options
     * a member sees.
     */
    private static Preference preference(Activity settings, int key) {
        return ((SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings"))
                .findPreference(settings.getString(key));
    }

    /** Taps the preference's row in the settings list. */
    private static void click(Activity settings, int key) {
        // A preference can only be clicked through its row, so the row whose adapter item is this
        // exact Preference object is found by identity and clicked at that position.
        ListView list = settings.getFragmentManager().findFragmentByTag("settings").getView().findViewById(android.R.id.list);
        Preference preference = preference(settings, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached when the preference is not in the adapter, including when preference() returned
        // null.
        throw new AssertionError("not listed: " + settings.getString(key));
    }

    /**
     * Finds a view inside the fragment with the given tag; callers pass the tag of the fragment
     * that holds each form.
     */
    private static <T extends View> T view(Activity activity, String tag, int id) {
        return activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** The message of the dialog fragment shown under the tag, which is then closed. */
    private static String dialogMessage(Activity activity, String tag) {
        // Waits for the fragment to appear, reads the AlertDialog's message, then dismisses and
        // idles so the fragment is removed and a later call with the same tag waits for a new
        // dialog instead of rereading this one.
        await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        String message = shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
        dialog.dismiss();
        idle();
        return message;
    }

    private static String snackbar(Activity activity) {
        // Returns null until a snackbar has been shown, which lets callers poll for it with await.
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Picks the item whose LabeledCode.code equals the given code, and fails when the adapter has
     * no such item.
     */
    private static void select(Spinner spinner, String code) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (code.equals(((LabeledCode) spinner.getAdapter().getItem(i)).code)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no country " + code);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks and fragment transactions take
        // effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeEmail() {
        SettingsActivity settings = settings();
        // A member who already has an email sees the change-email entry, not
        // set-email-and-password.
        assertNull(preference(settings, R.string.preference_key_set_email_and_password));
        click(settings, R.string.preference_key_change_email);
        EditText email = view(settings, "change_email", R.id.email);
        Button save = view(settings, "change_email", R.id.button_change_email);
        // The form starts out holding the member's current address.
        assertEquals(EMAIL, email.getText().toString());

        // Each rejected attempt is checked through its error dialog: a blank value counts as
        // empty, a value without @ as invalid, and an address already used by another member
        // brings the server-failure message while member.email stays unchanged.
        email.setText("  ");
        save.performClick();
        assertEquals(settings.getString(R.string.change_email_error_empty_email), dialogMessage(settings, "error_dialog"));
        email.setText("ann.example.com");
        save.performClick();
        assertEquals(settings.getString(R.string.change_email_error_invalid_email), dialogMessage(settings, "error_dialog"));
        server.addMember("bob@example.com" + settings.getString(R.string.authentication_namespace), "bob@example.com", "bobsecret1");
        email.setText("bob@example.com");
        save.performClick();
        assertEquals(settings.getString(R.string.change_password_error_server_failure), dialogMessage(settings, "error_dialog"));
        assertEquals(EMAIL, member.email);

        // A free address succeeds: the form pops off the back stack, and the server record, its
        // namespaced identifier and the stored account all take the new address before the
        // snackbar confirms it.
        email.setText("ann.new@example.com");
        save.performClick();
        await(() -> settings.getFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("ann.new@example.com", member.email);
        assertEquals("ann.new@example.com" + settings.getString(R.string.authentication_namespace), member.identifier);
        assertEquals("ann.new@example.com", AccountManager.getInstance(app).loadUser().email);
        await(() -> snackbar(settings) != null);
        assertEquals(settings.getString(R.string.change_email_email_updated), snackbar(settings));
    }

    @Test
    public void changePassword() {
        SettingsActivity settings = settings();
        click(settings, R.string.preference_key_change_password);
        EditText password = view(settings, "change_password", R.id.new_password);
        EditText confirm = view(settings, "change_password", R.id.confirm_password);
        Button save = view(settings, "change_password", R.id.button_change_password);

        // A six-character password is refused as invalid, and a valid one with a different
        // confirmation as a mismatch; neither reaches the server, so member.password keeps
        // PASSWORD.
        password.setText("short1");
        confirm.setText("short1");
        save.performClick();
        assertEquals(settings.getString(R.string.invalid_password), dialogMessage(settings, "error_dialog"));
        password.setText("longenough1");
        confirm.setText("longenough2");
        save.performClick();
        assertEquals(settings.getString(R.string.passwords_dont_match), dialogMessage(settings, "error_dialog"));
        assertEquals(PASSWORD, member.password);

        // With matching fields, the new password reaches both the server record and the stored
        // account.
        confirm.setText("longenough1");
        save.performClick();
        await(() -> settings.getFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("longenough1", member.password);
        assertEquals("longenough1", AccountManager.getInstance(app).loadUser().password);
        await(() -> snackbar(settings) != null);
        assertEquals(settings.getString(R.string.change_password_password_updated), snackbar(settings));
    }

    @Test
    public void emailPreferences() {
        SettingsActivity settings = settings();
        click(settings, R.string.preference_key_email_preferences);
        Spinner country = view(settings, "email_preferences", R.id.account_country);
        CheckBox optIn = view(settings, "email_preferences", R.id.emailNotificationCheckBox);

        // The marketing opt-in box is disabled for DE and AT, and becomes enabled and checked once
        // US is chosen.
        select(country, "DE");
        assertFalse(optIn.isEnabled());
        select(country, "AT");
        assertFalse(optIn.isEnabled());
        select(country, "US");
        assertTrue(optIn.isEnabled());
        assertTrue(optIn.isChecked());

        ((Button) view(settings, "email_preferences", R.id.button_submit)).performClick();
        // Submitting pops the form and shows info_dialog; afterwards the server holds US and an
        // opt-in of Boolean.TRUE.
        await(() -> settings.getFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(settings.getString(R.string.change_account_updated), dialogMessage(settings, "info_dialog"));
        assertEquals("US", member.countryCode);
        assertEquals(Boolean.TRUE, member.marketingEmailOptIn);
    }

    @Test
    public void setEmailAndPasswordForAMemberWithoutThem() {
        // The server member has no email, and after home() the stored account is marked logged
        // out; in this state settings offers set-email-and-password and hides change-email.
        member.email = null;
        home();
        UserAccount stored = AccountManager.getInstance(app).loadUser();
        stored.loggedIn = false;
        AccountManager.getInstance(app).saveUser(stored);
        // Settings is opened only after loadUser reports loggedIn as FALSE, so the screen starts
        // from the logged-out account.
        await(() -> Boolean.FALSE.equals(AccountManager.getInstance(app).loadUser().loggedIn));
        SettingsActivity settings = openSettings();
        assertNull(preference(settings, R.string.preference_key_change_email));

        click(settings, R.string.preference_key_set_email_and_password);
        ((EditText) view(settings, "setup_account", R.id.email)).setText(EMAIL);
        ((EditText) view(settings, "setup_account", R.id.new_password)).setText("longenough1");
        ((EditText) view(settings, "setup_account", R.id.confirm_password)).setText("longenough1");
        // The country spinner is taken straight from the form; choosing US leaves the opt-in on,
        // as the marketingEmailOptIn check below shows.
        select(view(settings, "setup_account", R.id.account_country), "US");
        ((Button) view(settings, "setup_account", R.id.button_submit)).performClick();
        await(() -> settings.getFragmentManager().getBackStackEntryCount() == 0);

        // Success is reported with the app name in the message. By then the server holds all four
        // values, the stored account is logged in, and the preference list has swapped
        // set-email-and-password for the change entries.
        assertEquals(settings.getString(R.string.setup_account_success_message, settings.getString(R.string.app_name)),
                dialogMessage(settings, "info_dialog"));
        assertEquals(EMAIL, member.email);
        assertEquals("longenough1", member.password);
        assertEquals("US", member.countryCode);
        assertEquals(Boolean.TRUE, member.marketingEmailOptIn);
        assertTrue(AccountManager.getInstance(app).loadUser().loggedIn);
        assertNull(preference(settings, R.string.preference_key_set_email_and_password));
        assertNotNull(preference(settings, R.string.preference_key_change_password));
    }

    @Test
    public void editProfileOpensTheDemographicsWithTheStoredAnswers() {
        // Answers are stored before settings opens; the demographics screen must prefill age 41
        // and put the stored MALE at gender position 2.
        AgeStore.saveDemographics(app, new Demographic().setAge(41).setGender(new Demographic.Entry("MALE", null))
                .setEthnicity(new Demographic.Entry("WHITE", null)).setLocale(Locale.US));
        SettingsActivity settings = settings();
        click(settings, R.string.preference_key_edit_profile);
        // Edit profile starts DemographicActivity for a result, so that activity is built from the
        // captured intent.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity edit = Robolectric.buildActivity(DemographicActivity.class, intent).setup().get();
        assertEquals("41", ((EditText) edit.findViewById(R.id.demographics_age)).getText().toString());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.demographics_gender)).getSelectedItemPosition());

        // the number of children was never given, so its spinner stays on the hint
        edit.findViewById(R.id.demographic_next).performClick();
        idle();
        assertEquals(0, ((Spinner) edit.findViewById(R.id.demographics_children)).getSelectedItemPosition());
    }

    @Test
    public void logoutAsksAndWipesTheAccountOnlyWhenConfirmed() {
        SettingsActivity settings = settings();
        // The first tap answers the confirm dialog with its negative button, which must leave
        // settings open.
        click(settings, R.string.preference_key_logout);
        DialogFragment confirm = (DialogFragment) settings.getFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(settings.isFinishing());

        click(settings, R.string.preference_key_logout);
        confirm = (DialogFragment) settings.getFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming finishes settings with result code 1 but leaves the stored account in place;
        // the wipe happens only when MainActivity receives that result.
        assertTrue(settings.isFinishing());
        assertEquals(1, shadowOf(settings).getResultCode());
        assertEquals(EMAIL, AccountManager.getInstance(app).loadUser().email);

        // Hands the result to the same main that started settings, as Android would; afterwards
        // the account is gone and home routes to LandingActivity.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        idle();
        assertNull(AccountManager.getInstance(app).loadUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void notificationsAreStoredAndTheAlarmFollowsTheTime() {
        SettingsActivity settings = settings();
        // The ringtone row opens the system picker for a result, and returning a picked URI stores
        // its string under the same preference key.
        click(settings, R.string.preference_key_notifications_ringtone);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), prefs().getString(settings.getString(R.string.preference_key_notifications_ringtone), null));

        click(settings, R.string.preference_key_notifications_time);
        long before = System.currentTimeMillis();
        // Item 3 of the time list is stored as the window 17-21; idleFor advances the main looper
        // by 600 ms, so tasks posted with a delay of up to that much run before the checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("17-21", prefs().getString(settings.getString(R.string.preference_key_notifications_time), null));
        LocalTime now = LocalTime.now();
        // Expected wait until the window opens: before 17:00 it is the time left to 17:00, after
        // 21:00 it is the negative gap to 17:00 plus 24 hours, and inside the window it is zero.
        // At 22:00, for example, the gap is -5 h, so the wait is 19 h.
        Duration wait = now.isBefore(LocalTime.of(17, 0)) ? Duration.between(now, LocalTime.of(17, 0))
                : now.isAfter(LocalTime.of(21, 0)) ? Duration.between(now, LocalTime.of(17, 0)).plusHours(24) : Duration.ZERO;
        long delay = surveyAlarm().triggerAtTime - before;
        // The test accepts an alarm up to one hour after the window start, with 5 s of slack on
        // each side for time passing during the test; at 15:30 the delay must lie between 1 h 29
        // min 55 s and 2 h 30 min 05 s.
        assertTrue(delay >= wait.toMillis() - 5000 && delay <= wait.plusHours(1).toMillis() + 5000);

        click(settings, R.string.preference_key_notifications_enabled);
        // Reading with a default of true means the check passes only if the tap actually stored
        // false.
        assertFalse(prefs().getBoolean(settings.getString(R.string.preference_key_notifications_enabled), true));
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Finds the alarm whose PendingIntent carries the CHECK_SURVEYS action, and fails if none is
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm surveyAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if ("com.almeren.client.services.CHECK_SURVEYS".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        throw new AssertionError("no survey alarm");
    }

    @Test
    public void supportTicketFromTheFormWithTheMembersIds() {
        // Support opens from home's menu with a plain start, not for a result.
        shadowOf(home()).clickMenuItem(R.id.action_support);
        SupportTicketActivity support = Robolectric.buildActivity(SupportTicketActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner issueType = support.findViewById(R.id.issue_type);
        // The issue-type adapter is set after the activity is up, so it is awaited; item 0 is the
        // hint, and item 2, Prize redemption, becomes the prize_redemption field value below.
        await(() -> issueType.getAdapter() != null);
        assertEquals(support.getString(R.string.support_ticket_issue_type_hint), issueType.getAdapter().getItem(0).toString());
        assertEquals("Prize redemption", issueType.getAdapter().getItem(2).toString());
        EditText email = support.findViewById(R.id.email);
        // The email field is prefilled with the member's address.
        assertEquals(EMAIL, email.getText().toString());
        Button submit = support.findViewById(R.id.button_submit_ticket);

        ((EditText) support.findViewById(R.id.subject)).setText("Points missing");
        // With only the subject filled, submitting asks for all fields; once the rest is filled
        // but the email is malformed, the invalid-email error follows.
        submit.performClick();
        assertEquals(support.getString(R.string.support_ticket_complete_all_fields), dialogMessage(support, "error_dialog"));
        ((EditText) support.findViewById(R.id.description)).setText("My survey points did not arrive.");
        issueType.setSelection(2);
        email.setText("ann-at-example");
        submit.performClick();
        assertEquals(support.getString(R.string.support_ticket_invalid_email), dialogMessage(support, "error_dialog"));

        email.setText("ann.support@example.com");
        submit.performClick();
        // Success is detected by info_dialog appearing, and the dialog is left open until the
        // request has been inspected.
        await(() -> support.getFragmentManager().findFragmentByTag("info_dialog") != null);
        List<CreateRequest> created = new ArrayList<>();
        // Reads back every request the support SDK holds; the last one is the ticket just sent.
        // Idling afterwards lets the callback run if it is delivered through the main looper.
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<CreateRequest>>() {
            @Override
            public void onSuccess(List<CreateRequest> result) {
                created.addAll(result);
            }

            @Override
            public void onError(ErrorResponse error) {
            }
        });
        idle();
        CreateRequest request = created.get(created.size() - 1);
        assertEquals("ann.support@example.com", request.getEmail());
        assertEquals("Points missing", request.getSubject());
        List<String> fields = new ArrayList<>();
        // Each custom field is flattened to id=value so the whole ordered list can be compared as
        // one string: issue type, member id, panel user identifier and the app version label.
        for (CustomField field : request.getCustomFields())
            fields.add(field.getId() + "=" + field.getValue());
        assertEquals("[24470086=prize_redemption, 360001592391=" + member.id + ", 360001759411=" + panelUser.identifier
                + ", 360001759431=2.6.1 (5314)]", fields.toString());
        assertEquals("[Almeren]", request.getTags().toString());

        // Only after the success dialog is read and closed is the support activity checked to be
        // finishing.
        assertEquals(support.getString(R.string.support_ticket_success), dialogMessage(support, "info_dialog"));
        assertTrue(support.isFinishing());
    }
}
