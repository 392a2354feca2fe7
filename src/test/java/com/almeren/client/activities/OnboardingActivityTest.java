/*
 * Launches a fresh install into onboarding through Start.launch and exercises its pages, state
 * restore and EULA dialog. setUp gives each test a new PanelServer and the launched onboarding
 * activity. answerEula jumps to the last page, answers the dialog and follows the routing that
 * results, and dotSelected reads the paging indicator's drawables. The accept test then polls the
 * server until the device user is registered, before firing the agent alarm and running
 * PlacedService by hand.
 */
package com.almeren.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.almeren.client.TestApp;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.persistent.PlacedReceiver;
import com.almeren.client.android.persistent.PlacedService;
import com.almeren.client.charity.R;
import com.almeren.client.widgets.PagingIndicator;
import com.almeren.server.PanelServer;
import com.almeren.server.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Onboarding as a fresh install reaches it from the launcher, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    private PanelServer server;
    private Activity onboarding;

    @Before
    public void setUp() {
        server = TestApp.freshApp();
        onboarding = Start.launch();
    }

    private boolean dotSelected(int index) {
        PagingIndicator indicator = onboarding.findViewById(R.id.onboarding_indicator);
        ImageView dot = (ImageView) indicator.getChildAt(index);
        // A dot counts as selected only when its drawable was created from
        // R.drawable.dot_selected.
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_selected;
    }

    /** Goes to the last page and answers the EULA dialog it asks for. */
    private Activity answerEula(int button) {
        ViewPager pager = onboarding.findViewById(R.id.onboarding_pager);
        // Jumps straight to the last page, at count minus one, without animation, so Next asks for
        // the EULA.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        onboarding.findViewById(R.id.onboarding_next).performClick();
        Start.idle();
        Dialog eula = ShadowDialog.getLatestDialog();
        eula.findViewById(button).performClick();
        // Idles at most 40 times while waiting for onboarding to finish; a decline leaves it open,
        // so the bound keeps that case from looping forever.
        for (int i = 0; i < 40 && !onboarding.isFinishing(); i++) {
            Start.idle();
        }
        return Start.follow(onboarding);
    }

    @Test
    public void pagesShowTheirCardsTrackTheirLinksAndSwipingMovesTheIndicator() {
        assertTrue(Start.texts(onboarding).contains("Earn points where you go"));
        assertTrue(dotSelected(0));
        TextView message = onboarding.findViewById(R.id.onboarding_card_message);
        Spanned text = (Spanned) message.getText();
        // Clicks the first clickable span in the card message, which should log the points-program
        // analytics event.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.contains("View Points Program")));

        ((ViewPager) onboarding.findViewById(R.id.onboarding_pager)).setCurrentItem(1, false);
        Start.idle();

        assertTrue(Start.texts(onboarding).contains("Invite your friends"));
        assertTrue(dotSelected(1));
        assertFalse(dotSelected(0));
    }

    @Test
    public void recreatedOnboardingShowsItsCardsAgain() {
        Bundle state = new Bundle();
        // Saves the running activity's state into a bundle, then builds a second
        // OnboardingActivity from the same intent and restores it from that bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(onboarding, state);
        Activity recreated = Robolectric.buildActivity(OnboardingActivity.class, onboarding.getIntent()).setup(state).get();
        Start.idle();

        assertTrue(Start.texts(recreated).contains("Earn points where you go"));
    }

    @Test
    public void acceptingTheEulaRegistersTheDeviceAndRoutesToLanding() throws Exception {
        Activity next = answerEula(R.id.btn_accept);

        assertTrue(next instanceof LandingActivity);
        assertTrue(EulaManager.isAcceptedFor(RuntimeEnvironment.getApplication()));
        // Registration happens asynchronously, so this polls for up to 40 idle passes until the
        // server holds a device user.
        for (int i = 0; i < 40 && server.users.values().stream().noneMatch(u -> u.deviceUser); i++) {
            Start.idle();
        }
        assertEquals(1, server.users.values().stream().filter(u -> u.deviceUser).count());

        // The start created the manifest's providers: the agent and diagnostics alarms are set, and
        // the agent alarm's cycle stores its rows and syncs them for the device user.
        TestApp.alarm("com.almeren.client.android.persistent.ACTION_START_DIAGNOSTICS");
        TestApp.alarm(PlacedReceiver.ACTION_START_AGENT).operation.send();
        Start.idle();
        // Builds PlacedService and calls onHandleWork directly, so the rows stored by the alarm
        // cycle are synced before server.syncs is read.
        Robolectric.buildService(PlacedService.class).create().get()
                .onHandleWork(new Intent(RuntimeEnvironment.getApplication(), PlacedService.class));
        PanelServer.Sync sync = server.syncs.get(0);
        // The first sync must belong to the device user registered above and carry a non-empty
        // event array.
        assertEquals(server.users.values().stream().filter(u -> u.deviceUser).findFirst().get().id, sync.userId);
        assertTrue(sync.body.toString(), sync.body.getAsJsonArray("event").size() > 0);
    }

    @Test
    public void decliningTheEulaKeepsTheAppOnOnboarding() {
        Activity next = answerEula(R.id.btn_cancel);

        assertTrue(next instanceof OnboardingActivity);
        assertFalse(EulaManager.isAcceptedFor(RuntimeEnvironment.getApplication()));
        assertTrue(EulaManager.isDeclinedFor(RuntimeEnvironment.getApplication()));
    }
}
