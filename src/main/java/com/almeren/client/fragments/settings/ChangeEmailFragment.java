/*
 * Shows a themed screen with one email field and sends the changed address to the API. The field
 * is prefilled from the stored account, or from the saved-state key "PREF_SDK_EMAIL" when one is
 * present. On submit the input is checked first, then connectivity, and only then is the request
 * sent. On success the stored account takes the new identifier, email and password. If the
 * fragment is still attached, the settings callback gets a snackbar message and the back stack is
 * popped.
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
 * This class contains code required to change the email address of a user.
 */
public class ChangeEmailFragment extends BaseChangeInfoFragment {
    private static final String TAG = "c";

    private EditText emailField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with the login theme, so this layout takes that style whatever
        // the host activity's theme is.
        View view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_NoActionBar_Login))
                .inflate(R.layout.fragment_change_email, container, false);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.change_email_window_title));
        }

        submitButton = (Button) view.findViewById(R.id.button_change_email);
        submitButton.setOnClickListener(this::saveEmail);

        String email = AccountManager.getInstance(getActivity()).loadUser().email;
        if (savedInstanceState != null) {
            // The stored email is the default, so it stays in place when the saved state has no
            // value under this key.
            email = savedInstanceState.getString("PREF_SDK_EMAIL", email);
        }

        emailField = (EditText) view.findViewById(R.id.email);
        emailField.setText(email);
        emailField.addTextChangedListener(textWatcher);

        return view;
    }

    private void saveEmail(View v) {
        View view = getView();

        // getView() returns null once the view has been destroyed; the click is then only logged
        // as a warning and ignored.
        if (view == null) {
            Crashlytics.log(Log.WARN, TAG, "changeEmail called when no view is available");
            return;
        }

        // The field is looked up again from the current view, and this local variable shadows the
        // member field of the same name.
        EditText emailField = (EditText) view.findViewById(R.id.email);
        List<String> errors = new LinkedList<>();

        // The emptiness test trims the text, so "   " counts as empty, while the validator
        // receives the untrimmed text.
        if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
            errors.add(getString(R.string.change_email_error_empty_email));
        } else if (!EmailValidator.isValidEmail(emailField.getText().toString())) {
            errors.add(getString(R.string.change_email_error_invalid_email));
        }

        // Because of the else-if above, at most one message reaches the error dialog, and the
        // network is only checked once the input has passed.
        if (!errors.isEmpty()) {
            showErrorDialog(TextUtils.join("\n", errors));
        } else if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showError(R.string.no_connection_message);
        } else {
            // The dialog cannot be cancelled; only the two callbacks below dismiss it.
            final ProgressDialog progressDialog = ViewUtils.showProgressDialog(getActivity(), R.string.saving);

            // Set the user's email.
            String password = AccountManager.getInstance(context).loadUser().password;
            // Only identifier, email and password are set on this new object, and the password is
            // copied from the stored account.
            final UserAccount user = new UserAccount();
            user.identifier = emailField.getText().toString().trim() + getString(R.string.authentication_namespace);
            user.email = emailField.getText().toString().trim();
            user.password = password;

            // The host activity is cast to BaseActivity, so this screen throws ClassCastException
            // in any other activity.
            ApiClient.getInstance(getActivity()).updateUser(user, new BaseApiResult<Void>((BaseActivity) getActivity()) {

                @Override
                public final void onError(int errorCode, String errorCodeName, Throwable error) {
                    super.onError(errorCode, errorCodeName, error);
                    progressDialog.dismiss();
                    showError(R.string.change_password_error_server_failure);
                }

                @Override
                public final void onSuccess(Void result) {
                    progressDialog.dismiss();

                    // The stored account is reloaded and only three fields are overwritten, so
                    // every other stored field keeps its value.
                    UserAccount acct = AccountManager.getInstance(context).loadUser();
                    acct.identifier = user.identifier;
                    acct.email = user.email;
                    acct.password = user.password;
                    AccountManager.getInstance(context).saveUser(acct);

                    // The account is saved even when the fragment is detached; only the message
                    // and the navigation need it to be attached.
                    if (isAdded()) {
                        String msg = context.getString(R.string.change_email_email_updated);
                        settingsCallback.onSettingsComplete(msg, null,
                                SettingsCallback.MessagePresentationType.SNACKBAR);
                        // popBackStack can throw IllegalStateException, for example after the
                        // activity's state is saved. It is caught and logged so the success path
                        // does not crash.
                        try {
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
        // This only requires non-blank text, which is looser than the checks saveEmail makes on
        // submit.
        return !emailField.getText().toString().trim().isEmpty();
    }
}
