/*
 * Builds the single optional account-creation prompt and remembers when it was dismissed, so that
 * it stays hidden for a day. fetchMessages reads the current user and a timestamp from the
 * "global_preferences" store, builds at most one message, and passes it through deliverResults
 * with an empty error list before returning. dismiss writes the current time to that same
 * timestamp key, and the next fetchMessages compares against that stored time.
 */
package com.almeren.client.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.almeren.client.charity.R;
import com.almeren.client.model.UserAccount;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides messages for account creation and handles boundaries for creating prompts for the user.
 * 
 *
 */
final class AccountCreationProvider extends MessageProvider {

    public AccountCreationProvider(final Context context) {
        // Only the application context is passed on, so the provider keeps no reference to the
        // caller's activity.
        super(context.getApplicationContext());
    }

    @Override
    public final void fetchMessages() {
        final List<Message> messages = new ArrayList<>();
        final UserAccount user = AccountManager.getInstance(context).loadUser();
        boolean showMessage = false;
        final long now = System.currentTimeMillis();

        final SharedPreferences globalPreferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
        // Defaults to 0 when the prompt was never dismissed, so the time test below passes on
        // first use.
        long accountMessageLastDate = globalPreferences.getLong("account_creation_ignore_date", 0);

        // Decide if we can show the message or not.
        if ((user == null || Boolean.FALSE.equals(user.loggedIn))      // If the user doesn't exist, or it's not logged in
                && (now - DateUtils.DAY_IN_MILLIS) >= accountMessageLastDate /* And it was last dismissed more than 24 hours ago */ ) {
            // Boolean.FALSE.equals treats a null loggedIn as not matching, so such a user gets no
            // prompt. Example: if the prompt was dismissed at time t, it shows again once now
            // reaches t + 86,400,000 ms, because the test uses >=.
            showMessage = true;
        }

        if (showMessage) {
            // Priority 5 sorts this prompt after the survey message (priority 60), because higher
            // priorities come first in Message.compareTo.
            Message message = new Message<>()
                    .setId("createAccountFMACardID")
                    .setTitle(context.getString(R.string.create_account_fma_title))
                    .setContent(context.getString(R.string.create_account_fma_content))
                    .setActionButtonTitle(context.getString(R.string.create_account_button))
                    .setDismissButtonTitle(context.getString(R.string.ignore_account_creation_button))
                    .setRemoteImageSrc(null)
                    .setLocalImageId(R.drawable.fma_createaccount)
                    .setProviderType(MessageProviderType.ACCOUNT_CREATION)
                    .setActionType(Message.MessageActionType.CREATE_ACCOUNT)
                    .setPriority(5);

            //Fill in analytics object
            final AnalyticsEvent actionEvent = new AnalyticsEvent();
            actionEvent.category = context.getResources().getString(R.string.analytics_category_points);
            actionEvent.action = context.getResources().getString(R.string.analytics_action_create_account_selected);
            message.setActionAnalytics(actionEvent);

            final AnalyticsEvent dismissalEvent = new AnalyticsEvent();
            dismissalEvent.category = context.getResources().getString(R.string.analytics_category_points);
            dismissalEvent.action = context.getResources().getString(R.string.analytics_action_ignore_account_creation_selected);
            message.setDismissalAnalytics(dismissalEvent);

            messages.add(message);
        }

        // This call is reached whether or not a message was built, so MessageManager hears back
        // from this provider and can mark it idle.
        deliverResults(messages, Collections.emptyList());
    }

    @Override
	public final boolean dismiss() {
        long now = System.currentTimeMillis();
        final SharedPreferences globalPreferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new time for the next fetchMessages.
        globalPreferences.edit()
                .putLong("account_creation_ignore_date", now)
                .apply();
        // Reports success as soon as the write is queued.
        return true;
	}


}
