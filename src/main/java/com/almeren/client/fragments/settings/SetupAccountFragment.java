/*
 * A form that turns the stored account into an email-and-password account, with a country and an
 * email opt-in. While the user types, the shared text watcher recolours the submit button using a
 * presence-only check. On submit, every error is collected and shown in one dialog. A valid form
 * calls updateUser and then, on success, updateEmailSubscriptions. After that second call
 * finishes, whether it succeeds or fails, the credentials are saved locally, settingsCallback gets
 * a dialog message and the back stack is popped. trackingCallBack reports UPDATEACCOUNT for a
 * valid submit and DISMISS on back.
 */
package com.almeren.client.fragments.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.almeren.client.activities.BaseActivity;
import com.almeren.client.adapter.CountryAdapter;
import com.almeren.client.charity.R;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.CountryCodeUtil;
import com.almeren.client.util.EmailValidator;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

public class SetupAccountFragment extends CountrySettingsFragment {
   private EditText emailField;
   private EditText newPasswordField;
   private EditText confirmPasswordField;
   private Spinner  countrySpinner;
   private CheckBox emailNotificationCheckBox;
   private TextView notificationTextView;
   private LinearLayout emailPrefsLayout;

   private CountryAdapter countryAdapter;

   public interface TrackingCallBack {

      enum SetupAccountActionType {
         UPDATEACCOUNT,
         DISMISS
      }

      void trackFragmentAction(SetupAccountFragment setupAccountFragment, SetupAccountActionType actionType);
   }

   /**
    * The no-op default lets callers invoke the callback without null checks. Hosts replace it by
    * assigning this public field.
    */
   public TrackingCallBack trackingCallBack = new TrackingCallBack() {
      @Override
      public void trackFragmentAction(SetupAccountFragment setupAccountFragment, SetupAccountActionType actionType) {}
   };


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The inflater is cloned with the login theme, so the layout is styled by that theme rather
      // than the host activity's theme.
      ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_NoActionBar_Login);
      inflater = inflater.cloneInContext(context);

      View v = inflater.inflate(R.layout.fragment_setup_account, container, false);

      ActionBar actionBar = ((AppCompatActivity) getActivity())
              .getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(getString(R.string.setup_account_window_title));
      }

      this.emailField = (EditText)v.findViewById(R.id.email);
      // The email field is pre-filled from the stored account when that account has an email.
      UserAccount ac = AccountManager.getInstance(this.context).loadUser();
      if (ac != null && ac.email != null) {
         emailField.setText(ac.email);
      }
      emailField.addTextChangedListener(textWatcher);

      this.newPasswordField = (EditText)v.findViewById(R.id.new_password);
      newPasswordField.addTextChangedListener(textWatcher);

      this.confirmPasswordField = (EditText)v.findViewById(R.id.confirm_password);
      confirmPasswordField.addTextChangedListener(textWatcher);

      // This must be set before onResume, because the base class then calls
      // updateSubmitButtonColor on it.
      this.submitButton = (Button)v.findViewById(R.id.button_submit);

      submitButton.setOnClickListener(this::onSubmitClicked);

      CountryCodeUtil.getInstance(getActivity()).getCountries();

      emailPrefsLayout = (LinearLayout)v.findViewById(R.id.emailPrefsLayout);
      notificationTextView = (TextView)v.findViewById(R.id.notificationTextView);
      emailNotificationCheckBox = (CheckBox)v.findViewById(R.id.emailNotificationCheckBox);
      emailNotificationCheckBox.setOnCheckedChangeListener(this::onEmailNotificationChanged);

      this.countrySpinner = (Spinner) v.findViewById(R.id.account_country);
      countryAdapter = new CountryAdapter(getActivity());
      countrySpinner.setAdapter(countryAdapter);
      countrySpinner.setOnTouchListener(getHideKeyboardListener());
      // This listener sets selectedCountry, pre-checks the notification box and enables or
      // disables the email preferences.
      countrySpinner.setOnItemSelectedListener(getCountrySelectedListener());

      return v;
   }

   private void onEmailNotificationChanged(CompoundButton buttonView, boolean isChecked) {
      // The explanation text is visible only while notifications are unchecked.
      notificationTextView.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
      this.emailOptIn = isChecked;
   }

   private void onSubmitClicked(View v) {
      // Errors are accumulated so the user sees all of them in one dialog, joined by newlines.
      List<String> errors = new LinkedList<>();

      // The emptiness check trims the text, but the validity check receives the untrimmed text.
      if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
         errors.add(getString(R.string.change_email_error_empty_email));
      }
      else if (!EmailValidator.isValidEmail(emailField.getText().toString())) {
         errors.add(getString(R.string.change_email_error_invalid_email));
      }

      // Matching against the confirmation is checked only after the password itself passes
      // validation.
      if (!EmailValidator.isValidPassword(newPasswordField.getText().toString())) {
         errors.add(getString(R.string.invalid_password));
      }
      else if (!TextUtils.equals(newPasswordField.getText(), confirmPasswordField.getText())) {
         errors.add(getString(R.string.passwords_dont_match));
      }

      // The adapter's hint entry counts as no selection. && binds tighter than ||, so the hint
      // check runs only when selectedCountry is non-null.
      if (selectedCountry == null || countryAdapter != null && countryAdapter.isHint(selectedCountry)) {
         errors.add(getString(R.string.invalid_country));
      }

      if (!errors.isEmpty()) {
         showErrorDialog(TextUtils.join("\n", errors));
      }
      else {
         trackingCallBack.trackFragmentAction(this, TrackingCallBack.SetupAccountActionType.UPDATEACCOUNT);

         final ProgressDialog dialog = ViewUtils.showProgressDialog(getActivity(), R.string.saving);
         final UserAccount account = new UserAccount();
         // The identifier is the trimmed email with the namespace string from resources appended.
         account.identifier = emailField.getText().toString().trim() + getString(R.string.authentication_namespace);
         account.email = emailField.getText().toString().trim();
         account.password = newPasswordField.getText().toString();
         ApiClient.getInstance(getActivity()).updateUser(account, new BaseApiResult<Void>((BaseActivity)getActivity()) {
            @Override
            public void onError(int errorCode, String msg, Throwable ex) {
               super.onError(errorCode, msg, ex);
               dialog.dismiss();
               // A 409 conflict shows the "email claimed" dialog only while the fragment is still
               // added. Any other error, or a 409 after detach, goes to showError.
               if (HttpURLConnection.HTTP_CONFLICT == errorCode && isAdded()) {
                  new AlertDialog.Builder(getActivity())
                          .setTitle(R.string.error_email_claimed_title)
                          .setMessage(R.string.error_email_claimed_message)
                          .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                             }
                          })
                          .create()
                          .show();
               }
               else {
                  showError(R.string.server_error);
               }
            }

            @Override
            public void onSuccess(Void o) {
               // The subscription update is sent only after the account update has succeeded, and
               // it sends the opt-in and country current at that moment.
               ApiClient.getInstance(getActivity()).updateEmailSubscriptions(
                       emailOptIn, selectedCountry,
                       new BaseApiResult<Void>((BaseActivity)getActivity()) {
                          @Override
                          @SuppressLint("MissingSuperCall")
                          public void onError(int errorCode, String msg, Throwable ex) {
                             // Errors are ignored; the account is saved either way
                             onSaveComplete();
                          }

                          @Override
                          public void onSuccess(Void o) {
                             onSaveComplete();
                          }

                          // Dismisses the progress dialog and copies the new credentials into the
                          // stored user, marked as logged in, before saving it.
                          void onSaveComplete() {
                             dialog.dismiss();
                             UserAccount mUser = AccountManager.getInstance(context).loadUser();
                             mUser.identifier = account.identifier;
                             mUser.email = account.email;
                             mUser.password = account.password;
                             mUser.loggedIn = true;
                             AccountManager.getInstance(context).saveUser(mUser);
                             // The local save always happens. The message and the back-stack pop
                             // happen only when the fragment is still added.
                             if (SetupAccountFragment.this.isAdded()) {
                                String message = context.getString(R.string.setup_account_success_message, getString(R.string.app_name));
                                String extra = context.getString(R.string.setup_account_success_title);
                                SetupAccountFragment.this.settingsCallback.onSettingsComplete(message, extra, SettingsCallback.MessagePresentationType.DIALOG);
                                getFragmentManager().popBackStack();
                             }
                          }
                       }
               );
            }
         });
      }
   }

   @Override
   protected final boolean isFormValid() {
      // This checks presence only, so the button can look active while the email or password would
      // still fail the checks in onSubmitClicked.
      return !TextUtils.isEmpty(emailField.getText().toString().trim()) &&
              !TextUtils.isEmpty(newPasswordField.getText()) &&
              !TextUtils.isEmpty(confirmPasswordField.getText()) &&
              selectedCountry != null && countryAdapter != null && !countryAdapter.isHint(selectedCountry);
   }

   @Override
   public final void onBackPressed() {
      super.onBackPressed();

      // Reports DISMISS every time the user goes back from this screen.
      trackingCallBack.trackFragmentAction(this, TrackingCallBack.SetupAccountActionType.DISMISS);
   }

   @Override
   protected final void setNotificationChecked(boolean checked) {
      // When the state changes, setChecked fires onEmailNotificationChanged, which keeps
      // emailOptIn and the explanation text in step.
      emailNotificationCheckBox.setChecked(checked);
   }

   @Override
   protected final void showSubscriptionState(boolean shouldBeNotified) {
      setEnabledRecursive(emailPrefsLayout, shouldBeNotified);
      // The text says "not subscribed" when preferences are available and "not available" when
      // they are disabled.
      notificationTextView.setText(shouldBeNotified
              ? R.string.email_prefs_not_subscribed
              : R.string.email_prefs_not_available);
   }
}
