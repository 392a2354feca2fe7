/*
 * Lets the user set an email opt-in flag and a country, then sends both to the API. The checkbox
 * writes the inherited emailOptIn field and switches the hint text. The spinner's selection
 * listener and the selectedCountry value come from CountrySettingsFragment. Through
 * setNotificationChecked and showSubscriptionState, the base class can set the checkbox and enable
 * or disable the whole preference block. Saving requires a real country rather than the adapter's
 * hint entry. On success, a titled dialog message is passed to the settings callback and the back
 * stack is popped.
 */
package com.almeren.client.fragments.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.almeren.client.activities.BaseActivity;
import com.almeren.client.adapter.CountryAdapter;
import com.almeren.client.charity.R;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;

import java.util.LinkedList;
import java.util.List;

public class EmailPreferencesFragment extends CountrySettingsFragment {
    private LinearLayout prefsLayout;
    private CountryAdapter countryAdapter;
    private TextView notificationText;
    private CheckBox emailNotificationCheckBox;
    private Spinner countrySpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context themed = new ContextThemeWrapper(getActivity(), R.style.AppTheme_NoActionBar_Login);
        View view = inflater.cloneInContext(themed).inflate(R.layout.fragment_email_preferences, container, false);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.preference_email_prefs_title));
        }

        // The shared layout's button gets its "save" label in code.
        submitButton = (Button) view.findViewById(R.id.button_submit);
        submitButton.setText(R.string.save);
        submitButton.setOnClickListener(this::saveEmailPrefs);

        prefsLayout = (LinearLayout) view.findViewById(R.id.emailPrefsLayout);
        notificationText = (TextView) view.findViewById(R.id.notificationTextView);
        emailNotificationCheckBox = (CheckBox) view.findViewById(R.id.emailNotificationCheckBox);
        // CompoundButton also fires this listener when setChecked changes the state in code, so
        // setNotificationChecked updates emailOptIn and the hint text as well.
        emailNotificationCheckBox.setOnCheckedChangeListener(this::onNotificationToggled);

        countrySpinner = (Spinner) view.findViewById(R.id.account_country);
        // The adapter is kept in a field so the validity checks can ask whether the selection is
        // its hint item.
        countryAdapter = new CountryAdapter(getActivity());
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnTouchListener(getHideKeyboardListener());
        countrySpinner.setOnItemSelectedListener(getCountrySelectedListener());

        return view;
    }

    private void onNotificationToggled(CompoundButton button, boolean isChecked) {
        // INVISIBLE keeps the text's space in the layout, so toggling the box does not shift the
        // views below it.
        notificationText.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
        emailOptIn = isChecked;
        // The button's look is refreshed right away because a toggle changes emailOptIn.
        updateSubmitButtonColor();
    }

    @Override
    protected final boolean isFormValid() {
        // This is false when no country is selected, when the selection is the hint item, or when
        // the adapter has not been created yet.
        return selectedCountry != null && (countryAdapter != null && !countryAdapter.isHint(selectedCountry));
    }

    private void saveEmailPrefs(View v) {
        List<String> errors = new LinkedList<>();
        // A missing adapter skips the hint test here, so this save-time check only rejects a null
        // or hint selection.
        if (selectedCountry == null || (countryAdapter != null && countryAdapter.isHint(selectedCountry))) {
            errors.add(getString(R.string.invalid_country));
        }

        if (!errors.isEmpty()) {
            showErrorDialog(TextUtils.join("\n", errors));
        } else {
            // There is no view or connectivity check on this path; the request is sent as soon as
            // the country passes.
            final ProgressDialog progressDialog = ViewUtils.showProgressDialog(getActivity(), R.string.saving);
            // The opt-in flag and country are sent together, so one call updates both preferences.
            ApiClient.getInstance(getActivity()).updateEmailSubscriptions(emailOptIn, selectedCountry,
                    new BaseApiResult<Void>((BaseActivity) getActivity()) {
                        @Override
                        @SuppressLint("MissingSuperCall")
                        public final void onError(int errorCode, String errorCodeName, Throwable error) {
                            progressDialog.dismiss();
                            showError(R.string.server_error);
                        }

                        @Override
                        public final void onSuccess(Void result) {
                            progressDialog.dismiss();
                            // The result is shown as a titled dialog through the callback, and
                            // navigation only happens while the fragment is attached.
                            if (isAdded()) {
                                String title = context.getString(R.string.success);
                                String msg = context.getString(R.string.change_account_updated);
                                settingsCallback.onSettingsComplete(msg, title,
                                        SettingsCallback.MessagePresentationType.DIALOG);
                                getFragmentManager().popBackStack();
                            }
                        }
                    });
        }
    }

    @Override
    protected final void setNotificationChecked(boolean isChecked) {
        emailNotificationCheckBox.setChecked(isChecked);
    }

    @Override
    protected final void showSubscriptionState(boolean isEnabled) {
        // The enabled state is applied to every child of the preferences layout, not just the
        // checkbox.
        setEnabledRecursive(prefsLayout, isEnabled);
        // When enabled, the text reads as not subscribed; when disabled, it says the preferences
        // are not available.
        notificationText.setText(isEnabled ? R.string.email_prefs_not_subscribed : R.string.email_prefs_not_available);
    }
}
