/*
 * Shows the prizes a panel user can redeem. The screen has a list sorted by cost, a pager of up to
 * five featured prizes above it that advances on its own, and a bottom bar of tabs that filters
 * the prizes by type. onCreateView builds the pager header, and showPrizes rebuilds both adapters
 * for the chosen type; the tab listener and the activity's load callback both lead to showPrizes.
 * A click on a list row or a featured page goes to openPrizeVerification. That method either shows
 * a not-enough-points snackbar or replaces this fragment with the verification screen, using a
 * shared image transition keyed by getTransitionKey.
 */
package com.almeren.client.fragments.redemption;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.RedemptionActivity;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Prize;
import com.almeren.client.util.NetworkUtils;
import com.roughike.bottombar.BottomBar;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class PrizeSelectionFragment extends BaseFragment {

  /**
   * Kept as a field across view recreation. When the fragment comes back from the back stack,
   * onCreateView reads the old pager's current page before building a new pager, so the carousel
   * reopens where it was.
   */
  private ViewPager featuredPager;
  private TextView pointsView;
  /**
   * One-shot timer that is null until the first onResume. startAutoScroll replaces it and
   * stopAutoScroll cancels it.
   */
  private Timer refreshTimer;
  private BottomBar bottomBar;
  /**
   * Replaced on every showPrizes call; onPrizeClicked reads it to map a clicked row back to its
   * prize.
   */
  private PrizeListAdapter prizeAdapter;

  /**
   * The type is stored only when one is given. A null type leaves the arguments unset, which
   * onCreateView reads as the All tab.
   */
  public static PrizeSelectionFragment newInstance(Integer prizeType) {
    PrizeSelectionFragment fragment = new PrizeSelectionFragment();
    if (prizeType != null) {
      Bundle bundle = new Bundle();
      bundle.putInt("PRIZE_TYPE", prizeType);
      fragment.setArguments(bundle);
    }
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_prize_selection, container, false);

    Integer currentPage = null;
    if (featuredPager != null) {
      currentPage = featuredPager.getCurrentItem();
    }
    // A new pager is built each time because the old one belongs to the previous view hierarchy.
    featuredPager = new ViewPager(getActivity());
    featuredPager.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.gray247));
    featuredPager.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.featured_prize_pager_height)));
    int pageMargin = getActivity().getResources()
        .getDimensionPixelSize(R.dimen.featured_prize_page_margin);
    // A negative margin makes neighbouring pages overlap, so the edges of adjacent featured prizes
    // show beside the current one. setPrimaryItem brings the current page to the front so that it
    // draws on top.
    featuredPager.setPageMargin(pageMargin * -1);
    featuredPager.setOffscreenPageLimit(3);
    FrameLayout featuredContainer = new FrameLayout(getActivity());
    featuredContainer.addView(featuredPager);

    ListView prizeList = (ListView) view.findViewById(R.id.prize_list);
    // Because of this header, list positions are one ahead of adapter positions (see onPrizeClicked).
    prizeList.addHeaderView(featuredContainer);

    RedemptionActivity activity = (RedemptionActivity) getActivity();
    PanelUser panelUser = activity.panelUser;
    List<Prize> prizes = activity.prizes;

    // The cast truncates, so 1234.9 points show as 1,234 in a locale that groups digits with
    // commas.
    int availPoints = (int) panelUser.getPoints();

    pointsView = (TextView) view.findViewById(R.id.points_available);
    pointsView.setText(getString(R.string.prize_select_points_available,
        NumberFormat.getIntegerInstance().format(availPoints)));

    bottomBar = (BottomBar) view.findViewById(R.id.prize_type_bottombar);
    int tabVisibility = View.VISIBLE;
    // Hiding the bar does not turn off filtering, because the start tab is still chosen from the
    // argument below.
    if (!getResources().getBoolean(R.bool.redemption_enable_sweepstakes_prizes)) {
      tabVisibility = View.GONE;
    }
    bottomBar.setVisibility(tabVisibility);
    bottomBar.setOnTabSelectListener(
        tabId -> PrizeSelectionFragment.this.filterPrizesByTab(activity.prizes, panelUser, view, tabId));

    // containsKey is checked because getInt returns 0 for a missing key, and that 0 would be taken
    // as a type value.
    final Integer prizeType = getArguments() != null && getArguments().containsKey("PRIZE_TYPE")
        ? getArguments().getInt("PRIZE_TYPE") : null;

    // Prize type 1 is a sweepstakes prize, 2 a guaranteed one
    int startId;
    if (prizeType != null) {
      if (prizeType == Prize.TYPE_SWEEPSTAKES) {
        startId = R.id.tab_sweepstakes;
      } else if (prizeType == Prize.TYPE_GUARANTEED) {
        startId = R.id.tab_guaranteed;
      } else {
        startId = R.id.tab_all;
      }
    } else {
      startId = R.id.tab_all;
    }
    bottomBar.selectTabAtPosition(bottomBar.findPositionForTabWithId(startId));

    // currentPage is restored only on this path. When the prizes load later, the pager starts at
    // its first page.
    if (prizes != null) {
      showPrizes(prizes, panelUser, view, prizeType, currentPage);
    } else {
      // The tab listener reads the activity's list when a tab is selected, so it filters the
      // prizes once they arrive.
      activity.setPrizesListener(loadedPrizes -> PrizeSelectionFragment.this.onPrizesLoaded(panelUser, view, prizeType, loadedPrizes));
    }

    return view;
  }

  /**
   * Maps the selected tab to a type filter. tab_all and any unexpected id both leave the filter
   * null, which shows every prize. Nothing happens while the activity's prize list is still null.
   */
  private void filterPrizesByTab(List<Prize> prizes, PanelUser panelUser, View base,
      int id) {
    if (prizes != null) {
      Integer prizeType = null;
      switch (id) {
        case R.id.tab_sweepstakes:
          prizeType = Prize.TYPE_SWEEPSTAKES;
          break;
        case R.id.tab_guaranteed:
          prizeType = Prize.TYPE_GUARANTEED;
          break;
        case R.id.tab_all:
          break;
        default:
          Crashlytics.log("Unexpected tab id");
      }
      showPrizes(prizes, panelUser, base, prizeType, null);
    }
  }

  private void onPrizesLoaded(PanelUser panelUser, View base, Integer prizeType,
      List<Prize> prizes) {
    showPrizes(prizes, panelUser, base, prizeType, null);
  }

  /**
   * Filters by type when one is given, sorts by ascending cost and installs a fresh list adapter.
   * The featured pager is shown only when no type filter is active and at least one displayed
   * prize is featured.
   */
  private void showPrizes(List<Prize> prizes, PanelUser panelUser, View base, Integer prizeType,
      Integer currentPage) {
    ArrayList<Prize> displayablePrizes = new ArrayList<>();
    for (Prize prize : prizes) {
      if (prizeType != null && prize.getType() != prizeType) {
        continue;
      }
      displayablePrizes.add(prize);
    }
    // Because the list is sorted first, the featured picks below are the cheapest featured prizes.
    // For example, with seven featured prizes only the five lowest-cost ones appear.
    Collections.sort(displayablePrizes,
        (lhs, rhs) -> PrizeSelectionFragment.compareByCost(lhs, rhs));

    ListView prizeList = (ListView) base.findViewById(R.id.prize_list);

    // The adapter greys costs against the points read here, so a later change in points shows only
    // when showPrizes runs again.
    prizeAdapter = new PrizeListAdapter(getActivity(), displayablePrizes, (int) panelUser.getPoints());
    prizeList.setAdapter(prizeAdapter);
    prizeList.setOnItemClickListener(
        (parent, view, position, id) -> PrizeSelectionFragment.this.onPrizeClicked(panelUser, parent, view, position, id));

    ArrayList<Prize> featuredPrizes = new ArrayList<>(5);
    for (Prize prize : displayablePrizes) {
      if (!prize.isFeatured()) {
        continue;
      }
      featuredPrizes.add(prize);
      if (featuredPrizes.size() >= 5) {
        break;
      }
    }
    final boolean showingFeatured = prizeType == null && featuredPrizes.size() > 0;
    int pagerVisibility = !showingFeatured ? View.GONE : View.VISIBLE;
    featuredPager.setVisibility(pagerVisibility);
    if (showingFeatured) {
      // The previous adapter is also registered as a page-change listener. Removing it first stops
      // it from fading names or restarting auto-scroll for pages it no longer owns.
      if (featuredPager.getAdapter() != null && featuredPager.getAdapter() instanceof ViewPager.OnPageChangeListener) {
        featuredPager.removeOnPageChangeListener(((ViewPager.OnPageChangeListener) featuredPager.getAdapter()));
      }
      PrizeFeaturedAdapter featuredPagerAdapter =
          new PrizeFeaturedAdapter(getActivity(), featuredPrizes);
      featuredPager.setAdapter(featuredPagerAdapter);
      featuredPager.addOnPageChangeListener(featuredPagerAdapter);
      if (currentPage != null) {
        featuredPager.setCurrentItem(currentPage);
      }
    }
  }

  /**
   * Ascending by cost: a 500-point prize sorts before a 1000-point one because 500 - 1000 is
   * negative.
   */
  private static int compareByCost(Prize lhs, Prize rhs) {
    return lhs.getCost() - rhs.getCost();
  }

  private void onPrizeClicked(PanelUser panelUser, AdapterView<?> adapterView, View view,
      int position, long id) {
    Prize item = prizeAdapter.getItem(position - 1); // subtract one for extra header view
    // This id must match the one PrizeListAdapter uses, so that the shared element is the
    // view whose transition name was set.
    View imageView = view.findViewById(R.id.image);
    // The points are passed as the raw double, so a user with 999.5 points cannot open a
    // 1000-point prize.
    openPrizeVerification(view, imageView, item, panelUser.getPoints());
  }

  @Override public void onResume() {
    super.onResume();
    trackScreen(R.string.analytics_prize_list);
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(getString(R.string.prize_list_title));
    }
    setActionBarElevated(false);
    // Only an error message is shown; the list keeps whatever was already loaded.
    if (isAdded() && !NetworkUtils.isNetworkAvailable(getActivity())) {
      showError(R.string.no_connection_message);
    }
    // startAutoScroll cancels any earlier timer before it schedules a new one, so pausing and
    // resuming never leaves two timers advancing the pager.
    startAutoScroll();
  }

  @Override public void onPause() {
    super.onPause();
    setActionBarElevated(true);
    stopAutoScroll();
  }

  /**
   * The action bar sits flat against the list while it is visible. onPause restores the standard
   * material elevation for the screen that follows.
   */
  private void setActionBarElevated(boolean elevated) {
    RedemptionActivity activity = (RedemptionActivity) getActivity();
    if (activity == null) {
      return;
    }
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar == null) return;
    actionBar.setElevation(elevated ? getResources()
        .getDimensionPixelSize(android.support.v7.appcompat.R.dimen.abc_action_bar_elevation_material) : 0.0F);
  }

  /**
   * The timer fires once, after five seconds. The page change it causes calls onPageSelected,
   * which calls back here, so the carousel keeps moving every five seconds for as long as the page
   * actually changes.
   */
  private void startAutoScroll() {
    stopAutoScroll();
    // The Handler is created on the main thread (from onResume or a page callback), so
    // handleMessage runs on the UI thread where the pager may be touched. The TimerTask itself
    // runs on the timer's background thread.
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message) {
        if (featuredPager == null
            || featuredPager.getAdapter() == null
            || featuredPager.getAdapter().getCount() <= 0) {
          return;
        }
        // Wraps to the first page: with five pages and page 4 current, (4 + 1) % 5 gives 0.
        int nextItem = (featuredPager.getCurrentItem() + 1) % featuredPager.getAdapter().getCount();
        featuredPager.setCurrentItem(nextItem);
      }
    };
    refreshTimer = new Timer();
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Message handlerMessage = handler.obtainMessage();
        handlerMessage.sendToTarget();
      }
    }, 5000L);
  }

  /**
   * A cancelled Timer cannot be rescheduled, which is why startAutoScroll always creates a new
   * one.
   */
  private void stopAutoScroll() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer.purge();
    }
  }

  /**
   * Both list rows and featured pages end here. The cost check uses the points given by the
   * caller. Only when the prize is affordable does it build or reuse the verification fragment and
   * replace this one.
   */
  private void openPrizeVerification(View selectedView, View imageView, Prize prize,
      double points) {
    String transitionKey = getTransitionKey(selectedView);
    if (prize.getCost() > points) {
      final Snackbar snackbar =
          Snackbar.make(pointsView, R.string.prize_list_error_not_enough_points, Snackbar.LENGTH_LONG);
      snackbar.setAction(R.string.dismiss, view -> PrizeSelectionFragment.dismissSnackbar(snackbar, view));
      snackbar.show();
      return;
    }

    FragmentManager fragmentManager = getFragmentManager();
    PrizeVerificationFragment prizeVerificationFragment =
        (PrizeVerificationFragment) fragmentManager.findFragmentByTag("Prize Verification");
    // A fragment already found under the tag is reused with the new prize and transition name, so
    // the manager keeps one instance under that tag.
    boolean firstUse = prizeVerificationFragment == null;
    if (firstUse) {
      prizeVerificationFragment = PrizeVerificationFragment.newInstance(prize, transitionKey);
    } else {
      prizeVerificationFragment.withPrize(prize).withTransitionName(transitionKey);
    }
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      TransitionSet changeImageSet = new TransitionSet()
          .setOrdering(TransitionSet.ORDERING_TOGETHER)
          .addTransition(new ChangeBounds())
          .addTransition(new ChangeTransform())
          .addTransition(new ChangeImageTransform());
      TransitionSet returnImageSet = new TransitionSet()
          .setOrdering(TransitionSet.ORDERING_TOGETHER)
          .addTransition(new ChangeBounds())
          .addTransition(new ChangeTransform())
          .addTransition(new ChangeImageTransform());
      prizeVerificationFragment.setSharedElementEnterTransition(changeImageSet);
      prizeVerificationFragment.setSharedElementReturnTransition(returnImageSet);
      prizeVerificationFragment.setEnterTransition(new Fade());
      // Everything except the pager fades out while the shared image moves to the next screen.
      setExitTransition(new Fade().excludeTarget(featuredPager, true));
      // The image's transition name must equal transitionKey; it is set from the same tag or
      // holder in the two adapters.
      transaction.addSharedElement(imageView, transitionKey);
    } else {
      transaction.setCustomAnimations(
          android.R.animator.fade_in, android.R.animator.fade_out,
          android.R.animator.fade_in, android.R.animator.fade_out);
    }

    // The back stack entry returns to this list, which recreates its view (see onCreateView).
    transaction.replace(R.id.redemption_container, prizeVerificationFragment,
        "Prize Verification")
        .addToBackStack("LIST_TO_VERIFY")
        .commit();
  }

  /**
   * List rows carry a ViewHolder tag from PrizeListAdapter and featured pages carry their Prize; a
   * view with neither tag gives null.
   */
  private String getTransitionKey(View view) {
    String transitionKey = null;
    Object tag = view.getTag();
    if (tag instanceof ViewHolder) {
      transitionKey = ((ViewHolder) tag).transitionKey;
    } else if (tag instanceof Prize) {
      // Featured pages use a different string than list rows, so a prize that appears in
      // both the list and the pager gets two distinct transition names within one view hierarchy.
      transitionKey = getString(R.string.transition_prize_image_featured, ((Prize) tag).getId());
    }
    return transitionKey;
  }

  private static void dismissSnackbar(final Snackbar snackbar, View view) {
    snackbar.dismiss();
  }

  /**
   * Pager adapter that is also its own page-change listener. It inflates one page per featured
   * prize, fades the prize names as pages slide, and restarts the auto-scroll timer on every page
   * selection.
   */
  final class PrizeFeaturedAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private List<Prize> prizes;
    private Context context;

    public PrizeFeaturedAdapter(Context context, List<Prize> prizes) {
      this.context = context;
      this.prizes = prizes;
    }

    // Whether the page view belongs to the given key object
    @Override public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself as the key object, so an identity comparison
      // is enough.
      return view == object;
    }

    // Number of pages
    @Override public int getCount() {
      return prizes.size();
    }

    // Creates the page for the given position
    @Override public Object instantiateItem(ViewGroup container, int position) {
      Prize prize = prizes.get(position);
      View child = LayoutInflater.from(context).inflate(R.layout.featured_prize, container, false);
      // The Prize tag is used both to find this page in onPageScrolled and to build its transition
      // key.
      child.setTag(prize);
      final ImageView imageView = (ImageView) child.findViewById(R.id.prize_image);
      final TextView nameView = (TextView) child.findViewById(R.id.prize_name);
      TextView costView = (TextView) child.findViewById(R.id.prize_cost);

      if (!TextUtils.isEmpty(prize.getImageUri())) {
        Picasso.with(context).load(prize.getImageUri()).into(imageView, null);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        imageView.setTransitionName(getTransitionKey(child));
      }
      nameView.setText(getString(R.string.prize_featured_name, prize.getName()));
      // Only the page that is current when it is created starts with a visible name. The others
      // stay transparent until onPageScrolled fades them in.
      float alpha = featuredPager.getCurrentItem() == position ? 1 : 0;
      nameView.setAlpha(alpha);
      costView.setText(
          context.getResources().getQuantityString(R.plurals.prize_cost_points, prize.getCost(),
              prize.getCost()));

      // The click passes the page view, whose Prize tag yields the featured transition key, and
      // the image, which becomes the shared element.
      child.setOnClickListener(view -> onFeaturedClicked(imageView, prize, view));
      container.addView(child);
      return child;
    }

    private void onFeaturedClicked(ImageView coverView, Prize prize, View page) {
      RedemptionActivity activity = (RedemptionActivity) getActivity();
      // Reads the points at click time, while the list adapter uses the points captured when it
      // was built.
      double points = activity.panelUser.getPoints();
      openPrizeVerification(page, coverView, prize, points);
    }

    // Removes a page
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    // Marks the page at the given position as the current one
    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
      // The pages overlap because of the negative margin; without this call, a neighbour drawn
      // later could cover the current page.
      super.setPrimaryItem(container, position, object);
      ((View) object).bringToFront();
    }

    // Page scrolled: cross-fades the names of the two visible pages
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
      // Pages are found by their Prize tag. With position 2 and offset 0.25, page 2's name gets
      // alpha 0.75 and page 3's name gets 0.25. A page that is not attached returns null and is
      // skipped.
      View frontObject = featuredPager.findViewWithTag(prizes.get(position));
      if (frontObject != null) {
        View frontTextView = frontObject.findViewById(R.id.prize_name);
        frontTextView.setAlpha(1 - offset);
      }
      // The last page has no right-hand neighbour to fade in.
      if (prizes.size() > position + 1) {
        View backObject = featuredPager.findViewWithTag(prizes.get(position + 1));
        if (backObject != null) {
          View backTextView = backObject.findViewById(R.id.prize_name);
          backTextView.setAlpha(offset);
        }
      }
    }

    // Page selected
    @Override public void onPageSelected(int position) {
      // Any selection, whether from a swipe or from the timer, pushes the next automatic advance
      // five seconds later.
      startAutoScroll();
    }

    // Scroll state changed
    @Override public void onPageScrollStateChanged(int state) {
    }
  }

  /**
   * List adapter that greys the cost of prizes the user cannot afford, comparing each cost with
   * the points given at construction.
   */
  static final class PrizeListAdapter extends ArrayAdapter<Prize> {
    private final int userPoints;

    public PrizeListAdapter(Context context, List<Prize> displayablePrizes, int points) {
      super(context, R.layout.list_item_prize, displayablePrizes);
      userPoints = points;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // View lookups are made and cached only for a newly inflated row; recycled rows reuse the
      // holder stored in their tag.
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_prize, parent, false);
        holder = new ViewHolder();
        holder.image = (ImageView) convertView.findViewById(R.id.image);
        holder.nameView = (TextView) convertView.findViewById(R.id.prize_name);
        holder.costView = (TextView) convertView.findViewById(R.id.prize_cost);
        // The original text colours are kept in the cost view's tag so that a recycled row greyed
        // for an unaffordable prize can be restored for an affordable one.
        holder.costView.setTag(holder.costView.getTextColors());
        holder.typeView = (TextView) convertView.findViewById(R.id.prize_type);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      Prize prize = getItem(position);

      if (!TextUtils.isEmpty(prize.getImageUri())) {
        Picasso.with(getContext()).load(prize.getImageUri()).into(holder.image, null);
      } else {
        // Clears the image so that a recycled row does not keep the previous prize's picture.
        holder.image.setImageURI(null);
      }
      // Set on every bind because a recycled row may now show a different prize. getTransitionKey
      // reads this value when the row is clicked.
      holder.transitionKey =
          getContext().getString(R.string.transition_prize_image, prize.getId());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        holder.image.setTransitionName(holder.transitionKey);
      }
      holder.nameView.setText(prize.getName());
      holder.costView.setText(
          getContext().getResources().getQuantityString(R.plurals.prize_cost_points,
              prize.getCost(), prize.getCost()));

      // Type 1 is a sweepstakes prize
      if (prize.getType() != Prize.TYPE_SWEEPSTAKES) {
        holder.typeView.setText(R.string.prize_type_guaranteed);
      } else {
        holder.typeView.setText(R.string.prize_type_sweepstakes);
      }

      // For example, with 800 points an 800-point prize keeps its normal colour and a 900-point
      // prize is greyed.
      if (userPoints >= prize.getCost()) {
        holder.costView.setTextColor((ColorStateList) holder.costView.getTag());
      } else {
        holder.costView.setTextColor(
            android.support.v4.content.ContextCompat.getColor(getContext(), R.color.gray188));
      }
      return convertView;
    }
  }

  /**
   * Stored as each list row's tag. transitionKey ties the row image's transition name to the key
   * used when the row is clicked.
   */
  static final class ViewHolder {
    ImageView image;
    TextView nameView;
    TextView costView;
    TextView typeView;
    String transitionKey;
  }
}
