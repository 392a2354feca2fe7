/*
 * An abstract base for account forms that contain a country spinner. When a country is picked, it
 * records the choice and pre-checks email notifications only for US. It disables email preferences
 * for the listed countries and for a null code. It then re-evaluates the submit button. Subclasses
 * bind these effects to their views by overriding setNotificationChecked and
 * showSubscriptionState, whose defaults do nothing.
 */
package com.almeren.client.fragments.settings;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.model.LabeledCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class CountrySettingsFragment extends BaseChangeInfoFragment {
    private static final List<String> usCountries;
    private static final List<String> noEmailPrefsCountries;

    static {
        usCountries = Collections.unmodifiableList(Arrays.asList("US"));
        // Including null means a selected item with no code also hides the email preferences.
        noEmailPrefsCountries = Collections.unmodifiableList(Arrays.asList("DE", "AT", null));
    }

    protected LabeledCode selectedCountry;
    protected boolean emailOptIn;

    private View.OnTouchListener touchListener;

    /**
     * Created lazily and cached, so every caller shares one listener instance.
     */
    protected final View.OnTouchListener getHideKeyboardListener() {
        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ViewUtils.hideKeyboard(v);
                    // Returning false lets the touch continue to the view, so the spinner still
                    // opens after the keyboard is hidden.
                    return false;
                }
            };
        }
        return touchListener;
    }

    protected final void setEnabledRecursive(View v, boolean isEnabled) {
        // Disabled views are dimmed to 80% alpha, and the same state is applied to every
        // descendant.
        v.setAlpha(isEnabled ? 1f : 0.8f);
        v.setEnabled(isEnabled);

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                setEnabledRecursive(g.getChildAt(i), isEnabled);
            }
        }
    }

    protected final AdapterView.OnItemSelectedListener getCountrySelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The country is read from the adapter's selected item, not from position, and the
                // code is then looked up in the two lists.
                selectedCountry = (LabeledCode) parent.getSelectedItem();
                setNotificationChecked(usCountries.contains(selectedCountry.code));
                showSubscriptionState(!noEmailPrefsCountries.contains(selectedCountry.code));
                updateSubmitButtonColor();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    protected void setNotificationChecked(boolean checked) {
    }

    protected void showSubscriptionState(boolean shouldBeNotified) {
    }
}
