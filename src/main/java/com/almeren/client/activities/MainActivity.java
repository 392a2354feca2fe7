/*
 * Hosts the three home pages in a ViewPager and loads the data they show. loadPanelUser fetches
 * the panel user through DeviceIdentity and then its prizes through ApiClient. It stores the
 * prizes in the public prizes field and asks every created page to refresh. The inner PagesAdapter
 * builds the pages from framework fragments and marks only the page on screen as user-visible.
 * Results from redemption and settings come back through onActivityResult: a redemption can update
 * the points, trigger a reload or reopen the catalogue, and a logout clears the app data and
 * routes again.
 */
package com.almeren.client.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.MainApplication;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.rewards.ActivityFragment;
import com.almeren.client.fragments.rewards.BaseRefreshFragment;
import com.almeren.client.fragments.rewards.PointsFragment;
import com.almeren.client.fragments.rewards.ReferralsFragment;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Prize;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.AppRestarter;
import com.almeren.client.util.DeviceIdentity;

import java.util.List;

/**
 * The home screen: points, referrals and activity pages. It loads the panel user and the prizes
 * that the pages read, starts the redemption flow and opens settings and support.
 */
public class MainActivity extends BaseActivity {
    /**
     * Tag for this screen's Crashlytics log lines.
     */
    private static final String logTag = "m";
    /**
     * Request codes that tell the redemption and settings results apart in onActivityResult.
     */
    private static final int REQUEST_REDEMPTION = 2;
    private static final int REQUEST_SETTINGS = 3;
    /**
     * SettingsActivity finishes with this result code once the user confirmed logout.
     */
    private static final int RESULT_LOGOUT = 1;

    /**
     * Null until loaded; the pages treat null as not loaded yet.
     */
    public List<Prize> prizes;
    public PagesAdapter pagerAdapter;

    /**
     * Set while a load runs and cleared on every outcome, whether success, missing user or fetch
     * error, so a later call can retry.
     */
    private boolean loadingPanelUser;
    private boolean showReferralDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pagerAdapter = new PagesAdapter();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Every page stays alive, so a finished load refreshes all three.
        pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        pager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    /**
     * Refreshes the panel user, then its prizes, then the pages. Pages call this whenever data is
     * missing, so a call made while a load runs is ignored, and a failed load does not refresh the
     * pages (which would call this again).
     */
    public void loadPanelUser() {
        if (loadingPanelUser) {
            return;
        }
        loadingPanelUser = true;
        DeviceIdentity.retrieveUserPanel(this, this::onPanelUserRetrieved);
    }

    private void onPanelUserRetrieved(PanelUser panelUser, Throwable error) {
        // A null user is handled like an error: nothing is refreshed and the guard is released.
        if (error != null || panelUser == null) {
            Crashlytics.log(Log.ERROR, logTag, "Could not load the panel user");
            loadingPanelUser = false;
            return;
        }
        ApiClient.getInstance(this).fetchPrizes(panelUser, new BaseApiResult<List<Prize>>(this) {
            @Override
            public void onSuccess(List<Prize> result) {
                prizes = result;
                // The guard is cleared before the pages refresh, so a page that calls
                // loadPanelUser during its refresh starts a new load instead of being ignored.
                loadingPanelUser = false;
                refreshPages();
            }

            @Override
            public void onError(int code, String message, Throwable t) {
                super.onError(code, message, t);
                loadingPanelUser = false;
            }
        });
    }

    private void refreshPages() {
        // Slots for pages that were never instantiated are null; instanceof is false for null, so
        // they are skipped.
        for (Fragment page : pagerAdapter.pages) {
            if (page instanceof BaseRefreshFragment) {
                ((BaseRefreshFragment) page).refreshData(false);
            }
        }
    }

    public void startRedemption(PanelUser user, RedemptionActivity.PrizeScreenType type) {
        startActivityForResult(RedemptionActivity.createIntent(this, type, prizes), REQUEST_REDEMPTION);
    }

    /**
     * True once when the referral share flow should start by itself.
     */
    public boolean consumeReferralDialogFlag() {
        // Reading the flag also clears it, so a second call returns false.
        boolean flag = showReferralDialog;
        showReferralDialog = false;
        return flag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_LOGOUT) {
            // App data is cleared before routing, so routing sees a device with no stored user.
            MainApplication.clearAppData(this);
            AppRestarter.route(this);
        } else if (requestCode == REQUEST_REDEMPTION && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("PRIZE_REDEEMED", false)) {
                PanelUser user = DeviceIdentity.getPanelUser();
                if (user != null) {
                    // The screen's new total replaces the cached points at once, with the current
                    // points (cast to int) as the default. The pages then refresh with that value
                    // before the server reload replaces it.
                    user.setPoints(data.getIntExtra("NEW_POINT_TOTAL", (int) user.getPoints()));
                }
                refreshPages();
                loadPanelUser();
            }
            if (data.hasExtra("RELAUNCH_REDEMPTION_SCREEN_TYPE")) {
                refreshPages();
                // The extra holds a PrizeScreenType ordinal; a missing value gives 0, ALL_PRIZES.
                startRedemption(DeviceIdentity.getPanelUser(), RedemptionActivity.PrizeScreenType
                        .values()[data.getIntExtra("RELAUNCH_REDEMPTION_SCREEN_TYPE", 0)]);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Settings is started for a result so that a confirmed logout comes back as
            // RESULT_LOGOUT.
            startActivityForResult(SettingsActivity.createIntent(this, null), REQUEST_SETTINGS);
            return true;
        } else if (item.getItemId() == R.id.action_support) {
            startActivity(SupportTicketActivity.createIntent(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages of framework fragments (support-v4's FragmentPagerAdapter takes support fragments
     * only). Only the page on screen carries the user-visible hint that BaseRefreshFragment reads.
     */
    public final class PagesAdapter extends PagerAdapter {
        /**
         * The titles array fixes the page count and order; position 0 is points, 1 is referrals
         * and 2 is activity, matching instantiateItem.
         */
        private final int[] titles = {R.string.tab_points, R.string.tab_referrals, R.string.tab_activity};
        /**
         * Filled by instantiateItem at each page's position; refreshPages reads it.
         */
        final Fragment[] pages = new Fragment[titles.length];
        /**
         * One transaction collects every attach, add and detach of a pager update and is committed
         * in finishUpdate; it is null between updates.
         */
        private FragmentTransaction transaction;
        private Fragment primary;

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (transaction == null) {
                transaction = getFragmentManager().beginTransaction();
            }
            // The tag, such as "page1", lets a fragment that the manager still holds, whether
            // detached or restored, be found and reattached instead of created twice.
            String tag = "page" + position;
            Fragment page = getFragmentManager().findFragmentByTag(tag);
            if (page != null) {
                transaction.attach(page);
            } else {
                page = position == 0 ? new PointsFragment()
                        : position == 1 ? new ReferralsFragment() : new ActivityFragment();
                transaction.add(container.getId(), page, tag);
            }
            if (page != primary) {
                // New or reattached pages start hidden; setPrimaryItem gives the hint to the page
                // on screen.
                page.setUserVisibleHint(false);
            }
            pages[position] = page;
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (transaction == null) {
                transaction = getFragmentManager().beginTransaction();
            }
            // Detach rather than remove keeps the fragment in the manager, so instantiateItem can
            // find it again by tag.
            transaction.detach((Fragment) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Moves the visible hint from the previous page to the new one, so only one page
            // carries it at a time.
            if (object != primary) {
                if (primary != null) {
                    primary.setUserVisibleHint(false);
                }
                primary = (Fragment) object;
                primary.setUserVisibleHint(true);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (transaction != null) {
                // The pending transactions are run at once, so the fragments' views exist when the
                // pager calls isViewFromObject.
                transaction.commitAllowingStateLoss();
                transaction = null;
                getFragmentManager().executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }
    }
}
