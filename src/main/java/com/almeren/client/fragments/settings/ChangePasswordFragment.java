/*
 * Shows a themed screen with new-password and confirm fields and sends the new password to the
 * API. On submit, both field checks run and all their messages are collected into one dialog. The
 * connectivity check and the request only follow when both checks pass. On success only the stored
 * account's password is replaced. If the fragment is still attached, the settings callback shows a
 * snackbar and the back stack is popped.
 */
package com.almeren.client.fragments.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.charity.R;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.EmailValidator;
import com.almeren.client.util.NetworkUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * This class contains code required to change the password of a user.
 */
public class ChangePasswordFragment extends BaseChangeInfoFragment {

    private static final String TAG = "d";

    private EditText newPasswordField;
    private EditText confirmPasswordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_NoActionBar_Login))
                .inflate(R.layout.fragment_change_password, container, false);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.change_password_window_title));
        }


        newPasswordField = (EditText) view.findViewById(R.id.new_password);
        // Both fields share the inherited textWatcher, so an edit in either one triggers the same
        // handling.
        newPasswordField.addTextChangedListener(textWatcher);

        confirmPasswordField = (EditText) view.findViewById(R.id.confirm_password);
        confirmPasswordField.addTextChangedListener(textWatcher);

        submitButton = (Button) view.findViewById(R.id.button_change_password);
        submitButton.setOnClickListener(this::savePassword);

        return view;
    }

    private void savePassword(View v) {
        View view = getView();

        // getView() returns null after the view is destroyed; the click is then only logged and
        // ignored.
        if (view == null) {
            Crashlytics.log(Log.WARN, TAG, "changePassword called when no view is available");
            return;
        }

        List<String> errors = new LinkedList<>();

        // The password rules live in EmailValidator.isValidPassword; the raw text is passed
        // without trimming.
        if (!EmailValidator.isValidPassword(newPasswordField.getText().toString())) {
            errors.add(getString(R.string.invalid_password));
        }

        // Unlike the email screen, both checks run independently, so a weak and mismatched entry
        // yields two lines, e.g. the invalid-password message, a newline, then the mismatch
        // message.
        if (!TextUtils.equals(newPasswordField.getText(), confirmPasswordField.getText())) {
            errors.add(getString(R.string.passwords_dont_match));
        }

        // Input errors take priority over the network check, and no request is sent while either
        // is failing.
        if (!errors.isEmpty()) {
            showErrorDialog(TextUtils.join("\n", errors));
        } else if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showError(R.string.no_connection_message);
        } else {
            final ProgressDialog progressDialog = ViewUtils.showProgressDialog(getActivity(), R.string.saving);

            // Set the user's password.
            final UserAccount user = new UserAccount();
            // Only the password is set on the outgoing account, untrimmed, so leading or trailing
            // spaces become part of it.
            user.password = newPasswordField.getText().toString();

            // The callback is built with the host activity cast to BaseActivity, so the fragment
            // must be hosted by one.
            ApiClient.getInstance(getActivity()).updateUser(user, new BaseApiResult<Void>((BaseActivity) getActivity()) {
                @Override
                public final void onError(int errorCode, String errorCodeName, Throwable error) {
                    // The base handling runs first, then the dialog is dismissed and a failure
                    // message is shown.
                    super.onError(errorCode, errorCodeName, error);
                    progressDialog.dismiss();
                    showError(R.string.change_password_error_server_failure);
                }

                @Override
                public final void onSuccess(Void result) {
                    progressDialog.dismiss();

                    // The stored account is reloaded and only its password is replaced, leaving
                    // the other stored fields as they were.
                    UserAccount acct = AccountManager.getInstance(context).loadUser();
                    acct.password = user.password;
                    AccountManager.getInstance(context).saveUser(acct);

                    // The local save above happens even when the fragment is detached; the message
                    // and the navigation need it attached.
                    if (isAdded()) {
                        String msg = context.getString(R.string.change_password_password_updated);
                        settingsCallback.onSettingsComplete(msg, null, SettingsCallback.MessagePresentationType.SNACKBAR);
                        try {
                            // IllegalStateException from popBackStack, for example after state has
                            // been saved, is caught and logged.
                            getFragmentManager().popBackStack();
                        } catch (IllegalStateException e) {
                            Crashlytics.log(Log.ERROR, TAG, "Error popping fragment back stack");
                            Crashlytics.logException(e);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected final boolean isFormValid() {
        // Both fields must be non-empty; nothing is trimmed, so a single space counts as filled.
        return !TextUtils.isEmpty(newPasswordField.getText())
                && !TextUtils.isEmpty(confirmPasswordField.getText());
    }
}
