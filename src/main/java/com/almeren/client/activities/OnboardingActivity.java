/*
 * Shows the onboarding cards in a ViewPager with a dot indicator and a Next button. createPages
 * builds one page per id in a string-array resource and looks up each page's resources by name
 * through reflection on the R classes. Swiping or pressing Next moves through the pages, and each
 * page change updates the indicator and the button text and records the screen. On the last page
 * Next opens the opt-in dialog, and its outcome either registers the device and routes on or
 * starts routing again.
 */
package com.almeren.client.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.android.persistent.PlacedAgent;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.onboarding.OnboardingCardFragment;
import com.almeren.client.model.OnboardingPage;
import com.almeren.client.util.AppRestarter;
import com.almeren.client.widgets.PagingIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the onboarding cards and ends by asking for the EULA.
 */
public class OnboardingActivity extends BaseActivity {

    private static final String EXTRA_TYPE = "onboarding_type";

    /**
     * Only one type exists; createIntent puts it in the intent as a Serializable extra.
     */
    public enum OnboardingType {
        NEW_INSTALL_WITH_EULA
    }

    private List<OnboardingPage> pages;
    private ViewPager pager;
    private PagingIndicator indicator;
    private Button nextButton;

    public static Intent createIntent(Context context, OnboardingType type) {
        Intent intent = new Intent(context, OnboardingActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * One page per id in R.array.onboarding_pages. Page "x" takes its title, text, colour and
     * image from the resources named onboarding_x_title, onboarding_x_text, onboarding_x.
     */
    public static List<OnboardingPage> createPages(Context context) throws IllegalAccessException {
        List<OnboardingPage> pages = new ArrayList<>();
        for (String pageId : context.getResources().getStringArray(R.array.onboarding_pages)) {
            // For example, a page id "welcome" gives the names onboarding_welcome,
            // onboarding_welcome_text and onboarding_welcome_title.
            String name = "onboarding_" + pageId;
            pages.add(new OnboardingPage(pageId,
                    context.getString(resourceId(R.string.class, name + "_text")),
                    BitmapFactory.decodeResource(context.getResources(), resourceId(R.drawable.class, name)),
                    context.getString(resourceId(R.string.class, name + "_title")),
                    ContextCompat.getColor(context, resourceId(R.color.class, name)),
                    name));
        }
        return pages;
    }

    /**
     * Scans the public fields of an R class such as R.string for one with the given name and reads
     * its static int value, so getInt receives null as the instance. It returns 0 when no field
     * has that name.
     */
    private static int resourceId(Class<?> type, String name) throws IllegalAccessException {
        for (Field field : type.getFields()) {
            if (field.getName().equals(name)) {
                return field.getInt(null);
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        try {
            pages = createPages(this);
        } catch (IllegalAccessException e) {
            // A reflection failure is logged, and the screen starts with an empty page list.
            Crashlytics.logException(e);
            pages = new ArrayList<>();
        }

        indicator = (PagingIndicator) findViewById(R.id.onboarding_indicator);
        // One dot per page, so indicator indexes match pager positions.
        for (int i = 0; i < pages.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(R.drawable.dot_unselected);
            dot.setPadding(8, 0, 8, 0);
            indicator.addView(dot);
        }

        nextButton = (Button) findViewById(R.id.onboarding_next);
        nextButton.setOnClickListener(v -> onNextClicked());

        pager = (ViewPager) findViewById(R.id.onboarding_pager);
        // Keeping every page alive means destroyItem is not reached while paging.
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(new PagesAdapter());
        // Swipes and the Next button both end in onPageSelected, so showPage runs once per page
        // change.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Called directly because the listener does not fire for the page shown first.
        showPage(0);
    }

    private void showPage(int position) {
        indicator.setSelectedIndex(position);
        // Only the last page labels the button as get started; on that page Next opens the opt-in
        // dialog instead of paging.
        nextButton.setText(position == pages.size() - 1 ? R.string.onboarding_get_started : R.string.onboarding_next);
        trackScreen(pages.get(position).trackingId);
    }

    private void onNextClicked() {
        int position = pager.getCurrentItem();
        if (position < pages.size() - 1) {
            pager.setCurrentItem(position + 1);
        } else {
            PlacedAgent.showOptInDialog(this, this::onOptInComplete);
        }
    }

    /**
     * Accepted: the device is registered with the server and routing goes on. Declined: routing
     * starts onboarding again.
     */
    private void onOptInComplete() {
        if (PlacedAgent.isUserRegistered(this)) {
            PlacedAgent.registerUser(this);
            AppRestarter.routeToNextScreen(this, null);
        } else {
            AppRestarter.route(this);
        }
    }

    /**
     * Adds each page's card fragment into the pager, as a fragment pager adapter does for
     * framework fragments.
     */
    private final class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new card fragment is added on each call, and the transaction runs at once so its
            // view exists for isViewFromObject.
            Fragment fragment = OnboardingCardFragment.newInstance(pages.get(position));
            getFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
            getFragmentManager().executePendingTransactions();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            getFragmentManager().beginTransaction().remove((Fragment) object).commit();
        }
    }
}
