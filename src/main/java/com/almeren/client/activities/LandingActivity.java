package com.almeren.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.ForgotPasswordDialogFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.UserAccount;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.AppRestarter;

/**
 * The launcher, and the screen for a device with no stored user. Started from the launcher it
 * routes to where the app stands; the copy that routing starts carries no MAIN action, so landing
 * here again shows the screen instead of routing once more.
 */
public class LandingActivity extends BaseActivity {

    private static final int REQUEST_SIGN_UP = 1;
    private static final String FORGOT_PASSWORD_TAG = "forgot_password";

    private EditText emailField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher start only routes. It returns before any view is set up, so the fields below
        // stay null.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            AppRestarter.route(this);
            return;
        }

        setContentView(R.layout.activity_landing);

        emailField = (EditText) findViewById(R.id.landing_email);
        passwordField = (EditText) findViewById(R.id.landing_password);
        findViewById(R.id.landing_sign_in).setOnClickListener(v -> signIn());
        findViewById(R.id.landing_sign_up).setOnClickListener(
                v -> startActivityForResult(new Intent(this, CreateAccountActivity.class), REQUEST_SIGN_UP));
        findViewById(R.id.landing_forgot_password).setOnClickListener(
                v -> new ForgotPasswordDialogFragment().show(getFragmentManager(), FORGOT_PASSWORD_TAG));

        // Routing sends a member whose panels are all unusable here with this flag.
        if (getIntent().getBooleanExtra("bad panels", false)) {
            showError(R.string.bad_panels_message);
        }
    }

    /**
     * Signs in with the typed email (plus the namespace) and password, then routes on.
     */
    private void signIn() {
        UserAccount user = new UserAccount();
        user.email = emailField.getText().toString().trim();
        // The identifier is the trimmed email with the namespace string appended to it.
        user.identifier = user.email + getString(R.string.authentication_namespace);
        user.password = passwordField.getText().toString();
        // Checked after trimming the email. The password is not trimmed, so spaces count as input.
        if (user.email.isEmpty() || user.password.isEmpty()) {
            showError(R.string.create_account_enter_info);
            return;
        }

        ProgressDialog progressDialog = ViewUtils.showProgressDialog(this, R.string.please_wait);
        AccountManager.getInstance(this).loginAsync(user, success -> {
            if (success) {
                AppRestarter.loadUserThenRoute(this, progressDialog);
            } else {
                progressDialog.dismiss();
                showError(R.string.sign_in_failed);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new account is signed in and has its panel user: route on from here.
        if (requestCode == REQUEST_SIGN_UP && resultCode == Activity.RESULT_OK) {
            // No progress dialog is showing here, so none is handed on.
            AppRestarter.loadUserThenRoute(this, null);
        }
    }
}
