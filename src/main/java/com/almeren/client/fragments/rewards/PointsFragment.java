/*
 * Shows the panel user's point total, a single message card and a redeem button, and refreshes
 * them through updateUI. The total on screen is kept as an int in the points view's tag. It is
 * seeded from saved state or the global_preferences cache, and updateUI animates from that tag to
 * the user's current points before storing the new total in both places. Message cards come from
 * MessageManager on user-initiated refreshes, and refreshMessageCard shows the first message with
 * a handled action. A survey card starts SurveyActivity with request code 1, and onActivityResult
 * reads the user it returns.
 */
package com.almeren.client.fragments.rewards;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.activities.RedemptionActivity;
import com.almeren.client.activities.SettingsActivity;
import com.almeren.client.activities.SurveyActivity;
import com.almeren.client.charity.R;
import com.almeren.client.messaging.Message;
import com.almeren.client.messaging.MessageListener;
import com.almeren.client.messaging.MessageManager;
import com.almeren.client.messaging.MessageProvider;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Question;
import com.almeren.client.util.AnalyticsEvent;
import com.almeren.client.util.DeviceIdentity;
import com.almeren.client.util.NetworkUtils;
import com.almeren.client.widgets.MessageCardView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Show the user's points, a message card and a button to redeem points.
 */
public class PointsFragment extends BaseRefreshFragment
{
    private static final String LOG_TAG = "b";

    /**
     * Key used both for the saved-instance bundle and for the global_preferences cache, so either
     * source yields the last total shown.
     */
    private static final String USER_CACHE_CURRENT_POINTS = "USER_CACHE_CURRENT_POINTS";

    private TextView pointsView;
    private Button redeemButton;
    private MessageCardView messageCard;

    private PanelUser user;
    private NumberFormat numberFormat;

    /**
     * Messages delivered by the last MessageManager refresh; entries are removed as they are
     * dismissed or found unusable, and currentMessage is the one on the card, or null when none
     * qualifies.
     */
    private List<Message> messages;
    private Message currentMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        View view = inflater.inflate(R.layout.fragment_points, container, false);
        pointsView = (TextView) view.findViewById(R.id.total_points);
        messageCard = (MessageCardView) view.findViewById(R.id.flexible_messaging_card);
        numberFormat = NumberFormat.getNumberInstance();

        Typeface numberFont = Typeface.createFromAsset(getResources().getAssets(),
                getString(R.string.points_font));
        pointsView.setTypeface(numberFont);

        int points;

        // Saved state takes priority over the preference cache; with neither set the total starts
        // at 0, so the first updateUI counts up from 0 to the user's points.
        if (state != null)
        {
            points = state.getInt(USER_CACHE_CURRENT_POINTS);
        }
        else
        {
            points = getActivity()
                    .getSharedPreferences("global_preferences", Context.MODE_PRIVATE)
                    .getInt(USER_CACHE_CURRENT_POINTS, 0);
        }

        // The tag must hold an Integer before onSaveInstanceState or updateUI unbox it.
        pointsView.setTag(points);

        pointsView.setText(NumberFormat.getNumberInstance().format(points));

        redeemButton = (Button) view.findViewById(R.id.button_redeem);

        redeemButton.setOnClickListener(this::onRedeemClick);

        // Passes false, so building the view requests no user or message reload.
        updateUI(false);
        return view;
    }

    private void onRedeemClick(View v)
    {
        trackEvent(R.string.analytics_category_points, R.string.analytics_action_redeem_now);
        ((MainActivity) getActivity()).startRedemption(user,
                RedemptionActivity.PrizeScreenType.ALL_PRIZES);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(USER_CACHE_CURRENT_POINTS, (Integer) pointsView.getTag());
    }

    /**
     * Show the points of the returned user, or reload the user when no data came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the survey started in onSurveyClick; other codes and non-OK
        // results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            // With no result data the user is reloaded through the activity instead of being read
            // from the intent.
            if (data == null)
            {
                ((MainActivity) getActivity()).loadPanelUser();
            }
            else
            {
                PanelUser panelUser = (PanelUser) data.getSerializableExtra("extra_panel_user");
                if (panelUser != null)
                {
                    user = panelUser;
                    MainActivity activity = (MainActivity) getActivity();
                    // Stores the returned user globally and tells the activity's pager adapter
                    // that its data changed.
                    DeviceIdentity.setPanelUser(user);
                    activity.pagerAdapter.notifyDataSetChanged();

                    pointsView.setText(numberFormat.format((int) user.getPoints()));
                    // The tag is set without animating, so the next updateUI animates only if the
                    // global user's points differ from this value.
                    pointsView.setTag((int) user.getPoints());
                }

                if (data.getBooleanExtra("extra_redeem_now", false))
                {
                    // Simulates a redeem tap, which records analytics and starts redemption with
                    // the current user.
                    redeemButton.callOnClick();
                }
            }
        }
    }

    @Override
    protected final void updateUI(boolean isSwipeRefresh)
    {
        // Both guards turn the call into a logged no-op when the fragment is detached or its views
        // do not exist yet.
        if (!isAdded())
        {
            Crashlytics.log(Log.VERBOSE, LOG_TAG, "Points fragment is not currently added to its" +
                    " activity. Skipping refresh.");
        }
        else if (pointsView == null)
        {
            Crashlytics.log(Log.VERBOSE, LOG_TAG, "Points fragment has no view. Skipping " +
                    "updateUI.");
        }
        else
        {
            user = DeviceIdentity.getPanelUser();
            // Runs before the null check, so a missing user still hides the redeem button and
            // triggers a reload.
            updateRedeemButton();

            if (user == null)
            {
                Crashlytics.log(Log.VERBOSE, LOG_TAG, "PanelUser is null. Skipping updateUI.");
            }
            else
            {
                // Example: with 1200 in the tag and a user holding 1500 points, the cache and the
                // tag become 1500 at once, and the text counts up from 1200 to 1500 over 3000 ms.
                int startValue = (int) pointsView.getTag();
                int endValue = (int) user.getPoints();

                // Cache the new point total as the starting value for later animations.
                getActivity()
                        .getSharedPreferences("global_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putInt(USER_CACHE_CURRENT_POINTS, endValue)
                        .apply();

                pointsView.setTag(endValue);

                // Update point values.
                // If old value is the same as new value, don't animate.
                if (startValue == endValue)
                {
                    pointsView.setText(numberFormat.format(endValue));
                }
                else
                {
                    ValueAnimator pointsAnimation = ValueAnimator.ofInt(startValue, endValue);
                    pointsAnimation.setDuration(3000L);
                    pointsAnimation.addUpdateListener(this::showAnimatedPoints);
                    pointsAnimation.start();
                }

                // Update user info if this was user initiated.
                if (isSwipeRefresh)
                {
                    ((MainActivity) getActivity()).loadPanelUser();
                    loadMessages();
                }
            }
        }
    }

    private void showAnimatedPoints(ValueAnimator animation)
    {
        // getAnimatedValue returns the interpolated Integer for the current frame, which is
        // formatted with the locale's digit grouping.
        pointsView.setText(numberFormat.format(animation.getAnimatedValue()));
    }

    private void loadMessages()
    {
        MessageManager.getInstance(getActivity()).refresh(new MessageListener(
                (BaseActivity) getActivity())
        {
            // Called with the refreshed messages and any errors; super handles the errors first,
            // then the fragment keeps the list and picks the card again.
            @Override
            public final void handleErrors(List<Message> messages, List<Throwable> errors)
            {
                super.handleErrors(messages, errors);

                PointsFragment.this.messages = messages;
                refreshMessageCard();
            }
        });
    }

    private void refreshMessageCard()
    {
        // Select a message.
        currentMessage = null;

        View.OnClickListener listener = null;

        final View.OnClickListener dismissListener = this::onDismissClick;

        int i = 0;
        // Scans in list order and stops at the first message whose action type is handled; with
        // [other, TAKE_SURVEY, DISMISS], index 0 is cleared by the default branch and index 1 is
        // chosen. A null list or no match leaves both currentMessage and listener null.
        while ((messages != null && currentMessage == null) && i < messages.size())
        {
            currentMessage = messages.get(i);

            switch (currentMessage.getActionType())
            {
                case CREATE_ACCOUNT:
                    listener = this::onCreateAccountClick;
                    break;

                case TAKE_SURVEY:
                    listener = this::onSurveyClick;
                    break;

                case DISMISS:
                    listener = dismissListener;
                    break;

                default:
                    currentMessage = null;
                    break;
            }

            i++;
        }

        messageCard.loadMessage(currentMessage);

        // The card body and its action button share one listener, which is null when no message is
        // shown; the dismiss button always gets dismissListener.
        messageCard.setOnClickListener(listener);
        messageCard.setActionButtonOnClickListener(listener);
        messageCard.setDismissButtonOnClickListener(dismissListener);

        // Show/hide the card
        messageCard.setVisibility(currentMessage != null ? View.VISIBLE : View.GONE);

        // Impression analytics are sent each time a card is picked, including when a dismissal
        // brings up the next one.
        if (currentMessage != null && currentMessage.getImpressionAnalytics() != null)
        {
            AnalyticsEvent event = currentMessage.getImpressionAnalytics();
            trackEvent(event.category, event.action, event.label);
        }
    }

    private void onDismissClick(View v)
    {
        // Remove from message manager through the message's provider.
        MessageManager messageManager = MessageManager.getInstance(getActivity());
        boolean success = false;

        // The provider is looked up by the message's provider type; without a registered provider
        // the tap does nothing and the card stays.
        MessageProvider provider = messageManager.providers.get(currentMessage
                                                                        .getProviderType());
        if (provider != null)
        {
            provider.dismiss();
            // The message is removed from the manager's list here and, below, from this fragment's
            // own list.
            messageManager.messages.remove(currentMessage);
            success = true;
        }

        if (success)
        {
            // Track the dismissal and show the next message.
            trackEvent(currentMessage.getDismissalAnalytics());
            messages.remove(currentMessage);
            // Running the selection again shows the next handled message or hides the card.
            refreshMessageCard();
        }
    }

    private void onSurveyClick(View v)
    {
        // A TAKE_SURVEY card whose payload is not a Question is dropped, and the next message is
        // picked instead.
        if (currentMessage.getPayload() instanceof Question)
        {
            Question question = (Question) currentMessage.getPayload();

            if (!NetworkUtils.isNetworkAvailable(getActivity()))
            {
                showError(R.string.no_connection_message);
            }
            else
            {
                if (user != null && question != null)
                {
                    trackEvent(currentMessage.getActionAnalytics());
                    // Request code 1 routes the survey's result back to onActivityResult.
                    startActivityForResult(
                            SurveyActivity.createIntent(getActivity(),
                                    SurveyActivity.SurveyType.API,
                                    user,
                                    question),
                            1);
                }
                else
                {
                    showError(R.string.unknown_error);
                    Crashlytics.logException(new IllegalStateException(String.format(Locale.US,
                            "Survey clicked but panelUser or question is null (panelUser = %s, " +
                            "question = %s)",
                            user != null ? user.toString() : "null",
                            question != null ? question.toString() : "null")));
                }
            }
        }
        else
        {
            Crashlytics.log(Log.ERROR, LOG_TAG, "Expected a Question, but message payload was " +
                    "something else.  Removing from list.");
            messages.remove(currentMessage);
            refreshMessageCard();
        }
    }

    private void onCreateAccountClick(View v)
    {
        trackEvent(currentMessage.getActionAnalytics());
        startActivity(SettingsActivity.createIntent(getActivity(),
                "open_account_setup_screen"));
    }

    /**
     * Skips null events, since a message's action or dismissal analytics may be absent; otherwise
     * it forwards the category, action and label.
     */
    private static void trackEvent(AnalyticsEvent event)
    {
        if (event != null)
        {
            trackEvent(event.category, event.action, event.label);
        }
    }

    private void updateRedeemButton()
    {
        MainActivity activity = (MainActivity) getActivity();
        // The button is usable only when both the user and the activity's prizes are loaded; an
        // ineligible user still gets an enabled button, drawn at half opacity.
        if (user != null && activity.prizes != null)
        {
            redeemButton.setEnabled(true);

            redeemButton.setVisibility(View.VISIBLE);
            redeemButton.setAlpha(user.isIneligible() ? 0.5f : 1.0f);
        }
        else
        {
            redeemButton.setEnabled(false);
            // INVISIBLE rather than GONE keeps the button's space in the layout while the activity
            // is asked to reload the panel user.
            redeemButton.setVisibility(View.INVISIBLE);

            activity.loadPanelUser();
        }
    }
}
