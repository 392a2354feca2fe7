/*
 * Collects the recipient details a prize needs (e-mail, name, postal address, mileage number),
 * prefilled from the stored account, and sends them to the server before redemption continues.
 * newInstance puts the payout and quantity into the arguments; onCreateView reads them back into
 * the prize and quantity fields inherited from PrizeRedeemFragment. onResume fills the inputs and
 * hides groups the prize does not require. Going back merges the typed values into the stored
 * account. Redeeming checks required fields, then the network, then login: logged-out users go to
 * SetupAccountFragment, and everyone else has their details sent through ApiClient.updateUser,
 * with RecipientInfoRequestCallback finishing the redemption.
 */
package com.almeren.client.fragments.redemption;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.almeren.client.activities.BaseActivity;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.settings.BaseChangeInfoFragment;
import com.almeren.client.fragments.settings.SetupAccountFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.Payout;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.NetworkUtils;

import java.util.LinkedList;
import java.util.List;

public final class PrizeRecipientInfoFragment extends PrizeRedeemFragment {

  private EditText mileageNumberInput;
  private EditText emailInput;
  private EditText firstNameInput;
  private EditText lastNameInput;
  private EditText street1Input;
  private EditText street2Input;
  private EditText cityInput;
  private EditText stateInput;
  /**
   * Package-private because RecipientInfoRequestCallback reads it and passes it to redeem once the
   * update succeeds.
   */
  EditText zipCodeInput;
  /**
   * Read from the "PAYOUT" argument in onCreateView; the prize shown here comes from it.
   */
  private Payout payout;

  public PrizeRecipientInfoFragment() {
    TAG = PrizeVerificationFragment.class.getSimpleName();
  }

  /**
   * The "PAYOUT" and "QUANTITY" keys written here must match the ones onCreateView reads; no
   * transition name is set.
   */
  public static PrizeRecipientInfoFragment newInstance(Payout payout, int quantity) {
    PrizeRecipientInfoFragment fragment = new PrizeRecipientInfoFragment();
    if (fragment.getArguments() == null) {
      fragment.setArguments(new Bundle());
    }
    fragment.getArguments()
        .putSerializable("PAYOUT", payout);
    if (fragment.getArguments() == null) {
      fragment.setArguments(new Bundle());
    }
    fragment.getArguments()
      .putInt("QUANTITY", quantity);
    return (PrizeRecipientInfoFragment) fragment.withTransitionName(null);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A saved "ARGUMENTS" bundle is copied over the current arguments, so its entries replace any
    // with the same keys.
    if (savedInstanceState != null && savedInstanceState.containsKey("ARGUMENTS")) {
      getArguments().putAll(savedInstanceState.getBundle("ARGUMENTS"));
    }
    // Requires a "PAYOUT" argument; if it is absent, payout is null and the next line throws a
    // NullPointerException.
    payout = (Payout) getArguments().getSerializable("PAYOUT");
    this.prize = payout.getPrize();
    // Falls back to a quantity of 1 when no "QUANTITY" argument exists.
    this.quantity = getArguments().getInt("QUANTITY", 1);

    View v = inflater.inflate(R.layout.fragment_prize_recipient_info, container, false);
    mileageNumberInput = (EditText) v.findViewById(R.id.mileage_number);
    emailInput = (EditText) v.findViewById(R.id.email);
    firstNameInput = (EditText) v.findViewById(R.id.first_name);
    lastNameInput = (EditText) v.findViewById(R.id.last_name);
    street1Input = (EditText) v.findViewById(R.id.street1);
    street2Input = (EditText) v.findViewById(R.id.street2);
    cityInput = (EditText) v.findViewById(R.id.city);
    stateInput = (EditText) v.findViewById(R.id.state);
    zipCodeInput = (EditText) v.findViewById(R.id.zip_code);
    redeemButton = (Button) v.findViewById(R.id.button_redeem);
    redeemButton.setOnClickListener(view -> onRedeemClick(view));
    return v;
  }

  @Override
  public final void onResume() {
    super.onResume();

    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) actionBar.setTitle(getString(R.string.prize_recipient_info_title));

    // This runs on every resume, so each field is reset to the stored account's value; typed text
    // survives only if onBackPressed has saved it first.
    UserAccount user = AccountManager.getInstance(getActivity())
        .loadUser();
    mileageNumberInput.setText(user.mileageNumber);
    emailInput.setText(user.email);
    firstNameInput.setText(user.firstName);
    lastNameInput.setText(user.lastName);
    street1Input.setText(user.street1);
    street2Input.setText(user.street2);
    cityInput.setText(user.city);
    stateInput.setText(user.state);
    zipCodeInput.setText(user.zipCode);
    updateRedeemButtonText();

    // Hidden fields still hold the stored text; the e-mail field is never hidden.
    if (!prize.mileageNumberRequired()) mileageNumberInput.setVisibility(View.GONE);

    if (!prize.nameRequired()) {
      firstNameInput.setVisibility(View.GONE);
      lastNameInput.setVisibility(View.GONE);
    }

    if (!prize.addressRequired()) {
      street1Input.setVisibility(View.GONE);
      street2Input.setVisibility(View.GONE);
      cityInput.setVisibility(View.GONE);
      stateInput.setVisibility(View.GONE);
      zipCodeInput.setVisibility(View.GONE);
    }
  }

  /**
   * Passed to SetupAccountFragment as its settings callback; only DIALOG messages are forwarded to
   * setDialogMessage, and other presentation types are dropped.
   */
  private void showDialogMessage(String message, String title, BaseChangeInfoFragment.SettingsCallback.MessagePresentationType messageType) {
    if (BaseChangeInfoFragment.SettingsCallback.MessagePresentationType.DIALOG == messageType) {
      this.setDialogMessage(message, title);
    }
  }

  /**
   * Passed to SetupAccountFragment as its tracking callback; it records the event on the setup
   * fragment itself, and any action type other than the two cases records nothing.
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
   * Saves what the user typed so it is still there when the screen comes back. The e-mail field is
   * left out of this save.
   */
  @Override
  public final void onBackPressed() {
    String firstName = firstNameInput.getText().toString()
        .trim();
    String lastName = lastNameInput.getText().toString()
        .trim();
    String street1 = street1Input.getText().toString()
        .trim();
    String street2 = street2Input.getText().toString()
        .trim();
    String city = cityInput.getText().toString()
        .trim();
    String state = stateInput.getText().toString()
        .trim();
    String zipCode = zipCodeInput.getText().toString()
        .trim();
    String mileageNumber = mileageNumberInput.getText().toString().trim();

    // Empty fields are stored as null so the merge keeps the saved values
    UserAccount updateInfo = new UserAccount();
    updateInfo.firstName = TextUtils.isEmpty(firstName) ? null : firstName;
    updateInfo.lastName = TextUtils.isEmpty(lastName) ? null : lastName;
    updateInfo.street1 = TextUtils.isEmpty(street1) ? null : street1;
    updateInfo.street2 = TextUtils.isEmpty(street2) ? null : street2;
    updateInfo.city = TextUtils.isEmpty(city) ? null : city;
    updateInfo.state = TextUtils.isEmpty(state) ? null : state;
    updateInfo.zipCode = TextUtils.isEmpty(zipCode) ? null : zipCode;
    updateInfo.mileageNumber = TextUtils.isEmpty(mileageNumber) ? null : mileageNumber;

    AccountManager accountManager = AccountManager.getInstance(getActivity());
    accountManager.saveUser(UserAccount.merge(accountManager.loadUser(), updateInfo));
  }

  /**
   * Collects every missing required field before showing anything, so the user sees all problems
   * at once; for example, with name required and both name fields blank, the dialog lists two
   * lines.
   */
  private void onRedeemClick(View view) {
    List<String> errors = new LinkedList<>();
    if (prize.mileageNumberRequired() && TextUtils.isEmpty(mileageNumberInput.getText()
      .toString()
      .trim())) {
      errors.add(getString(R.string.invalid_mileage_number));
    }
    if (prize.nameRequired()) {
      if (TextUtils.isEmpty(firstNameInput.getText()
          .toString()
          .trim())) {
        errors.add(getString(R.string.invalid_first_name));
      }
      if (TextUtils.isEmpty(lastNameInput.getText()
          .toString()
          .trim())) {
        errors.add(getString(R.string.invalid_last_name));
      }
    }
    if (prize.addressRequired()) {
      if (TextUtils.isEmpty(street1Input.getText()
          .toString()
          .trim())) {
        errors.add(getString(R.string.invalid_street_address));
      }
      if (TextUtils.isEmpty(cityInput.getText()
          .toString()
          .trim())) {
        errors.add(getString(R.string.invalid_city));
      }
      if (TextUtils.isEmpty(stateInput.getText()
          .toString()
          .trim())) {
        errors.add(getString(R.string.invalid_state));
      }
      if (TextUtils.isEmpty(zipCodeInput.getText()
          .toString()
          .trim())) {
        errors.add(getString(R.string.invalid_zip_code));
      }
    }

    // The messages are joined with newlines into one error dialog, and nothing is sent.
    if (!errors.isEmpty()) {
      showErrorDialog(TextUtils.join("\n", errors));
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
      showError(R.string.no_connection_message);
      redeemButton.setEnabled(true);
      return;
    }

    // loggedIn is a Boolean object, so only an explicit FALSE leads to account setup; a null value
    // goes on to the update.
    Boolean loggedIn = AccountManager.getInstance(getActivity())
      .loadUser().loggedIn;
    if (Boolean.FALSE.equals(loggedIn)) {
      FragmentManager fragmentManager = getFragmentManager();
      // An existing "SETUP_ACCOUNT" fragment is reused if the manager still has one, and the
      // callbacks below are attached to whichever instance is shown.
      SetupAccountFragment instance = (SetupAccountFragment) fragmentManager.findFragmentByTag("SETUP_ACCOUNT");
      if (instance == null) {
        instance = (SetupAccountFragment) SetupAccountFragment.instantiate(getActivity(), SetupAccountFragment.class.getName());
      }
      instance.setSettingsCallback((message, title, messageType) -> this.showDialogMessage(message, title, messageType));
      instance.trackingCallBack = (setupFragment, actionType) -> trackSetupAccountAction(setupFragment, actionType);

      // Added to the back stack, so pressing back returns to this form.
      fragmentManager.beginTransaction()
        .replace(R.id.redemption_container, instance, "SETUP_ACCOUNT")
        .addToBackStack("VERIFY_TO_SETUP_ACCOUNT")
        .commit();

      redeemButton.setEnabled(true);

      return;
    }

    AccountManager accountManager = AccountManager.getInstance(getActivity());
    // Unlike onBackPressed, empty fields are sent as empty strings, not null, and hidden fields are
    // included.
    UserAccount account = new UserAccount();
    account.email = emailInput.getText().toString().trim();
    // The identifier is the trimmed e-mail with the authentication_namespace string resource
    // appended.
    account.identifier = emailInput.getText().toString().trim() + getString(R.string.authentication_namespace);
    account.firstName = firstNameInput.getText().toString().trim();
    account.lastName = lastNameInput.getText().toString().trim();
    account.street1 = street1Input.getText().toString().trim();
    account.street2 = street2Input.getText().toString().trim();
    account.city = cityInput.getText().toString().trim();
    account.state = stateInput.getText().toString().trim();
    account.zipCode = zipCodeInput.getText().toString().trim();
    account.mileageNumber = mileageNumberInput.getText().toString().trim();

    // Kept in the inherited progressDialog field so that the callback's error path can close it
    // through dismissProgress.
    progressDialog = ViewUtils.showProgressDialog(getActivity(), R.string.prize_redeeming);
    // The callback keeps this exact account object; on success it merges it into the stored user
    // and then calls redeem.
    ApiClient.getInstance(getActivity())
        .updateUser(
            account,
            new RecipientInfoRequestCallback(this, (BaseActivity) getActivity(), accountManager, account));
  }

}
