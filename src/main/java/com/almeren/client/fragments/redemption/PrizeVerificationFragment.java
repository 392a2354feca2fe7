/*
 * Shows a prize before redemption and lets the user choose a quantity, limited to 100 and to what
 * their points can pay for. onCreateView reads the prize from the arguments, loads its image with
 * Picasso, works out maxQuantity and attaches a CounterHandler that calls increment and decrement
 * on this fragment. onResume fills in the text, sets the button label according to whether the
 * stored account already has the recipient details the prize needs, shows any pending dialog
 * message, and offers a way back to the prize list when points are short. On redeem, logged-out
 * users go to SetupAccountFragment, users with incomplete details go to PrizeRecipientInfoFragment
 * with the payout and quantity, and everyone else goes through a network check and then redeem.
 */
package com.almeren.client.fragments.redemption;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almeren.client.activities.RedemptionActivity;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.settings.BaseChangeInfoFragment;
import com.almeren.client.fragments.settings.SetupAccountFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Payout;
import com.almeren.client.model.Prize;
import com.almeren.client.model.UserAccount;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.DeviceIdentity;
import com.almeren.client.util.NetworkUtils;
import com.almeren.client.widgets.CounterHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PrizeVerificationFragment extends PrizeRedeemFragment implements CounterHandler.CounterListener {

  private TextView prizeName;
  private TextView prizeType;
  private TextView prizeDescription;
  private TextView sweepstakesMessage;
  private TextView singleRedemptionMessage;
  private TextView costLabel;
  private TextView costValue;
  private TextView quantityLabel;
  private TextView quantityValue;
  private ImageView incrementButton;
  private ImageView decrementButton;
  private TextView totalCost;
  private TextView pointsRemaining;
  private View recipientContainer;
  private TextView recipientView;
  /**
   * The highest quantity allowed; it is used both as the counter's maximum and as the limit
   * checked in increment.
   */
  private int maxQuantity;

  public static PrizeVerificationFragment newInstance(Prize prize, String transitionName) {
    return (PrizeVerificationFragment)new PrizeVerificationFragment().withTransitionName(transitionName).withPrize(prize);
  }

  public PrizeVerificationFragment() {
    super();
    TAG = PrizeVerificationFragment.class.getSimpleName();
  }

  @SuppressLint("StringFormatInvalid")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A saved "ARGUMENTS" bundle is copied over the current arguments, replacing entries with the
    // same keys.
    if (savedInstanceState != null && savedInstanceState.containsKey("ARGUMENTS")) {
      getArguments().putAll(savedInstanceState.getBundle("ARGUMENTS"));
    }
    this.prize = (Prize) getArguments()
        .getSerializable("PRIZE");
    // A view recreated on return from the back stack keeps the quantity already chosen.
    this.quantity = savedInstanceState == null ? this.quantity : getArguments()
        .getInt("QUANTITY", 1);

    View v = inflater.inflate(R.layout.fragment_prize_verification, container, false);
    ImageView image = (ImageView)v.findViewById(R.id.image);
    prizeName = (TextView)v.findViewById(R.id.prize_name);
    prizeType = (TextView) v.findViewById(R.id.prize_type);
    prizeDescription = (TextView)v.findViewById(R.id.prize_description);
    sweepstakesMessage = (TextView)v.findViewById(R.id.sweepstakes_message);
    singleRedemptionMessage = (TextView)v.findViewById(R.id.prize_single_redemption_message);
    costLabel = (TextView)v.findViewById(R.id.cost_label);
    costValue = (TextView)v.findViewById(R.id.cost);
    quantityLabel = (TextView)v.findViewById(R.id.quantity_label);
    quantityValue = (TextView)v.findViewById(R.id.quantity);
    incrementButton = (ImageView)v.findViewById(R.id.quantity_increment);
    decrementButton = (ImageView)v.findViewById(R.id.quantity_decrement);
    totalCost = (TextView)v.findViewById(R.id.total_cost);
    pointsRemaining = (TextView)v.findViewById(R.id.points_remaining);
    recipientContainer = v.findViewById(R.id.recipient_container);
    recipientView = (TextView)v.findViewById(R.id.recipient);
    redeemButton = (Button)v.findViewById(R.id.button_action);

    // noFade draws the image straight away instead of fading it in.
    RequestCreator request = Picasso.with(getActivity())
        .load(prize.getImageUri());
    request.noFade();
    request.into(image, null);
    // View.setTransitionName exists only from API 21 (Lollipop), so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      image.setTransitionName(getArguments().getString("TRANSITION_NAME"));
    }

    // At most 100, and no more than the user's points can pay for
    double userPoints = DeviceIdentity.getPanelUser().getPoints();
    // For example, 250 points and a cost of 60 give floor(4.17) = 4, so the limit is 4. A
    // zero-cost prize takes the cap of 100 without dividing. Points below the cost give 0, which
    // is under the counter's minimum of 1; onResume then shows the insufficient-points dialog.
    if (prize.getCost() != 0) {
      maxQuantity =
          Math.min(100, (int) Math.floor(userPoints / (double) prize.getCost()));
    } else {
      maxQuantity = 100;
    }
    // The counter starts at 1, can go from 1 to maxQuantity without wrapping, and moves one step
    // at a time; this fragment is its listener.
    CounterHandler.Config config = new CounterHandler.Config();
    config.incrementView = incrementButton;
    config.decrementView = decrementButton;
    config.resetView = v.findViewById(R.id.scroll);
    config.value = 1L;
    config.minimum = 1;
    config.maximum = maxQuantity;
    config.wrap = false;
    config.delay = 200;
    config.step = 1;
    config.listener = this;

    new CounterHandler(config);

    // The sweepstakes message is formatted with the rules document URL string and shown as link
    // text.
    String sweepstakesRulesLabel = getString(R.string.prize_sweepstakes_message, getString(R.string.doc_url_sweepstakes_rules));
    ViewUtils.setLinkText(sweepstakesMessage, sweepstakesRulesLabel, false, (linkUri) -> onSweepstakesRulesClick(linkUri));

    redeemButton.setOnClickListener(view -> onRedeemClick(view));
    recipientContainer.setOnClickListener(view -> onRecipientClick(view));

    return v;
  }

  /**
   * A tap on the rules link only records an analytics screen view here.
   */
  private void onSweepstakesRulesClick(String linkUri) {
    trackScreen(R.string.analytics_sweepstakes_rules);
  }

  /**
   * Opens the details form with the quantity currently chosen, so the form carries the same count.
   */
  private void onRecipientClick(View view) {
    openRecipientInfo(buildPayout(), this.quantity);
  }

  @Override
  public void onResume() {
    super.onResume();

    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null)
      actionBar.setTitle(getString(prize.getType() == Prize.TYPE_SWEEPSTAKES ? R.string.prize_verification_title_sweepstakes : R.string.prize_verification_title));

    prizeName.setText(prize.getName());

    // Prize types other than these two leave the type label and the sweepstakes message as the
    // layout defines them.
    if (this.prize.getType() == Prize.TYPE_GUARANTEED) {
      prizeType.setText(getString(R.string.prize_type_guaranteed));
      sweepstakesMessage.setVisibility(View.GONE);
    } else if (this.prize.getType() == Prize.TYPE_SWEEPSTAKES) {
      prizeType.setText(getString(R.string.prize_type_sweepstakes));
      sweepstakesMessage.setVisibility(View.VISIBLE);
    }
    prizeDescription.setText(prize.getDescription());
    // Only sweepstakes prizes relabel cost and quantity; guaranteed prizes keep the layout's
    // labels.
    if (prize.getType() == Prize.TYPE_SWEEPSTAKES) {
      costLabel.setText(getString(R.string.prize_cost_sweepstakes));
      quantityLabel.setText(getString(R.string.prize_quantity_sweepstakes));
    }
    costValue.setText(String.valueOf(prize.getCost()));

    // Single-redemption prizes hide the counter buttons, and everything else hides the
    // single-redemption notice.
    if (prize.isSingleRedemptionOnly()) {
      incrementButton.setVisibility(View.GONE);
      decrementButton.setVisibility(View.GONE);
    } else {
      singleRedemptionMessage.setVisibility(View.GONE);
    }

    String recipientEmail = AccountManager.getInstance(getActivity())
        .loadUser().email;
    // The recipient row is shown only when the stored account has an e-mail address, and a tap on
    // it opens the details form.
    if (TextUtils.isEmpty(recipientEmail)) {
      recipientContainer.setVisibility(View.GONE);
      recipientView.setText(null);
    } else {
      recipientContainer.setVisibility(View.VISIBLE);
      recipientView.setText(recipientEmail);
    }

    // When details are missing, the button gets the get_on_with_it label, because pressing it
    // opens the details form instead of redeeming.
    if (isRecipientInfoComplete()) {
      updateRedeemButtonText();
    } else {
      redeemButton.setText(R.string.get_on_with_it);
    }

    updateQuantityDisplay();

    // A one-shot message stored as message then title, so the array needs at least two entries.
    // It is removed after showing so the next resume does not repeat it.
    String[] dialogMessage = getArguments().getStringArray("DIALOG_MESSAGE");
    if (dialogMessage != null) {
      showInfoDialog(dialogMessage[0], dialogMessage[1]);
      getArguments().remove("DIALOG_MESSAGE");
    }

    // This compares the cost of one unit with the user's points; for example, a cost of 60 against
    // 50 points shows the dialog, and OK leaves the screen through returnToRedemption.
    PanelUser user = DeviceIdentity.getPanelUser();
    if (this.prize.getCost() > user.getPoints()) {
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setMessage(getString(R.string.redemption_error_insufficient_points))
        .setTitle(getString(R.string.whoops))
        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> returnToRedemption(dialogInterface, which))
        .create();
      dialog.show();
    }
  }

  /**
   * Chooses which prize list to reopen and hands it back as the ordinal of
   * "RELAUNCH_REDEMPTION_SCREEN_TYPE" in the result intent before finishing the activity. When the
   * sweepstakes flag is off, or the prize is neither type, the result is ALL_PRIZES.
   */
  private void returnToRedemption(DialogInterface dialogInterface, int which) {
    RedemptionActivity.PrizeScreenType targetScreen = RedemptionActivity.PrizeScreenType.ALL_PRIZES;
    if (getActivity().getResources().getBoolean(R.bool.redemption_enable_sweepstakes_prizes)) {
      switch (prize.getType()) {
        case Prize.TYPE_GUARANTEED:
          targetScreen = RedemptionActivity.PrizeScreenType.GUARANTEED_PRIZES;
          break;
        case Prize.TYPE_SWEEPSTAKES:
          targetScreen = RedemptionActivity.PrizeScreenType.SWEEPSTAKES_PRIZES;
          break;
      }
    }
    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("RELAUNCH_REDEMPTION_SCREEN_TYPE", targetScreen.ordinal()) );
    getActivity().finish();
  }

  /**
   * For example, with quantity 3, cost 60 and 250.7 points, it shows a total of 180 and 250 - 180
   * = 70 remaining. The points are floored before the subtraction.
   */
  private void updateQuantityDisplay() {
    quantityValue.setText(String.valueOf(quantity));
    totalCost.setText(String.valueOf(quantity * prize.getCost()));
    pointsRemaining.setText(String.valueOf((int)Math.floor(DeviceIdentity.getPanelUser().getPoints())
                                           - quantity * prize.getCost()));
  }

  /**
   * Checks the stored account, not on-screen input. An e-mail address is always required; name,
   * address and mileage number are required only when the prize asks for them. street2 is never
   * checked.
   */
  private boolean isRecipientInfoComplete() {
    UserAccount user = AccountManager.getInstance(getActivity())
        .loadUser();
    if (TextUtils.isEmpty(user.email)) {
      return false;
    }
    if (prize.nameRequired()) {
      if (TextUtils.isEmpty(user.firstName) || TextUtils.isEmpty(user.lastName)) {
        return false;
      }
    }
    if (prize.addressRequired()) {
      if (TextUtils.isEmpty(user.street1) || TextUtils.isEmpty(user.city) || TextUtils.isEmpty(user.state) || TextUtils.isEmpty(user.zipCode)) {
        return false;
      }
    }
    if (prize.mileageNumberRequired()) {
      if (TextUtils.isEmpty(user.mileageNumber)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Settings callback given to SetupAccountFragment; only DIALOG messages reach setDialogMessage.
   */
  private void showDialogMessage(String message, String title, BaseChangeInfoFragment.SettingsCallback.MessagePresentationType messageType) {
    if (BaseChangeInfoFragment.SettingsCallback.MessagePresentationType.DIALOG == messageType) {
      this.setDialogMessage(message, title);
    }
  }

  /**
   * Tracking callback given to SetupAccountFragment; it records create-account or go-back events
   * on the setup fragment, and any other action type records nothing.
   */
  private static void trackSetupAccountAction(SetupAccountFragment instance, SetupAccountFragment.TrackingCallBack.SetupAccountActionType actionType) {
    switch (actionType) {
      case UPDATEACCOUNT:
        instance.trackEvent(R.string.analytics_category_prize_redemption, R.string.analytics_action_create_account);
        break;
      case DISMISS:
        instance.trackEvent(R.string.analytics_category_prize_redemption, R.string.analytics_action_create_account_go_back);
        break;
    }
  }

  /**
   * Replaces this screen in redemption_container and adds it to the back stack as
   * "VERIFY_TO_INFO", so pressing back returns here with the chosen quantity.
   */
  private void openRecipientInfo(Payout payout, int quantity) {
    FragmentManager fragmentManager = getFragmentManager();
    PrizeRecipientInfoFragment instance = PrizeRecipientInfoFragment.newInstance(payout, quantity);
    fragmentManager.beginTransaction()
        .replace(R.id.redemption_container, instance, "PRIZE_REDEMPTION_INFO")
        .addToBackStack("VERIFY_TO_INFO")
        .commit();
  }

  /**
   * Stops at maxQuantity; for example, with a limit of 4 and quantity 4, it shows the
   * insufficient-points toast and the quantity stays the same.
   */
  @Override
  public final void increment() {
    if (quantity + 1 <= maxQuantity) {
      quantity++;
      updateQuantityDisplay();
    } else {
      Toast.makeText(getActivity(), getString(R.string.prize_error_insufficient_points), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Quantity never goes below 1, and a decrement at 1 does nothing, without any message.
   */
  @Override
  public final void decrement() {
    if (quantity > 1) {
      quantity--;
      updateQuantityDisplay();
    }
  }

  private void onRedeemClick(View view) {

    // The button is disabled while the click is handled. Each early-return path turns it back on;
    // the path that calls redeem leaves it disabled.
    redeemButton.setEnabled(false);

    Boolean loggedIn = AccountManager.getInstance(getActivity())
        .loadUser().loggedIn;
    // Only an explicit FALSE counts as logged out; a null loggedIn value goes on to redemption.
    if (Boolean.FALSE.equals(loggedIn)) {
      FragmentManager fragmentManager = getFragmentManager();
      SetupAccountFragment instance = (SetupAccountFragment) fragmentManager.findFragmentByTag("SETUP_ACCOUNT");
      if (instance == null) {
        instance = (SetupAccountFragment) SetupAccountFragment.instantiate(getActivity(), SetupAccountFragment.class.getName());
      }
      instance.setSettingsCallback((message, title, messageType) -> this.showDialogMessage(message, title, messageType));
      instance.trackingCallBack = (setupFragment, actionType) -> trackSetupAccountAction(setupFragment, actionType);

      fragmentManager.beginTransaction()
          .replace(R.id.redemption_container, instance, "SETUP_ACCOUNT")
          .addToBackStack("VERIFY_TO_SETUP_ACCOUNT")
          .commit();

      redeemButton.setEnabled(true);

      return;
    }

    Payout payout = buildPayout();
    // With complete details, the network is checked before the progress dialog opens, so an
    // offline user gets the error with no spinner left open.
    if (isRecipientInfoComplete()) {
      if (!NetworkUtils.isNetworkAvailable(getActivity())) {
        showError(R.string.no_connection_message);
        redeemButton.setEnabled(true);
        return;
      }

      progressDialog = ViewUtils.showProgressDialog(getActivity(), R.string.prize_redeeming);

      redeem(recipientContainer);
    } else {
      openRecipientInfo(payout, this.quantity);
      redeemButton.setEnabled(true);
    }
  }

}
