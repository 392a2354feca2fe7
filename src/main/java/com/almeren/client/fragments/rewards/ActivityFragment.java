/*
 * Shows the signed-in panel user's points activity: this week's totals split by source, a per-day
 * list for the last seven days, and a list of recent redemptions. updateUI returns early if the
 * fragment is detached or has no view. Otherwise it either asks MainActivity to load the panel
 * user or sends two asynchronous API requests. Their results go to UsageCallback and
 * PayoutsCallback, which write into the views that onCreateView stored in fields. Each callback
 * clears its container before filling it, so repeated refreshes replace rows rather than append
 * them.
 */
package com.almeren.client.fragments.rewards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.charity.R;
import com.almeren.client.libs.net.callback.ListCallback;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Payout;
import com.almeren.client.model.PointsAward;
import com.almeren.client.model.Prize;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.DeviceIdentity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Clock;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.TemporalAdjusters;

public class ActivityFragment extends BaseRefreshFragment {
    private static final String TAG = "d";

    private TextView pointsWeek;
    private TextView fromLocation;
    private TextView fromReferrals;
    private TextView fromSurveys;
    private LinearLayout sevenDaySummary;
    private LinearLayout sevenDayRedemption;

    /**
     * Built once by initCallbacks and reused by every refresh. updateUI treats a null value as
     * "not ready" and loads the panel user instead of sending requests.
     */
    private BaseApiResult<List<PointsAward>> usageCallback;
    private BaseApiResult<List<Payout>> payoutsCallback;

    public ActivityFragment() {
    }

    @Override
    public void onAttach(Context context) {
        // The callbacks and updateUI cast the host to BaseActivity, so any other host is rejected
        // at attach time.
        if (!(context instanceof BaseActivity)) {
            throw new RuntimeException("Can only add fragment to as BaseActivity");
        }
        super.onAttach(context);
        initCallbacks(context);
    }

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof BaseActivity)) {
            throw new RuntimeException("Can only add fragment to as BaseActivity");
        }
        super.onAttach(activity);
        initCallbacks(activity);
    }

    private void initCallbacks(Context context) {
        // Both onAttach overloads can reach here, so the pair is created only once and stays bound
        // to the first host activity seen.
        if (usageCallback == null) {
            BaseActivity activity = (BaseActivity)context;
            usageCallback = new UsageCallback(activity);
            payoutsCallback = new PayoutsCallback(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_user_activity, container, false);

        this.pointsWeek = (TextView) v.findViewById(R.id.points_week);
        this.fromSurveys = (TextView)v.findViewById(R.id.from_surveys);
        this.fromLocation = (TextView)v.findViewById(R.id.from_location);
        this.fromReferrals = (TextView)v.findViewById(R.id.from_referrals);

        // The font file name comes from a string resource. It is applied to the four TextViews
        // that UsageCallback fills with point totals.
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.points_font));
        this.pointsWeek.setTypeface(font);
        this.fromLocation.setTypeface(font);
        this.fromReferrals.setTypeface(font);
        this.fromSurveys.setTypeface(font);

        this.sevenDaySummary = (LinearLayout)v.findViewById(R.id.seven_day_summary);
        this.sevenDayRedemption = (LinearLayout)v.findViewById(R.id.seven_day_redemption);

        // Both info buttons open explainer text through showInfo, inherited from the base class.
        v.findViewById(R.id.daily_summary_info).setOnClickListener(this::onDailySummaryInfoClick);
        v.findViewById(R.id.seven_day_summary_info).setOnClickListener(this::onSevenDaySummaryInfoClick);

        return v;
    }

    private void onDailySummaryInfoClick(View view) {
        showInfo(R.string.activity_weekly_summary_explainer, R.string.activity_weekly_summary);
    }

    private void onSevenDaySummaryInfoClick(View view) {
        showInfo(R.string.activity_7_day_summary_explainer, R.string.activity_7_day_summary);
    }

    @Override
    public final void updateUI(boolean forceRefresh) {
        // updateUI can be called before onCreateView or after detach. Either case returns without
        // sending requests.
        if (!isAdded()) {
            Crashlytics.log(Log.VERBOSE, TAG, "User activity fragment is not currently added to its activity. Skipping refresh.");
            return;
        }
        // pointsWeek doubles as the marker that onCreateView has run, because the callbacks write
        // into these views.
        if (pointsWeek == null) {
            Crashlytics.log(Log.VERBOSE, TAG, "User activity fragment has no view. Skipping updateUI.");
            return;
        }

        PanelUser u = DeviceIdentity.getPanelUser();
        MainActivity activity = (MainActivity)getActivity();
        // When a prerequisite is missing, no request is sent this round and MainActivity is asked
        // to load the panel user. prizes is required because PayoutsCallback uses it to name each
        // redemption.
        if (u == null || usageCallback == null || payoutsCallback == null || activity.prizes == null) {
            activity.loadPanelUser();
        }
        else {
            // Usage since midnight (UTC) seven days ago
            LocalDate usageStart = LocalDate.now().minusDays(7);
            // LocalDate.now() uses the device's zone, but the start is midnight of that date read
            // as UTC. If the local date is day D, the request asks for usage from 00:00 UTC on
            // D-7, in epoch milliseconds.
            Long usageSince = usageStart != null
                    ? Long.valueOf(LocalDateTime.of(usageStart, LocalTime.MIDNIGHT).toInstant(ZoneOffset.UTC).toEpochMilli())
                    : null;
            // The request is queued asynchronously, and its list reaches usageCallback through a
            // ListCallback wrapper.
            ApiClient.getInstance(getActivity()).api.getUsage(u.getId(),
                    usageSince,
                    null)
                    .enqueue(new ListCallback(usageCallback));

            // Payouts since the current time of day thirty days ago
            LocalDate payoutStart = LocalDate.now().minusDays(30);
            // The start is the current local time of day on the date 30 days back, read as UTC
            // rather than as local time.
            Long payoutSince = payoutStart != null
                    ? Long.valueOf(LocalDateTime.of(payoutStart, LocalTime.now()).toInstant(ZoneOffset.UTC).toEpochMilli())
                    : null;
            ApiClient.getInstance(getActivity()).api.getPayout(u.getId(),
                    payoutSince,
                    null)
                    .enqueue(new ListCallback(payoutsCallback));
        }
    }

    /**
     * An inner class, so it can write directly into the enclosing fragment's views and call
     * getActivity().
     */
    final class UsageCallback extends BaseApiResult<List<PointsAward>> {
        UsageCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public final void onError(int errorCode, String msg, Throwable ex) {
            super.onError(errorCode, msg, ex);
            Crashlytics.log(Log.ERROR, TAG, "Error getting usage: " + msg);
        }

        @Override
        public final void onSuccess(List<PointsAward> list) {
            // The response can arrive after the fragment has been detached. In that case nothing
            // is drawn.
            if (getActivity() == null) {
                Crashlytics.log(Log.VERBOSE, TAG, "Fragment is not attached to activity. Skipping populating usage.");
                return;
            }

            // Today is taken in UTC here. Near midnight it can differ from the device-zone date
            // that updateUI used to build the request.
            LocalDate today = LocalDate.now(Clock.systemUTC());

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM d");
            NumberFormat numberFormat = NumberFormat.getIntegerInstance();

            // The map is seeded with today and the six previous days, all at zero. Days with no
            // awards still get a row, and awards outside this window are ignored by the per-day
            // sums.
            Map<LocalDate, Double> dayToAmount = new HashMap<>();
            for (int i = 0; i < 7; i++) {
                dayToAmount.put(today.minusDays(i), 0d);
            }

            // The week starts on Sunday. If today is Sunday, lastSunday is today. If today is
            // Wednesday, it is three days back.
            LocalDate lastSunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
            double ptsLocationWeek = 0;
            double ptsReferralWeek = 0;
            double ptsSurveysWeek = 0;
            double ptsTotalWeek = 0;

            if (list != null && list.size() > 0) {
                for (PointsAward award : list) {
                    // An award counts toward the week when its date is on or after lastSunday.
                    if (lastSunday.compareTo(award.date) <= 0) {
                        // Award types: 3 referral, 4 and 7 survey, 1 location
                        if (award.awardType == PointsAward.AWARD_TYPE_BONUS_DIRECT_REFERRAL) {
                            ptsReferralWeek += award.points;
                        }
                        else if (award.awardType == PointsAward.AWARD_TYPE_BONUS_SURVEY_QUESTION ||
                                award.awardType == PointsAward.AWARD_TYPE_BONUS_ADHOC_QUESTION) {
                            ptsSurveysWeek += award.points;
                        }
                        else if (award.awardType == PointsAward.AWARD_TYPE_USAGE) {
                            ptsLocationWeek += award.points;
                        }
                        // The total includes every award in the week, including types that match
                        // none of the three branches, so it can exceed the sum of the three source
                        // totals.
                        ptsTotalWeek += award.points;
                    }
                    // Only dates inside the seeded seven-day window are summed.
                    if (dayToAmount.containsKey(award.date)) {
                        dayToAmount.put(award.date, dayToAmount.get(award.date) + award.points);
                    }
                }
            }

            // The int cast drops any fractional points before the number is formatted.
            fromLocation.setText(numberFormat.format((int)ptsLocationWeek));
            fromReferrals.setText(numberFormat.format((int)ptsReferralWeek));
            fromSurveys.setText(numberFormat.format((int)ptsSurveysWeek));
            pointsWeek.setText(numberFormat.format((int)ptsTotalWeek));

            sevenDaySummary.removeAllViews();
            if (dayToAmount.size() > 0) {
                List<LocalDate> days = new ArrayList<>(dayToAmount.keySet());
                // Newest day first, via compareUsageDates.
                Collections.sort(days, (lhs, rhs)-> compareUsageDates(lhs, rhs));
                for (LocalDate day : days) {
                    View v = inflater.inflate(R.layout.seven_day_summary_item, sevenDaySummary, false);
                    // Today's row gets a fixed label instead of a formatted date.
                    if (day.equals(today)) {
                        ((TextView)v.findViewById(R.id.date)).setText(R.string.activity_7_day_most_recent);
                    }
                    else {
                        ((TextView)v.findViewById(R.id.date)).setText(dayFormatter.format(day));
                    }
                    int pts = (int)dayToAmount.get(day).doubleValue();
                    // Only non-zero days get a plus sign. For example, 25 shows as "+25" and 0
                    // shows as "0".
                    String ptsStr = pts == 0 ? "" : "+";
                    ((TextView)v.findViewById(R.id.points)).setText(ptsStr + numberFormat.format(pts));
                    sevenDaySummary.addView(v);
                }
            }
            else {
                View v = inflater.inflate(R.layout.seven_day_summary_item_no_activity, sevenDaySummary, false);
                sevenDaySummary.addView(v);
            }
        }

        /**
         * The arguments are compared in reverse order, which gives a descending (newest-first)
         * sort.
         */
        private static int compareUsageDates(LocalDate       lhs, LocalDate rhs) {
            return rhs.compareTo(lhs);
        }
    }

    final class PayoutsCallback extends BaseApiResult<List<Payout>> {
        PayoutsCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public final void onError(int errorCode, String msg, Throwable ex) {
            super.onError(errorCode, msg, ex);
            Crashlytics.log(Log.ERROR, TAG, "Error getting payout: " + msg);
        }

        @Override
        public final void onSuccess(List<Payout> payoutsRoot) {
            if (getActivity() == null) {
                Crashlytics.log(Log.VERBOSE, TAG, "Fragment is not attached to activity. Skipping populating payouts.");
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Cleared first so that a refresh replaces the old rows.
            sevenDayRedemption.removeAllViews();
            if (payoutsRoot != null && payoutsRoot.size() > 0) {
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
                NumberFormat numberFormat = NumberFormat.getIntegerInstance();
                // Safe to read here because updateUI sends the payout request only when prizes was
                // non-null.
                List<Prize> prizes = ((MainActivity)getActivity()).prizes;

                // Sorts the response list in place, newest payout first.
                Collections.sort(payoutsRoot, (lhs, rhs)-> comparePayoutDates(lhs, rhs));
                for (Payout p : payoutsRoot) {
                    View v = inflater.inflate(R.layout.seven_day_redemption_item, sevenDayRedemption, false);
                    ((TextView)v.findViewById(R.id.date)).setText(dateFormatter.format(p.getDate()));
                    // The cost is shown as a deduction: 500 becomes "-500", while 0 has no sign.
                    int points = p.getCost();
                    String ptsString = points == 0 ? "" : "-";
                    ((TextView)v.findViewById(R.id.points)).setText(ptsString + numberFormat.format(points));

                    // A payout with no prize object is matched by prize id against each prize's
                    // panelPrizeId. The match is stored on the payout itself. If several prizes
                    // match, the last one wins.
                    if (p.getPrize() == null) {
                        int code = p.getPrizeId();
                        for (Prize prize : prizes) {
                            if (prize.getPanelPrizeId() == code) {
                                p.setPrize(prize);
                            }
                        }
                    }
                    TextView prizeText = ((TextView)v.findViewById(R.id.prize));
                    if (p.getPrize() != null) {
                        prizeText.setText(p.getPrize().getName());
                    }
                    else {
                        // An unmatched prize leaves the text empty, so a reused row never keeps
                        // stale text.
                        prizeText.setText("");
                    }
                    sevenDayRedemption.addView(v);
                }
            }
            else {
                // attachToRoot is true here, so the placeholder is added to sevenDayRedemption
                // directly.
                inflater.inflate(R.layout.seven_day_redemption_item_no_activity, sevenDayRedemption, true);
            }
        }

        /**
         * Reverse comparison of payout dates, so the newest payout comes first.
         */
        private static int comparePayoutDates(Payout lhs, Payout rhs) {
            return rhs.getDate().compareTo(lhs.getDate());
        }
    }
}
