/*
 * Handles the TinyCC shortening result for one share request and passes a link on to the listener
 * in every branch. A non-empty reply that differs from the long URL is cached in the fragment's
 * preferences under the user's id, together with the expiry fixed when the request was made. An
 * empty reply or an error falls back to the requested long URL, which is not cached.
 */
package com.almeren.client.fragments.rewards;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.libs.net.callback.ApiCallback;
import com.almeren.client.model.PanelUser;

final class ShareUrlCallback implements ApiCallback
{
    final ReferralsFragment fragment;
    final String requestedUrl;
    final PanelUser user;
    final long expiration;
    final ReferralsFragment.ShareUrlListener listener;

    ShareUrlCallback(ReferralsFragment fragment,
                     String requestedUrl,
                     PanelUser user,
                     long expiration,
                     ReferralsFragment.ShareUrlListener listener)
    {
        this.fragment = fragment;
        this.requestedUrl = requestedUrl;
        this.user = user;
        this.expiration = expiration;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object response)
    {
        // The response is cast to String, so the shortening client has to deliver the short URL as
        // a String.
        String shortUrl = (String) response;

        if (shortUrl != null && !shortUrl.isEmpty())
        {
            // A reply that merely echoes the long URL is not cached, so the next share asks TinyCC
            // again.
            if (!shortUrl.equals(this.requestedUrl))
            {
                this.fragment.preferences.edit()
                        .putString(user.getId(), shortUrl)
                        .putLong("referral_shorturl_expiration_" + user.getId(), this.expiration)
                        .apply();
            }

            listener.onShareUrlRetrieved(shortUrl);
        }
        else
        {
            // Default to requested url.
            Crashlytics.log(Log.ERROR, ReferralsFragment.LOG_TAG, "Received null/empty response " +
                    "from TinyCC for url " + this.requestedUrl);
            listener.onShareUrlRetrieved(this.requestedUrl);
        }
    }

    @Override
    public final void onError(int errorCode, String message, Throwable error)
    {
        Crashlytics.log(Log.ERROR, ReferralsFragment.LOG_TAG, "Error shortening url");
        Crashlytics.logException(error);
        // The error is logged, and sharing still goes ahead with the unshortened URL.
        listener.onShareUrlRetrieved(this.requestedUrl);
    }
}
