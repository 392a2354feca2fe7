/*
 * Robolectric tests that drive the launcher, sign-up, sign-in, forgot-password and demographics
 * screens by clicking their views. They check both the screen that opens next and what PanelServer
 * recorded. Each test starts from TestApp.freshApp with the EULA accepted. launch follows the
 * launcher's routing, follow waits for an activity to finish and then builds the next activity it
 * started, and await runs the main looper until an asynchronous server answer arrives. Members are
 * added on the server under their email with namespace appended, which is the identifier the app
 * sends.
 */
package com.almeren.client.activities;

import static com.almeren.client.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.almeren.client.TestApp;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.persistent.PlacedSdkHelper;
import com.almeren.client.charity.R;
import com.almeren.client.model.UserAccount;
import com.almeren.client.util.AccountManager;
import com.almeren.server.PanelServer;
import com.almeren.server.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the launcher against the server stand-in: sign up, sign in, forgot
 * password, demographics and the routing on start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PASSWORD = "secret12";

    private PanelServer server;
    private Application app;
    private String namespace;

    @Before
    public void setUp() {
        server = TestApp.freshApp();
        app = RuntimeEnvironment.getApplication();
        namespace = app.getString(R.string.authentication_namespace);
        // Accepted before each test, because a sign-in with the opt-in still pending fails, as
        // signInWithTheEulaNotAcceptedFails shows.
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
    }

    /** Starts the launcher and follows its routing to the screen it opens. */
    private Activity launch() {
        // The launcher either finishes during setup, having already started the next screen, or
        // routes later after an asynchronous check; the two branches handle both cases.
        Activity launcher = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return launcher.isFinishing() ? show(shadowOf(app).getNextStartedActivity()) : follow(launcher);
    }

    /** Waits for the activity to route on and shows the screen it started. */
    private Activity follow(Activity activity) {
        await(activity::isFinishing);
        return show(shadowOf(app).getNextStartedActivity());
    }

    private static Activity show(Intent intent) {
        try {
            // Loads the activity class named in the intent's component and runs it through
            // Robolectric's full setup with that intent.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds a member whose identifier is the email plus namespace, with one panel user on panel-us
     * in the given status.
     */
    private PanelServer.User member(String email, String status) {
        PanelServer.User member = server.addMember(email + namespace, email, PASSWORD);
        server.addPanelUser(member, "panel-us", email, status, 0);
        return member;
    }

    private void signIn(Activity landing, String email, String password) {
        ((EditText) landing.findViewById(R.id.landing_email)).setText(email);
        ((EditText) landing.findViewById(R.id.landing_password)).setText(password);
        landing.findViewById(R.id.landing_sign_in).performClick();
    }

    private static String shownError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was shown or the latest one is dismissed, so assertions can
        // compare either a message or null.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void signUpCreatesTheUserAndRoutesByPanelStatus() {
        Activity landing = launch();
        landing.findViewById(R.id.landing_sign_up).performClick();
        // The sign-up form is started for a result, so its intent is taken from that queue and
        // later passed back to the landing screen through receiveResult.
        Intent signUp = shadowOf(landing).getNextStartedActivityForResult().intent;
        CreateAccountActivity form = (CreateAccountActivity) show(signUp);
        ((EditText) form.findViewById(R.id.signup_email)).setText("new@example.com");
        ((EditText) form.findViewById(R.id.signup_phone)).setText("5551234567");
        ((EditText) form.findViewById(R.id.signup_password)).setText(PASSWORD);
        ((EditText) form.findViewById(R.id.signup_confirm_password)).setText(PASSWORD);
        form.findViewById(R.id.signup_button).performClick();

        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        PanelServer.User user = server.user("new@example.com" + namespace);
        // The form stores the ten typed digits with a +1 prefix.
        assertEquals("+15551234567", user.phone);
        // A new panel user starts in DEMOGRAPHIC, which sends the landing screen to
        // DemographicActivity once the OK result arrives.
        assertEquals("DEMOGRAPHIC", server.panelUsers(user).get(0).status);

        shadowOf(landing).receiveResult(signUp, Activity.RESULT_OK, new Intent());
        assertTrue(follow(landing) instanceof DemographicActivity);
    }

    @Test
    public void signUpRefusesBadInputAndAnExistingEmail() {
        member("taken@example.com", "ACTIVE");
        Activity landing = launch();
        landing.findViewById(R.id.landing_sign_up).performClick();
        CreateAccountActivity form = (CreateAccountActivity) show(shadowOf(landing).getNextStartedActivityForResult().intent);
        // Each row holds the email, the password, the confirmation and the error the form must
        // show, for a bad email, a short password and a mismatch.
        String[][] cases = {
                {"not-an-email", PASSWORD, PASSWORD, app.getString(R.string.invalid_email)},
                {"a@example.com", "short1", "short1", app.getString(R.string.invalid_password)},
                {"a@example.com", PASSWORD, "secret13", app.getString(R.string.passwords_dont_match)},
        };
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.signup_email)).setText(c[0]);
            ((EditText) form.findViewById(R.id.signup_password)).setText(c[1]);
            ((EditText) form.findViewById(R.id.signup_confirm_password)).setText(c[2]);
            form.findViewById(R.id.signup_button).performClick();
            // These errors are shown without any server call, so idling the looper is enough here.
            Start.idle();
            assertEquals(c[3], shownError());
        }
        // None of the invalid cases may reach the user-creation endpoint.
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("POST /api/v2/user")));

        ((EditText) form.findViewById(R.id.signup_email)).setText("taken@example.com");
        ((EditText) form.findViewById(R.id.signup_confirm_password)).setText(PASSWORD);
        // The password field still holds PASSWORD from the last row, so only the email and the
        // confirmation are changed before this attempt.
        form.findViewById(R.id.signup_button).performClick();
        // The conflict comes back from the server, so this waits for it instead of only idling the
        // looper.
        await(() -> app.getString(R.string.signup_conflict_message).equals(shownError()));
        // After a conflict the form stays open.
        assertFalse(form.isFinishing());
    }

    @Test
    public void signUpWhoseAccountCannotBeReadBackShowsTheErrorAndClosesTheSpinner() throws Exception {
        Activity landing = launch();
        landing.findViewById(R.id.landing_sign_up).performClick();
        CreateAccountActivity form = (CreateAccountActivity) show(shadowOf(landing).getNextStartedActivityForResult().intent);
        ((EditText) form.findViewById(R.id.signup_email)).setText("new@example.com");
        ((EditText) form.findViewById(R.id.signup_password)).setText(PASSWORD);
        ((EditText) form.findViewById(R.id.signup_confirm_password)).setText(PASSWORD);
        form.findViewById(R.id.signup_button).performClick();
        // Right after the click, the latest dialog is the progress spinner; it is kept so the test
        // can check at the end that it was dismissed.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();

        // The account is made, then refused when the app reads it back.
        for (int i = 0; i < 2000 && server.user("new@example.com" + namespace) == null; i++) {
            // Polls without idling the main looper, up to 2000 tries of 10 ms each, until the
            // server holds the account, so the password can be changed before the app reads the
            // account back.
            Thread.sleep(10);
        }
        // Changes the password under the server's monitor; the app's read-back with the original
        // password is then refused.
        synchronized (server) {
            server.user("new@example.com" + namespace).password = "changed12";
        }
        await(() -> app.getString(R.string.unknown_error).equals(shownError()));
        // The spinner must be closed on this failure path as well.
        assertFalse(progress.isShowing());
    }

    @Test
    public void signInRoutesHomeAndAWrongPasswordStays() {
        member("ann@example.com", "ACTIVE");
        Activity landing = launch();

        // A wrong password shows the sign-in error and leaves the landing screen open.
        signIn(landing, "ann@example.com", "wrong-password1");
        await(() -> app.getString(R.string.sign_in_failed).equals(shownError()));
        assertFalse(landing.isFinishing());

        signIn(landing, "ann@example.com", PASSWORD);
        assertTrue(follow(landing) instanceof MainActivity);

        // the SDK keeps the identifier as its app key and the password as its session key
        String identifier = "ann@example.com" + namespace;
        assertEquals(identifier, PlacedSdkHelper.getAppKey(app));
        assertEquals(PASSWORD, PlacedSdkHelper.getSessionKey(app));
        // AccountManager also keeps the full identifier, not the typed email, together with the
        // password.
        UserAccount stored = AccountManager.getInstance(app).loadUser();
        assertEquals(identifier, stored.identifier);
        assertEquals(PASSWORD, stored.password);
    }

    @Test
    public void signInWithTheEulaNotAcceptedFails() {
        member("ann@example.com", "ACTIVE");
        Activity landing = launch();
        // Set after launch, so the launcher routes as usual and only the sign-in meets the pending
        // opt-in.
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.PENDING);

        signIn(landing, "ann@example.com", PASSWORD);
        await(() -> app.getString(R.string.sign_in_failed).equals(shownError()));
        assertFalse(landing.isFinishing());
    }

    @Test
    public void forgotPasswordAsksTheServerForAResetAndRefusesABadEmail() {
        member("ann@example.com", "ACTIVE");
        Activity landing = launch();
        landing.findViewById(R.id.landing_forgot_password).performClick();
        Start.idle();
        // The fragment is looked up by its tag after idling the looper, because showing a dialog
        // fragment is queued on the looper.
        DialogFragment fragment = (DialogFragment) landing.getFragmentManager().findFragmentByTag("forgot_password");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText email = dialog.findViewById(R.id.forgot_password_email);

        email.setText("not-an-email");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A bad email is refused locally with a toast, and the dialog stays open.
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        email.setText("ann@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.reset_password_email_sent).equals(shownError()));
        // The reset request carries the identifier, which is the email plus namespace.
        assertEquals("ann@example.com" + namespace, server.passwordResets.get(0));
    }

    /**
     * Spinner position 0 holds the hint, so the tests choose position 1 or higher to give an
     * answer.
     */
    private void choose(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
    }

    @Test
    public void demographicsActivateThePanelUserAndEditShowsTheStoredAnswers() {
        PanelServer.User ann = member("ann@example.com", "REGISTERED");
        Activity landing = launch();
        signIn(landing, "ann@example.com", PASSWORD);
        Activity demographics = follow(landing);
        assertTrue(demographics instanceof DemographicActivity);

        // the age gate comes first, and its age is the demographics' age
        DialogFragment gate = (DialogFragment) demographics.getFragmentManager().findFragmentByTag("birthday_dialog");
        // The age gate uses the support-library AlertDialog, unlike the platform dialogs the other
        // checks read.
        android.support.v7.app.AlertDialog gateDialog = (android.support.v7.app.AlertDialog) gate.getDialog();
        ((DatePicker) gateDialog.findViewById(R.id.date_picker)).updateDate(1990, 0, 1);
        // Confirming the picked birthday fills in the demographics age field.
        gateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        EditText age = demographics.findViewById(R.id.demographics_age);
        // Checked as a lower bound instead of an exact value, because the computed age grows with
        // the current date.
        assertTrue(Integer.parseInt(age.getText().toString()) >= 35);

        // a field left on its hint is refused
        choose(demographics, R.id.demographics_ethnicity, 1);
        demographics.findViewById(R.id.demographic_next).performClick();
        Start.idle();
        // Gender is still on its hint, so the error message names it.
        assertTrue(shownError().contains("Gender"));

        choose(demographics, R.id.demographics_gender, 1);
        // This Next passes the first page; education and the other remaining answers are chosen
        // after it, before the final Next.
        demographics.findViewById(R.id.demographic_next).performClick();
        Start.idle();
        choose(demographics, R.id.demographics_education, 2);
        choose(demographics, R.id.demographics_relationship, 1);
        choose(demographics, R.id.demographics_children, 1);
        choose(demographics, R.id.demographics_income, 3);
        demographics.findViewById(R.id.demographic_next).performClick();

        assertTrue(follow(demographics) instanceof MainActivity);
        // Finishing the demographics turns the REGISTERED panel user ACTIVE, and gender position 1
        // is stored as FEMALE.
        assertEquals("ACTIVE", server.panelUsers(ann).get(0).status);
        assertEquals("FEMALE", ann.demographic.get("gender").getAsString());

        // In edit mode the screen opens with the stored answers selected and finishes with
        // RESULT_OK instead of going home.
        Activity edit = show(DemographicActivity.createIntent(app, true));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.demographics_gender)).getSelectedItemPosition());
        choose(edit, R.id.demographics_gender, 2);
        edit.findViewById(R.id.demographic_next).performClick();
        Start.idle();
        assertEquals(2, ((Spinner) edit.findViewById(R.id.demographics_education)).getSelectedItemPosition());
        edit.findViewById(R.id.demographic_next).performClick();
        await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Gender position 2 is stored as MALE.
        assertEquals("MALE", ann.demographic.get("gender").getAsString());
    }

    @Test
    public void aStoredActiveMemberOpensHome() {
        member("ann@example.com", "ACTIVE");
        // storeMember signs in through AccountManager without the landing screen, so the launcher
        // starts with a member already stored.
        TestApp.storeMember("ann@example.com" + namespace, PASSWORD);
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void aStoredRegisteredMemberOpensTheLandingScreen() {
        // a panel with its surveys off keeps the member REGISTERED
        server.panel("panel-us").addProperty("isSurveyEnabled", false);
        member("ann@example.com", "REGISTERED");
        TestApp.storeMember("ann@example.com" + namespace, PASSWORD);

        // A stored REGISTERED member is sent to the landing screen with the sign-in shown, and the
        // member's status stays unchanged.
        Activity next = launch();
        assertTrue(next instanceof LandingActivity);
        assertTrue(next.findViewById(R.id.landing_sign_in).isShown());
        assertEquals("REGISTERED", server.panelUsers(server.user("ann@example.com" + namespace)).get(0).status);
    }

    @Test
    public void aMemberWithNoUsablePanelSeesTheBadPanelsError() {
        PanelServer.User ann = server.addMember("ann@example.com" + namespace, "ann@example.com", PASSWORD);
        // The member's only panel user is on panel-old, not panel-us, so the sign-in ends on the
        // landing screen with the bad-panels error.
        server.addPanelUser(ann, "panel-old", "ann@example.com", "ACTIVE", 0);
        Activity landing = launch();
        signIn(landing, "ann@example.com", PASSWORD);

        Activity next = follow(landing);
        assertTrue(next instanceof LandingActivity);
        assertEquals(app.getString(R.string.bad_panels_message), shownError());
    }
}
