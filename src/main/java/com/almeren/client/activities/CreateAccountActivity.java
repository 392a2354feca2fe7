/*
 * Runs a sign-up form that collects an email, an optional phone number with a country code, a
 * password with its confirmation, and an email opt-in, and validates them when the button is
 * tapped. When PlacedAgentCore has a cached config, the account is created through ApiClient,
 * falling back to a direct createUser call on error. Either path then fetches the new user with
 * the entered credentials, logs in through AccountManager, records the registration event,
 * retrieves the panel user and finishes with RESULT_OK. The callbacks are fields that share
 * pendingUser and progressDialog, so pendingUser must be set before any request starts.
 */
package com.almeren.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.charity.R;
import com.almeren.client.libs.net.callback.ResponseWrapper;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.locale.LocaleUtils;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.BaseApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.net.callbacks.NonNullApiResult;
import com.almeren.client.net.dto.UserDTO;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.CountryCodeUtil;
import com.almeren.client.util.DeviceIdentity;
import com.almeren.client.util.EmailValidator;
import com.almeren.client.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

public class CreateAccountActivity extends FormActivity implements AdapterView.OnItemSelectedListener {

	private static final String TAG = "CreateAccountActivity";

    /**
     * Used only on the ApiClient path. On error it falls back to a direct createUser, so the
     * progress dialog stays up and createUserCallback reports the final outcome.
     */
    private final BaseApiResult<Void> agentSignupCallback = new BaseApiResult<Void>(this) {

        @Override
        public void onSuccess(Void success) {
            BaseApiClient apiClient = BaseApiClient.create(CreateAccountActivity.this, pendingUser.identifier, pendingUser.password);
            apiClient.fetchUser(fetchUserCallback);
        }

        @Override
        public void onError(int code, String message, Throwable t) {
            super.onError(code, message, t);
            createUser();
        }
    };

	/**
	 * handleValue receives the fetched account. onError covers a fetch that fails after the
	 * account was already created, which is why it is logged separately from creation errors.
	 */
	private final NonNullApiResult<UserAccount> fetchUserCallback = new NonNullApiResult<UserAccount>(this) {

		@Override
		public void onError(int code, String message, Throwable t) {
			progressDialog.dismiss();
			super.onError(code, message, t);

			Crashlytics.log(Log.ERROR, TAG, "POST /userToCreate returned successfully, but GET /userToCreate/me returned an error. " + message);
			showError(R.string.unknown_error);
		}

		@Override
		public void handleValue(UserAccount user) {

			// The fetched account may not carry a password, so the one the user typed is copied in
			// before login.
			if (user.password == null) {
				user.password = pendingUser.password;
			}
			userManager.loginAsync(user, verificationCallback);
		}

	};

	/**
	 * On a successful login it records an opt-in or opt-out registration event and then retrieves
	 * the panel user. The activity finishes with RESULT_OK once that call returns, even on
	 * failure, because onPanelRetrieved ignores its arguments.
	 */
	private final AccountManager.ResultCallback<Boolean> verificationCallback = new AccountManager.ResultCallback<Boolean>() {
		@Override
		public void onResult(Boolean success) {
			if (success) {

				int label = optInCheckBox.isChecked() ? R.string.analytics_label_email_opt_in : R.string.analytics_label_email_opt_out;
				trackEvent(R.string.analytics_category_registration, R.string.create_account, getString(label));

				DeviceIdentity.retrieveUserPanel(CreateAccountActivity.this, (user, t) -> onPanelRetrieved(user, t));
			} else {
				progressDialog.dismiss();
				showError(R.string.unknown_error);
			}
		}

		private void onPanelRetrieved(PanelUser panel, Throwable t) {
			progressDialog.dismiss();
			finishWithResult(true);
		}
	};

	private ProgressDialog progressDialog;
	/**
	 * Handles the direct create request; on success it moves on to the same user fetch as the
	 * agent path.
	 */
	private final BaseApiResult<Void> createUserCallback = new BaseApiResult<Void>(this) {
	
		@Override
		public void onSuccess(Void success) {
            BaseApiClient apiClient = BaseApiClient.create(CreateAccountActivity.this, pendingUser.identifier, pendingUser.password);
            apiClient.fetchUser(fetchUserCallback);
		}
	
		@Override
		public void onError(int code, String message, Throwable t) {
            progressDialog.dismiss();
			super.onError(code, message, t);
			// 409 means the account already exists and 500 means a server fault; every other code
			// gets the generic message.
			switch (code) {
				case HttpURLConnection.HTTP_CONFLICT:
					showError(R.string.signup_conflict_message);
					break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    showError(R.string.server_error);
                    break;
				default:
					showError(R.string.unknown_error);
					break;
			}
	
			Crashlytics.log(Log.INFO, TAG, "Error received from server when logging in with email. Error " +
					"code:" + code + "\tMessage:" + message);
	
		}
	};

	private EditText emailField;
	private Spinner countryCodeSpinner;
	private EditText phoneField;
	private EditText passwordField;
	private EditText confirmPasswordField;
	private CheckBox optInCheckBox;

	private UserAccount pendingUser;

	private AccountManager userManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);
		setupToolbar();

		userManager = AccountManager.getInstance(this);

		emailField = (EditText) findViewById(R.id.signup_email);
		emailField.addTextChangedListener(textWatcher);

		countryCodeSpinner = (Spinner) findViewById(R.id.signup_country_code);
		phoneField = (EditText) findViewById(R.id.signup_phone);
		phoneField.addTextChangedListener(textWatcher);

		passwordField = (EditText) findViewById(R.id.signup_password);
		passwordField.addTextChangedListener(textWatcher);

		confirmPasswordField = (EditText) findViewById(R.id.signup_confirm_password);
		confirmPasswordField.addTextChangedListener(textWatcher);

		optInCheckBox = (CheckBox) findViewById(R.id.signup_opt_in_checkbox);

		actionButton = (Button) findViewById(R.id.signup_button);

		// Country codes are loaded into the shared CountryCodeUtil only when absent, then copied
		// into an array in the map's values order for the spinner adapter.
		CountryCodeUtil ccUtil = CountryCodeUtil.getInstance(this);
		if (ccUtil.countryCodes == null) {
			ccUtil.loadCountryCodes();
		}

		String[] countryCodes = new String[ccUtil.countryCodes.values().size()];
		ccUtil.countryCodes.values().toArray(countryCodes);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.country_code_spinner, countryCodes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryCodeSpinner.setAdapter(adapter);
		countryCodeSpinner.setOnTouchListener(createTouchListener());
		countryCodeSpinner.setOnItemSelectedListener(this);

		// The default code comes from the locale's region. For example, en_US splits into [en,
		// US], so the map entry for US is used. A locale without exactly two parts, or a region
		// with no entry, falls back to the DEFAULT entry, and a code the adapter lacks selects
		// position 0.
		String locale = LocaleUtils.getLocale(this).toString();
		ccUtil = CountryCodeUtil.getInstance(this);
		if (ccUtil.countryCodes == null) {
			ccUtil.loadCountryCodes();
		}
		String countryCode = null;
		String[] localeSplit = locale.split("_");
		if (localeSplit.length == 2) {
			countryCode = ccUtil.countryCodes.get(locale.split("_")[1]);
		}
		if (countryCode == null) {
			countryCode = ccUtil.countryCodes.get("DEFAULT");
		}

		int position = adapter.getPosition(countryCode);
		if (position < 0) {
			position = 0;
		}
		countryCodeSpinner.setSelection(position);

		// For en_GB and en_CA the opt-in box starts unchecked; other locales keep the layout's
		// default state.
		if (locale.equals("en_GB") || locale.equals("en_CA")) {
			optInCheckBox.setChecked(false);
		}

		// The keyboard's Go action on the last field acts like tapping the sign-up button.
		confirmPasswordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                findViewById(R.id.signup_button).callOnClick();
                return true;
            } else {
                return false;
            }
		});

		actionButton.setOnClickListener(v -> onSignUpClicked(v));

		trackScreen(R.string.create_account);
	}

	@Override
	public void onResume() {
		super.onResume();

		trackScreen(R.string.analytics_registration);
	}

	/**
	 * Only checks that the required fields are non-empty. Full validation happens in
	 * onSignUpClicked. Only the email is trimmed here.
	 */
	@Override
	protected final boolean isFormValid() {

		// The phone field is optional, so it is not part of this check.
		return emailField.getText() != null && !emailField.getText().toString().trim().isEmpty() &&
				passwordField.getText() != null && !passwordField.getText().toString().isEmpty() &&
				confirmPasswordField.getText() != null && !confirmPasswordField.getText().toString().isEmpty();
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

    /**
     * The account is created without credentials, since the user does not exist yet. The DTO is
     * built from pendingUser, so that field must be set first.
     */
    private void createUser() {
        BaseApiClient apiClient = BaseApiClient.create(this, null, null);
        apiClient.api.createUser(new UserDTO().populateFrom(pendingUser)).enqueue(new ResponseWrapper<>(createUserCallback));
    }

	@Override
	public void onBackPressed() {

		finishWithResult(false);
	}

	/**
	 * Both outcomes return an empty Intent, so the caller gets only the result code.
	 */
	private void finishWithResult(boolean success) {
		setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	private void onSignUpClicked(View v) {
		// While the button is marked disabled, a prompt to enter the details replaces validation.
		if (!buttonEnabled) {
			showError(getString(R.string.create_account_enter_info));
			return;
		}

		String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();

        // All field errors are gathered and shown together, one per line, instead of stopping at
        // the first.
        List<String> errors = new LinkedList<>();

        String emailText = emailField.getText().toString();
        List<String> emailErrors = new LinkedList<>();
        if (!EmailValidator.isValidEmail(emailText)) {
            emailErrors.add(getString(R.string.invalid_email));
        }
        errors.addAll(emailErrors);

        String selectedCountryCode = countryCodeSpinner.getSelectedItem().toString();
        String phoneText = phoneField.getText().toString();
        List<String> phoneErrors = new LinkedList<>();
        // A non-empty phone number is rejected when it is shorter than 10 characters, or when it
        // and the selected country code together exceed 32. For example, a 9-digit number fails,
        // and a 30-character number with a 3-character code totals 33 and fails.
        if (phoneText.length() > 0 && (phoneText.length() < 10 || selectedCountryCode.length() + phoneText.length() > 32)) {
            phoneErrors.add(getString(R.string.invalid_phone));
        }
        errors.addAll(phoneErrors);

        String passwordText = passwordField.getText().toString();
        String confirmPasswordText = confirmPasswordField.getText().toString();
        List<String> passwordErrors = new LinkedList<>();
        // Only the first password problem is reported, checked in this order: empty, then format,
        // then mismatch with the confirmation.
        if (passwordText.isEmpty()) {
            passwordErrors.add(getString(R.string.empty_password));
        } else if (!EmailValidator.isValidPassword(passwordText)) {
            passwordErrors.add(getString(R.string.invalid_password));
        } else if (!passwordText.equals(confirmPasswordText)) {
            passwordErrors.add(getString(R.string.passwords_dont_match));
        }
        errors.addAll(passwordErrors);

        if (!errors.isEmpty()) {
            showError(TextUtils.join("\n", errors));
            return;
        }

		// Connectivity is checked only after the fields pass, so field errors still show while
		// offline.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showError(R.string.no_connection_message);
			return;
		}

		UserAccount user = new UserAccount();
		user.email = email;
		// The login identifier is the trimmed email with the authentication_namespace string
		// appended. A new account starts with emailVerified false.
		user.identifier = email + getString(R.string.authentication_namespace);
		user.password = password;
		user.emailVerified = Boolean.FALSE;
		user.emailOptIn = optInCheckBox.isChecked();
		pendingUser = user;

		// The stored phone is the selected country code followed directly by the trimmed number,
		// with no separator.
		if (phoneField.getText() != null && !phoneField.getText().toString().trim().isEmpty()) {
			pendingUser.phone = countryCodeSpinner.getSelectedItem().toString() + phoneField.getText().toString().trim();
		}

		progressDialog = ViewUtils.showProgressDialog(this, R.string.creating_account);

		// Without a cached agent config the account is created directly through createUser.
		if (PlacedAgentCore.hasCachedConfig(userManager.appContext)) {
			ApiClient apiClient = ApiClient.getInstance(this);
			apiClient.createUser(pendingUser, agentSignupCallback);
		} else {
			createUser();
		}
	}
}
