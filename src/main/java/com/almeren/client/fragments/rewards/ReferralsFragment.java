/*
 * Shows the panel user's referral totals, current tier with its badge and colour, the invites
 * needed for the next tier, and a bar of progress toward the top tier. The tier comes from
 * comparing the user's total referral count with the thresholds returned by
 * ReferralTier.loadRanks. The add-referral button shares a referral link: on the first tap it
 * shows the info dialog, which then shares, and on later taps it shares directly. The link is
 * shortened through TinyCC, and ShareUrlCallback caches the short form and its expiry in this
 * fragment's preferences.
 */
package com.almeren.client.fragments.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.ReferralInfoDialogFragment;
import com.almeren.client.libs.tinycc.TinyCCRequest;
import com.almeren.client.libs.tinycc.TinyCcClient;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.ReferralTier;
import com.almeren.client.util.DeviceIdentity;

import java.text.NumberFormat;
import java.util.List;

/**
 * A fragment which shows the user the total number of points they have earned from their referrals
 * and allows them to refer new users.
 */
public class ReferralsFragment extends BaseRefreshFragment
{
    static final String LOG_TAG = "c";

    /**
     * Package-visible so ShareUrlCallback can write the short-link cache; it is assigned in
     * onAttach, before the view and its click handlers exist.
     */
    SharedPreferences preferences;

    private TextView referralPoints;
    private TextView referralCountAll;
    private TextView referralCountMonth;
    private TextView monthPoints;
    private TextView rankView;
    private TextView rankLabel;
    private TextView invitesToNextLevel;
    private TextView levelView;
    private View xpBarBackground;
    private View xpBarFilled;
    private FloatingActionButton addReferralButton;
    private FloatingActionButton infoButton;
    private ImageView badgeView;

    /**
     * True if the add referral button may act; reset each time the fragment is resumed.
     */
    private boolean addReferralEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_referrals, container, false);

        referralPoints = (TextView) view.findViewById(R.id.points_from_referrals);
        monthPoints = (TextView) view.findViewById(R.id.points_this_month);
        referralCountAll = (TextView) view.findViewById(R.id.referral_count_all);
        referralCountMonth = (TextView) view.findViewById(R.id.referral_count_month);
        invitesToNextLevel = (TextView) view.findViewById(R.id.invites_to_next_level);
        rankView = (TextView) view.findViewById(R.id.rank);
        rankLabel = (TextView) view.findViewById(R.id.label_rank);
        levelView = (TextView) view.findViewById(R.id.xp_bar_level);
        xpBarBackground = view.findViewById(R.id.xp_bar_background);
        xpBarFilled = view.findViewById(R.id.xp_bar_filled);
        infoButton = (FloatingActionButton) view.findViewById(R.id.info);
        addReferralButton = (FloatingActionButton) view.findViewById(R.id.add_referral);
        badgeView = (ImageView) view.findViewById(R.id.badge);

        // Use the points font for the number views.
        Typeface font = Typeface.createFromAsset(getResources().getAssets(),
                getString(R.string.points_font));
        referralPoints.setTypeface(font);
        referralCountMonth.setTypeface(font);
        monthPoints.setTypeface(font);
        invitesToNextLevel.setTypeface(font);
        referralCountAll.setTypeface(font);

        addReferralButton.setOnClickListener(this::onAddReferralClick);

        infoButton.setOnClickListener(this::onInfoClick);

        updateUI(false);
        return view;
    }

    /**
     * Analytics are recorded on every tap, but only the first tap after each resume acts, because
     * addReferralEnabled is cleared here and set again only in onResume.
     */
    private void onAddReferralClick(View v)
    {
        trackEvent(R.string.analytics_category_referral, R.string.analytics_action_refer_friend);

        if (addReferralEnabled)
        {
            // On the first tap ever, the seen flag is stored and the info dialog opens with
            // sharing attached; on later taps the link is shared straight away.
            if (!preferences.getBoolean("referrals_seen_info", false))
            {
                preferences.edit().putBoolean("referrals_seen_info", true)
                        .apply();
                showReferralInfo(true);
            }
            else
            {
                shareReferralLink();
            }

            addReferralEnabled = false;
        }
    }

    private void onInfoClick(View v)
    {
        this.showReferralInfo(false);
    }

    /**
     * Both onAttach overloads set preferences, so it is ready whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        preferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        preferences = activity.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-arms the add-referral button each time the fragment returns to the foreground.
        this.addReferralEnabled = true;
    }

    @Override
    protected final void updateUI(boolean isSwipeRefresh)
    {
        // Both tables have five entries indexed by rank - 1, pairing each tier's badge with its
        // colour.
        final int[] rankDrawables = new int[]{
                R.drawable.rank01,
                R.drawable.rank02,
                R.drawable.rank03,
                R.drawable.rank04,
                R.drawable.rank05
        };
        final int[] rankColorRes = new int[]{
                R.color.rank1,
                R.color.rank2,
                R.color.rank3,
                R.color.rank4,
                R.color.rank5
        };

        // Both guards turn the call into a logged no-op when the fragment is detached or its views
        // do not exist yet.
        if (!isAdded())
        {
            Crashlytics.log(Log.VERBOSE, LOG_TAG, "Referrals fragment is not currently added to " +
                    "its activity. Skipping updateUI.");
        }
        else if (referralPoints == null)
        {
            Crashlytics.log(Log.VERBOSE, LOG_TAG, "Referrals fragment has no view. Skipping " +
                    "updateUI.");
        }
        else
        {
            PanelUser user = DeviceIdentity.getPanelUser();

            if (user == null)
            {
                Crashlytics.log(Log.VERBOSE, LOG_TAG, "PanelUser is null. Skipping updateUI.");
            }
            else
            {
                final NumberFormat numberFormat = NumberFormat.getNumberInstance();
                referralPoints.setText(
                        numberFormat.format(user.getReferralStats().getTotalPoints()));
                referralCountAll.setText(
                        numberFormat.format(user.getReferralStats().getTotalCount()));
                monthPoints.setText(numberFormat.format(user.getReferralStats().getMonthPoints()));
                referralCountMonth.setText(
                        numberFormat.format(user.getReferralStats().getMonthCount()));

                // Show user's next and current levels.
                List<ReferralTier> ranks = ReferralTier.loadRanks(getActivity());
                ReferralTier currentRank = null;
                int rank = 0;
                // Walks the tiers from the highest threshold down and stops at the first one the
                // user's total count reaches, so rank is that tier's 1-based position. Example
                // with thresholds 0, 5, 10, 25 and 50 and a count of 12: 50 and 25 fail and 10
                // passes, giving rank 3 and ranks.get(2).
                for (int i = ranks.size() - 1; i >= 0; --i)
                {
                    if (user.getReferralStats().getTotalCount() >= ranks.get(i).referralCount)
                    {
                        currentRank = ranks.get(i);
                        rank = i + 1;
                        break;
                    }
                }

                // Show invites needed for the next tier, or "--" at the highest tier.
                String nextRankString = "--";
                // rank also serves as the index of the next tier, so in the example the text is
                // ranks.get(3).referralCount - 12 = 13; at the last tier, rank equals the list
                // size.
                if (rank < ranks.size())
                {
                    nextRankString = numberFormat.format(ranks.get(rank).referralCount -
                            user.getReferralStats().getTotalCount());
                }
                invitesToNextLevel.setText(nextRankString);

                // Display user's current rank name and level number.
                rankLabel.setText(getString(R.string.rank_label, rank));
                rankView.setText(currentRank.name);
                rankView.setTextColor(ContextCompat.getColor(getActivity(),
                        rankColorRes[rank - 1]));
                levelView.setText(numberFormat.format(rank));

                // Display corresponding badge and progress toward the highest tier.
                badgeView.setImageResource(rankDrawables[rank - 1]);

                // Progress is measured against the top tier's threshold and capped at 1.0; with a
                // count of 12 and a top threshold of 50, the filled bar is 0.24 of the background
                // width.
                double progress = user.getReferralStats().getTotalCount();
                double highest = ranks.get(ranks.size() - 1).referralCount;
                double ratio = Math.min(1.0, progress / highest);

                // Posted, so the background has been laid out and its width is known.
                xpBarBackground.post(() -> {
                    ViewGroup.LayoutParams params = xpBarFilled.getLayoutParams();
                    params.width = (int) ((double) xpBarBackground.getWidth() * ratio);
                    xpBarFilled.setLayoutParams(params);
                });

                // When the activity reports a pending referral-dialog request, the flag is
                // consumed and a tap is simulated, which takes the same resume-gated path as a
                // real tap.
                if (getActivity() != null && ((MainActivity) getActivity())
                        .consumeReferralDialogFlag())
                {
                    addReferralButton.callOnClick();
                }
            }
        }
    }

    /**
     * Show the referral info dialog.
     *
     * @param showShare Whether to share the referral link when the dialog calls back
     */
    private void showReferralInfo(boolean showShare)
    {
        trackEvent(R.string.analytics_category_referral, R.string.analytics_action_launch_overview);

        // Marks the info as seen even when the dialog is opened from the info button, so a later
        // add-referral tap shares directly.
        getActivity().getSharedPreferences(
                "global_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("referrals_seen_info", true)
                .apply();

        ReferralInfoDialogFragment infoFragment = new ReferralInfoDialogFragment();

        if (showShare)
        {
            // The dialog gets the share callback only on the add-referral path; when opened from
            // the info button, no listener is set here.
            infoFragment.listener = this::shareReferralLink;
        }

        infoFragment.show(getFragmentManager(), "referral_info_tag");
    }

    /**
     * Start receiving of shortened url and then launch share activity.
     */
    private void shareReferralLink()
    {
        // Share referral link
        ShareUrlListener listener = this::openShareChooser;
        PanelUser user = DeviceIdentity.getPanelUser();
        // If no panel user exists, nothing is shared and no chooser opens.
        if (user != null)
        {
            // Check if cached url.
            String cachedUrl = preferences.getString(user.getId(), null);
            // The link and its expiration are cached under the user id.
            long cachedUrlExpiration = preferences.getLong("referral_shorturl_expiration_" + user.getId(),
                    0L);
            // A cached link is used only while it is non-empty and the stored expiry is still
            // ahead; a missing expiry reads as 0, which forces a new request.
            if (!TextUtils.isEmpty(cachedUrl) && System.currentTimeMillis() <
                    cachedUrlExpiration)
            {
                // Return cached url.
                listener.onShareUrlRetrieved(cachedUrl);
            }
            else
            {
                // Generate and cache short url.
                String requestedUrl = String.format(getString(R.string.referral_url),
                        user.getPanelId(),
                        user.getId());
                // The expiry is an absolute time in milliseconds, a fixed span past the request
                // time; ShareUrlCallback stores it only when a real short link comes back.
                long expiration = 2592000000L + System.currentTimeMillis();

                TinyCcClient client = new TinyCcClient(getString(R.string.tinycc_base_url), getString(R.string.tinycc_login),
                        getString(R.string.tinycc_key));

                ShareUrlCallback callback = new ShareUrlCallback(this, requestedUrl, user, expiration, listener);
                // Each request carries one URL; ShareUrlCallback passes either the short link or
                // the long link on to openShareChooser.
                TinyCCRequest tinyCCRequest = new TinyCCRequest(new String[]{requestedUrl}, 30);
                tinyCCRequest.getUrls()[0].customHash = null;
                client.api.shortenUrls(tinyCCRequest).enqueue(new TinyCcClient.TinyCcCallback(client, callback));
            }
        }
    }

    private void openShareChooser(String url)
    {
        // Builds a plain-text send intent whose text embeds the URL, and wraps it in a chooser so
        // the user can pick the app.
        final Intent shareIntent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.referral_share_subject))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.referral_share_text, url))
                .setType("text/plain");

        final String title = getString(R.string.referral_share_title);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Receives the link to share; both the cache path and ShareUrlCallback call it.
     */
    interface ShareUrlListener
    {
        void onShareUrlRetrieved(String shortUrl);
    }
}
