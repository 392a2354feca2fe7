/*
 * Robolectric tests for prize redemption opened from the home screen's Redeem button. setUp seeds
 * the server with a verified member holding 200 points and accepts the EULA; redeemFromHome signs
 * in, follows the landing screen to MainActivity, taps Redeem and builds RedemptionActivity from
 * the intent started for a result. Helpers read prize names below the list's header rows, tap rows
 * and bottom-bar tabs and store recipient details through AccountManager, while Start.idle and
 * await let server calls finish. Tests check the fragment on top of redemption_container and what
 * the server recorded in payouts and emailVerifications.
 */
package com.almeren.client.fragments.redemption;

import static com.almeren.client.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almeren.client.TestApp;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.activities.RedemptionActivity;
import com.almeren.client.android.EulaManager;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.settings.SetupAccountFragment;
import com.almeren.client.model.Prize;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Prize redemption from home (Redeem on the points tab) against the server stand-in.
 * The member has 200 points; the seed's prizes are a draw entry (20, sweepstakes, name and
 * address), a gift card (100, featured, name) and airline miles (250, mileage number and name).
 */
@RunWith(RobolectricTestRunner.class)
public class RedemptionTest {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret12";
    private PanelServer server;
    private Application app;
    private PanelServer.User member;
    private PanelServer.PanelUser panelUser;
    private MainActivity main;
    private Intent redemptionIntent;

    @Before
    public void setUp() {
        server = TestApp.freshApp();
        app = RuntimeEnvironment.getApplication();
        // The account id is the email followed by the app's authentication_namespace string.
        member = server.addMember(EMAIL + app.getString(R.string.authentication_namespace), EMAIL, PASSWORD);
        member.emailVerified = true;
        // 200 points: every cost, greying and remaining-points assertion below is worked from this
        // balance.
        panelUser = server.addPanelUser(member, "panel-us", EMAIL, "ACTIVE", 200);
        EulaManager.getInstance(app).setOptInStatus(EulaManager.OptInStatus.ACCEPTED);
    }

    /** The member starts the app, signs in on the launcher's sign-in screen, and taps Redeem at home. */
    private RedemptionActivity redeemFromHome() {
        Activity landing = TestApp.signIn(EMAIL, PASSWORD);
        main = (MainActivity) Start.follow(landing);
        View redeem = main.findViewById(R.id.button_redeem);
        await(() -> redeem.isShown());
        redeem.performClick();
        // The intent is kept so the redemption result can be delivered back to main at the end of
        // a test.
        redemptionIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup().visible() brings the screen to resumed with an attached window, so views report
        // as shown and the snackbar can be found in the decor view.
        RedemptionActivity redemption = Robolectric.buildActivity(RedemptionActivity.class, redemptionIntent).setup().visible().get();
        Start.idle();
        return redemption;
    }

    private static Fragment top(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.redemption_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Rows below getHeaderViewsCount are headers, such as the featured pager at position 0, so
        // counting starts after them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((Prize) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps the list row of the named prize. */
    private static void open(RedemptionActivity redemption, String name) {
        ListView list = redemption.findViewById(R.id.prize_list);
        // Position adds the header count to the prize index: with one header, "500 airline miles"
        // at index 2 is position 3.
        int position = list.getHeaderViewsCount() + names(list).indexOf(name);
        // A row view is built and passed to performItemClick so the list's item listener runs as
        // it would on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Start.idle();
    }

    private static void tab(RedemptionActivity redemption, int index) {
        ((ViewGroup) redemption.findViewById(R.id.prize_type_bottombar)).getChildAt(index).performClick();
        Start.idle();
    }

    private void storeDetails(String street1) {
        AccountManager accounts = AccountManager.getInstance(app);
        UserAccount details = new UserAccount();
        details.firstName = "Ann";
        details.lastName = "Lee";
        details.street1 = street1;
        details.city = "Seattle";
        details.state = "WA";
        details.zipCode = "98101";
        accounts.saveUser(UserAccount.merge(accounts.loadUser(), details));
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Dispatches one touch event at (0, 0) with the given action, used to end a long press with UP
     * or CANCEL.
     */
    private static void release(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void prizeListIsSortedGreyedFeaturedAndFilteredByTabs() {
        RedemptionActivity redemption = redeemFromHome();
        ListView list = redemption.findViewById(R.id.prize_list);

        assertEquals("200 points available", text(redemption, R.id.points_available));
        // Ordered by cost: 20, 100, 250.
        assertEquals(List.of("Weekend trip draw", "$5 gift card", "500 airline miles"), names(list));
        int grey = ContextCompat.getColor(app, R.color.gray188);
        View miles = list.getAdapter().getView(3, null, list);
        View card = list.getAdapter().getView(2, null, list);
        // Miles cost 250, more than the 200 available, so their cost is grey; the gift card at 100
        // is affordable and not grey.
        assertEquals(grey, ((TextView) miles.findViewById(R.id.prize_cost)).getCurrentTextColor());
        assertNotEquals(grey, ((TextView) card.findViewById(R.id.prize_cost)).getCurrentTextColor());
        ViewPager featured = (ViewPager) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        // The featured header pages through one prize, the gift card.
        assertEquals(1, featured.getAdapter().getCount());

        // Tab 1 keeps only the sweepstakes entry and hides the featured pager; tab 2 keeps the
        // other two.
        tab(redemption, 1);
        assertEquals(List.of("Weekend trip draw"), names(list));
        assertEquals(View.GONE, featured.getVisibility());
        tab(redemption, 2);
        assertEquals(List.of("$5 gift card", "500 airline miles"), names(list));

        // An unaffordable prize shows the not-enough-points snackbar and leaves the selection
        // screen on top.
        open(redemption, "500 airline miles");
        TextView snackbar = redemption.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.prize_list_error_not_enough_points), snackbar.getText().toString());
        assertTrue(top(redemption) instanceof PrizeSelectionFragment);
    }

    @Test
    public void quantityWithinPointsThenRedeemClaimsAndHomeShowsLoweredPoints() {
        RedemptionActivity redemption = redeemFromHome();
        storeDetails("1 Pike St");
        open(redemption, "Weekend trip draw");
        View plus = redemption.findViewById(R.id.quantity_increment);
        View minus = redemption.findViewById(R.id.quantity_decrement);

        plus.performClick();
        assertEquals("2", text(redemption, R.id.quantity));
        // Quantity 2 at 20 points: total 40, remaining 200 − 40 = 160.
        assertEquals("40", text(redemption, R.id.total_cost));
        assertEquals("160", text(redemption, R.id.points_remaining));
        minus.performClick();
        minus.performClick();
        // Two decrements from 2 end at 1, so the quantity stops at 1.
        assertEquals("1", text(redemption, R.id.quantity));
        // A long press repeats every 200 ms until the finger lifts.
        plus.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        release(plus, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The long press raised quantity from 1 to 4; the extra 1000 ms after release added
        // nothing, so 4 × 20 = 80 and 200 − 80 = 120 remain.
        assertEquals("4", text(redemption, R.id.quantity));
        assertEquals("120", text(redemption, R.id.points_remaining));
        // A long press that the scrolling parent takes over ends with a cancel: the repeat stops too.
        minus.performLongClick();
        release(minus, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The cancelled long press left the quantity unchanged at 4.
        assertEquals("4", text(redemption, R.id.quantity));

        redemption.findViewById(R.id.button_action).performClick();
        await(() -> top(redemption) instanceof PrizeClaimedFragment);
        // The server recorded one payout of quantity 4, with first and last name joined by a
        // colon.
        assertEquals(1, server.payouts.size());
        assertEquals(4, server.payouts.get(0).quantity);
        assertEquals("Ann:Lee", server.payouts.get(0).name);
        assertEquals(120, shadowOf(redemption).getResultIntent().getIntExtra("NEW_POINT_TOTAL", -1));

        redemption.findViewById(R.id.button_done).performClick();
        assertTrue(redemption.isFinishing());
        // The finished screen's result is handed to main by hand, so home can update its points
        // from NEW_POINT_TOTAL.
        shadowOf(main).receiveResult(redemptionIntent, shadowOf(redemption).getResultCode(), shadowOf(redemption).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(() -> "120".equals(text(main, R.id.total_points)));
    }

    @Test
    public void prizesTheScreenFetchesItselfAreFilteredByTabs() {
        redeemFromHome();
        // Built directly with ALL_PRIZES and no prize list, so the screen fetches prizes itself;
        // the wait ends once the three seed prizes have loaded.
        RedemptionActivity redemption = Robolectric.buildActivity(RedemptionActivity.class,
                RedemptionActivity.createIntent(main, RedemptionActivity.PrizeScreenType.ALL_PRIZES, null)).setup().visible().get();
        ListView list = redemption.findViewById(R.id.prize_list);
        await(() -> list.getAdapter() != null && names(list).size() == 3);

        tab(redemption, 1);
        assertEquals(List.of("Weekend trip draw"), names(list));
    }

    @Test
    public void unverifiedEmailOffersTheVerificationEmail() {
        // Set before sign-in so the member is reported unverified.
        member.emailVerified = false;
        RedemptionActivity redemption = redeemFromHome();
        storeDetails(null);
        open(redemption, "$5 gift card");

        redemption.findViewById(R.id.button_action).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The wait skips the progress dialog; the positive button on the real dialog asks the
        // server for the verification email, and no payout is made.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.emailVerifications.contains(EMAIL));
        assertTrue(server.payouts.isEmpty());
    }

    @Test
    public void recipientDetailsAreRequiredSavedAndRedeemed() {
        // A second member owns this email, so entering it later must fail as already claimed.
        server.addMember("bob@example.com" + app.getString(R.string.authentication_namespace), "bob@example.com", "secret34");
        RedemptionActivity redemption = redeemFromHome();
        open(redemption, "$5 gift card");
        redemption.findViewById(R.id.button_action).performClick();
        Start.idle();
        assertTrue(top(redemption) instanceof PrizeRecipientInfoFragment);
        // The gift card asks only for a name, so the street field stays hidden.
        assertEquals(View.GONE, redemption.findViewById(R.id.street1).getVisibility());

        // Submitting the empty form shows an error naming the invalid first name.
        redemption.findViewById(R.id.button_redeem).performClick();
        Start.idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .contains(app.getString(R.string.invalid_first_name)));
        error.dismiss();

        type(redemption, R.id.first_name, "Ann");
        type(redemption, R.id.last_name, "Lee");
        type(redemption, R.id.email, "bob@example.com");
        redemption.findViewById(R.id.button_redeem).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(app.getString(R.string.error_email_claimed_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the claimed-email error the button is enabled again so the member can retry.
        assertTrue(redemption.findViewById(R.id.button_redeem).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        type(redemption, R.id.email, EMAIL);
        redemption.findViewById(R.id.button_redeem).performClick();
        await(() -> top(redemption) instanceof PrizeClaimedFragment);
        // Redeeming with the member's own email succeeds and saves the entered first name locally.
        assertEquals("Ann", AccountManager.getInstance(app).loadUser().firstName);
        assertEquals("Ann:Lee", server.payouts.get(0).name);
    }

    @Test
    public void memberWithoutEmailAndPasswordIsSentToAccountSetup() {
        RedemptionActivity redemption = redeemFromHome();
        AccountManager accounts = AccountManager.getInstance(app);
        UserAccount anonymous = accounts.loadUser();
        // Marking the stored account logged out sends redemption to account setup rather than to
        // the server.
        anonymous.loggedIn = false;
        accounts.saveUser(anonymous);
        open(redemption, "$5 gift card");

        redemption.findViewById(R.id.button_action).performClick();
        Start.idle();
        assertTrue(top(redemption) instanceof SetupAccountFragment);
        assertTrue(server.payouts.isEmpty());
    }

    @Test
    public void redeemMoreReturnsToTheListWithThePointsLeft() {
        RedemptionActivity redemption = redeemFromHome();
        storeDetails(null);
        open(redemption, "$5 gift card");
        redemption.findViewById(R.id.button_action).performClick();
        await(() -> top(redemption) instanceof PrizeClaimedFragment);

        // Redeem more on the claimed screen returns to selection with 200 − 100 = 100 points; back
        // then finishes the screen.
        redemption.findViewById(R.id.button_redeem).performClick();
        Start.idle();
        assertTrue(top(redemption) instanceof PrizeSelectionFragment);
        assertEquals("100 points available", text(redemption, R.id.points_available));
        redemption.onBackPressed();
        assertTrue(redemption.isFinishing());
    }
}
