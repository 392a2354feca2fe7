/*
 * Exercises the home screen of a signed-in member end to end. setUp seeds PanelServer with a
 * member and an ACTIVE panel user and accepts the EULA, and home signs in and follows the routing
 * to MainActivity. The tests then drive the tabs, the messaging card, SurveyActivity and the
 * referral share. They read results back from views and from the server's recorded answers,
 * requests, payouts and short links. The helpers wrap the Robolectric main looper: most view
 * helpers idle it before reading, and await polls a condition. The survey gets a GoogleMap built
 * from proxies because Play services are not present.
 */
package com.almeren.client.activities;

import static com.almeren.client.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.almeren.client.TestApp;
import com.almeren.client.android.EulaManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Home screen jobs (tabs, message cards, survey, referral share) from the launcher with a stored
 * ACTIVE member, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";
    private static PanelServer server;
    private Application app;
    private PanelServer.User member;
    private PanelServer.PanelUser panelUser;

    @Before
    public void setUp() {
        server = TestApp.freshApp();
        app = RuntimeEnvironment.getApplication();
        // The member's login name is the email followed by the app's authentication_namespace
        // string, while EMAIL and PASSWORD are what signIn enters.
        member = server.addMember(EMAIL + app.getString(R.string.authentication_namespace), EMAIL, PASSWORD);
        // Kept so tests can set its referral counters, award it points and build URLs from its
        // identifier.
        panelUser = server.addPanelUser(member, "panel-us", EMAIL, "ACTIVE", 120);
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
    }

    /** Signs in on the launcher screen and follows its routing home. */
    private MainActivity home(Boolean loggedIn) {
        // Null keeps the stored account as sign-in left it; true or false overwrites its loggedIn
        // flag before routing runs, so home starts with that state.
        Activity landing = TestApp.signIn(EMAIL, PASSWORD);
        if (loggedIn != null) {
            UserAccount account = AccountManager.getInstance(app).loadUser();
            account.loggedIn = loggedIn;
            AccountManager.getInstance(app).saveUser(account);
        }
        Activity screen = Start.follow(landing);
        assertTrue(String.valueOf(screen), screen instanceof MainActivity);
        MainActivity main = (MainActivity) screen;
        // Waits until MainActivity has its prizes, so callers do not race the initial load.
        await(() -> main.prizes != null);
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void page(MainActivity main, int position) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
        // Idles the main looper so the page change and anything it posts are applied before the
        // caller reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsShowPointsReferralsAndWeekActivity() {
        panelUser.refCountAllDirect = 6;
        panelUser.refCountMonthDirect = 2;
        panelUser.refCreditAllDirect = 300;
        // The 25 points awarded for a survey bonus show up later as points_week, from_surveys and
        // the +25 entry for Today.
        server.award(panelUser, "BONUS_SURVEY_QUESTION", 25);
        // A 100-point payout for prize 501 made now, which the week tab lists as a $5 gift card at
        // -100.
        PanelServer.Payout payout = new PanelServer.Payout();
        payout.panelUserId = panelUser.identifier;
        payout.amount = 100;
        payout.panelPrizeId = 501;
        payout.createdDate = System.currentTimeMillis();
        server.payouts.add(payout);

        MainActivity main = home(null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Referrals", tabs.getTabAt(1).getText().toString());
        // Advances the main looper four seconds so delayed work finishes before the total is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("145", text(main, R.id.total_points));

        assertEquals("6", text(main, R.id.referral_count_all));
        assertEquals("300", text(main, R.id.points_from_referrals));
        assertEquals("Ambassador", text(main, R.id.rank));
        assertEquals("Rank 3", text(main, R.id.label_rank));
        assertEquals("9", text(main, R.id.invites_to_next_level));

        page(main, 2);
        // The week tab fills asynchronously: one redemption row and seven day rows, the first of
        // which is Today.
        await(() -> ((LinearLayout) main.findViewById(R.id.seven_day_redemption)).getChildCount() == 1
                && ((LinearLayout) main.findViewById(R.id.seven_day_summary)).getChildCount() == 7);
        assertEquals("25", text(main, R.id.points_week));
        assertEquals("25", text(main, R.id.from_surveys));
        View today = ((LinearLayout) main.findViewById(R.id.seven_day_summary)).getChildAt(0);
        assertEquals("Today", ((TextView) today.findViewById(R.id.date)).getText().toString());
        assertEquals("+25", ((TextView) today.findViewById(R.id.points)).getText().toString());
        View redemption = ((LinearLayout) main.findViewById(R.id.seven_day_redemption)).getChildAt(0);
        assertEquals("$5 gift card", ((TextView) redemption.findViewById(R.id.prize)).getText().toString());
        assertEquals("-100", ((TextView) redemption.findViewById(R.id.points)).getText().toString());
    }

    /**
     * Waits for the messaging card to offer the survey with no dismiss button, then taps its
     * action. It builds SurveyActivity from the intent that main started for a result. The intent
     * is only peeked, so the later receiveResult can still consume it.
     */
    private SurveyActivity openSurveyFromCard(MainActivity main) {
        View card = main.findViewById(R.id.flexible_messaging_card);
        await(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("New survey available", text(main, R.id.message_title));
        assertEquals(View.GONE, main.findViewById(R.id.message_dismiss_button).getVisibility());
        main.findViewById(R.id.message_action_button).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        // Gives the survey the do-nothing map through onMapReady.
        survey.onMapReady(map());
        return survey;
    }

    /** The map Play services would hand over (it is absent here): every call does nothing. */
    private static GoogleMap map() {
        ClassLoader loader = HomeTest.class.getClassLoader();
        // A one-element array lets the handler lambda refer to itself, so interface-typed results
        // become further do-nothing proxies.
        InvocationHandler[] nothing = new InvocationHandler[1];
        // Interface returns get a new proxy with the same handler. Primitive returns get that
        // type's default read from a fresh one-element array, for example false for boolean or 0
        // for int. Void and every other type get null.
        nothing[0] = (proxy, method, args) -> method.getReturnType().isInterface()
                ? Proxy.newProxyInstance(loader, new Class<?>[]{method.getReturnType()}, nothing[0])
                : method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null;
        // Passes CameraUpdateFactory.zza a do-nothing ICameraUpdateFactoryDelegate before the map
        // is built.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(loader,
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, nothing[0]));
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(loader,
                new Class<?>[]{IGoogleMapDelegate.class}, nothing[0]));
    }

    private static RecyclerView choices(SurveyActivity survey) {
        shadowOf(Looper.getMainLooper()).idle();
        return survey.findViewById(R.id.question_choice_recyclerview);
    }

    private static String question(SurveyActivity survey) {
        RecyclerView list = choices(survey);
        // Null when the list is absent or empty; otherwise the question text from the list's first
        // child, the header row.
        return list == null || list.getChildCount() == 0 ? null
                : ((TextView) list.getChildAt(0).findViewById(R.id.question)).getText().toString();
    }

    private static CompoundButton choice(SurveyActivity survey, int index) {
        // Adapter position 0 holds the question, so choice index 0 is position 1; a row that is
        // not yet laid out has no holder here.
        View row = choices(survey).findViewHolderForAdapterPosition(index + 1).itemView;
        View button = row.findViewById(R.id.button);
        // Rows with R.id.button use it; otherwise the row's R.id.custom_check is taken as the
        // button.
        return (CompoundButton) (button != null ? button : row.findViewById(R.id.custom_check));
    }

    private static void tap(SurveyActivity survey, int index) {
        choice(survey, index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Looks up the design library's snackbar_text in the window decor; null when no snackbar
        // view is present.
        TextView view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void accountCardOpensAccountSetupAndDismissMovesOn() {
        // With no survey questions on the server and loggedIn false, the card is expected to
        // prompt for account creation instead of a survey.
        server.questions.clear();
        MainActivity main = home(false);
        View card = main.findViewById(R.id.flexible_messaging_card);
        await(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Keep your points safe", text(main, R.id.message_title));
        main.findViewById(R.id.message_action_button).performClick();
        Intent setup = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("open_account_setup_screen", setup.getAction());

        assertEquals("Not now", text(main, R.id.message_dismiss_button));
        main.findViewById(R.id.message_dismiss_button).performClick();
        assertEquals(View.GONE, card.getVisibility());
        // Dismissing stores a time under account_creation_ignore_date in global_preferences; a
        // value above the 0 default shows the dismissal was recorded.
        assertTrue(app.getSharedPreferences("global_preferences", Context.MODE_PRIVATE).getLong("account_creation_ignore_date", 0) > 0);
    }

    @Test
    public void surveyAnswersEachQuestionThenCountsPointsUpAndHomeShowsTotal() {
        // Adds a third question, multiple-choice and worth 5 points, whose last choice, None of
        // the Above, is flagged isLast; it comes after the questions the server already serves.
        server.addQuestion("panel-us", "{identifier: 'q-commute', type: 'MULTIPLE_CHOICE', index: 3, status: 'ACTIVE', role: 'STANDARD',"
                + " description: 'How did you get here?', points: 5, questionChoices: ["
                + "{id: 'n1', index: 0, content: 'Bus', questionIdentifier: 'q-commute'},"
                + "{id: 'n2', index: 1, content: 'Train', questionIdentifier: 'q-commute'},"
                + "{id: 'n3', index: 2, content: 'None of the Above', questionIdentifier: 'q-commute', isLast: true}]}");
        MainActivity main = home(null);
        SurveyActivity survey = openSurveyFromCard(main);

        // Single choice with a location: Next without an answer is refused.
        assertEquals("Did you shop at Pike Place Market today?", question(survey));
        assertEquals(View.VISIBLE, survey.findViewById(R.id.header_container).getVisibility());
        survey.findViewById(R.id.button_next).performClick();
        assertEquals("Please select an answer.", snackbar(survey));
        // Tapping choice 0 and then choice 1 leaves only the second checked, and Next sends it as
        // the first answer.
        tap(survey, 0);
        tap(survey, 1);
        assertFalse(choice(survey, 0).isChecked());
        survey.findViewById(R.id.button_next).performClick();
        // Waits until the next question replaces this one before checking what the server
        // received.
        await(() -> "Where do you usually buy coffee?".equals(question(survey)));
        assertEquals("[No]", server.answers.get(0).choice.toString());

        // Multiple choice with a custom answer, and no location.
        assertEquals(View.GONE, survey.findViewById(R.id.header_container).getVisibility());
        // Choice index 2 is the custom answer row; checking it with empty text makes Next refuse.
        tap(survey, 2);
        survey.findViewById(R.id.button_next).performClick();
        assertEquals("Please enter an answer.", snackbar(survey));
        ((TextView) choices(survey).findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.custom_text)).setText("Farmers market");
        tap(survey, 0);
        survey.findViewById(R.id.button_next).performClick();
        await(() -> "How did you get here?".equals(question(survey)));
        assertTrue(server.answers.get(1).choice.contains("A coffee chain"));
        assertTrue(server.answers.get(1).attribute.toString().contains("Farmers market"));

        // None of the Above excludes the other choices.
        tap(survey, 0);
        tap(survey, 2);
        assertFalse(choice(survey, 0).isChecked());
        tap(survey, 1);
        assertFalse(choice(survey, 2).isChecked());
        survey.findViewById(R.id.button_next).performClick();
        // Waits for the finished view with its done button.
        await(() -> survey.findViewById(R.id.done_button) != null);
        assertEquals("[Train]", server.answers.get(2).choice.toString());
        // Advances four seconds so the delayed point total settles before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("140", text(survey, R.id.points));

        survey.findViewById(R.id.done_button).performClick();
        assertTrue(survey.isFinishing());
        // Takes the intent that main started for a result and delivers the survey's result code
        // and data to main, as the framework would on return.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        // Back on the first tab, the total matches what the survey showed.
        page(main, 0);
        assertEquals("140", text(main, R.id.total_points));
    }

    @Test
    public void aDebugQuestionIsShownButItsAnswerIsNotSent() {
        // A question with role DEBUG-TEST is served and shown like any other.
        server.addQuestion("panel-us", "{identifier: 'q-debug', type: 'SINGLE_CHOICE', index: 0, status: 'ACTIVE', role: 'DEBUG-TEST',"
                + " description: 'Debug question?', questionChoices: [{id: 'd1', index: 0, content: 'Yes', questionIdentifier: 'q-debug'}]}");
        SurveyActivity survey = openSurveyFromCard(home(null));
        assertEquals("Debug question?", question(survey));
        String fetch = "GET /api/v2/panel_user/" + panelUser.identifier + "/survey_question";
        // Counts survey fetches before answering, so the wait below knows when the client has
        // moved on and fetched again.
        long fetched = server.requests.stream().filter(fetch::equals).count();
        tap(survey, 0);
        survey.findViewById(R.id.button_next).performClick();
        // A new fetch means answering has finished, so the check for an absent POST below is not
        // made too early.
        await(() -> server.requests.stream().filter(fetch::equals).count() > fetched);
        assertFalse(server.requests.toString(), server.requests.contains("POST /api/v2/panel_user/" + panelUser.identifier + "/survey_question"));
    }

    private Intent shareFromReferralsTab(MainActivity main) {
        // Page 1 is the referrals tab; add_referral first shows an explanation dialog, and the
        // share starts only after that dialog is dismissed.
        page(main, 1);
        main.findViewById(R.id.add_referral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.findViewById(R.id.dismiss_button).performClick();
        // The share starts asynchronously, so this waits for any started activity.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent wrapped in the chooser, which carries the share text.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void referralShareExplainsFirstThenSharesTinyCcLink() {
        MainActivity main = home(null);
        Intent share = shareFromReferralsTab(main);
        String longUrl = "https://almeren.example/join?panel=panel-us&referrer=" + panelUser.identifier;
        // The share must create exactly one short link, mapping its hash to the long join URL for
        // this referrer.
        assertEquals(1, server.shortLinks.size());
        String hash = server.shortLinks.keySet().iterator().next();
        assertEquals(longUrl, server.shortLinks.get(hash));
        // The shared text ends with the server's own short-link path: base plus t/ plus the hash.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.base() + "t/" + hash));
    }

    @Test
    public void referralShareFallsBackToLongLinkWhenTinyCcFails() {
        // Every hash tiny.cc could hand out is taken, so it answers with an error for the URL.
        for (int i = 0; i < 100000; i++) {
            // Keys are i written in base 36, so 35 gives z and 36 gives 10, covering every key of
            // up to three base-36 digits plus some of four.
            server.shortLinks.put(Long.toString(i, 36), "https://elsewhere.example/");
        }
        MainActivity main = home(null);
        Intent share = shareFromReferralsTab(main);
        // With no short link available, the share text ends with the full join URL instead.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://almeren.example/join?panel=panel-us&referrer=" + panelUser.identifier));
    }
}
