package com.almeren.client.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;

/**
 * Base for settings forms. It keeps the attached context and tints the submit button from
 * isFormValid. Subclasses must assign submitButton before onResume and before any watched field
 * changes.
 */
public abstract class BaseChangeInfoFragment extends BaseFragment {
    protected Context context;
    protected Button submitButton;

    /**
     * See {@link #setSettingsCallback(SettingsCallback)}
     */
    protected SettingsCallback settingsCallback = new SettingsCallback() {
        /**
         * A callback to handle result messages.
         */
        @Override
        public void onSettingsComplete(String message, String title, MessagePresentationType messageType) {
        }
    };

    /**
     * An interface to allow a parent fragment / activity to handle messages from a
     * change settings fragment.
     */
    public interface SettingsCallback {

        enum MessagePresentationType {
            SNACKBAR,
            DIALOG
        }

        /**
         * @param message The message to display.
         * @param extra Optional extra text, such as a title.
         * @param messageType Identifies the method of message presentation.
         */
        void onSettingsComplete(String message, String extra, MessagePresentationType messageType);
    }

    /**
     * A text watcher that will automatically update the Submit button color.
     */
    protected final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // This runs on every edit, including setText calls made in code.
            updateSubmitButtonColor();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Sets a callback that can receive info about the resulting app state
     * after this fragment is processed.  Default callback will do nothing.
     */
    public final void setSettingsCallback(SettingsCallback callback) {
        // Callers invoke the callback without a null check, so it must not be null.
        settingsCallback = callback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Whichever onAttach overload the platform calls, context is set before onCreateView.
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recolours the button on resume so it matches field contents that were restored without
        // firing the watcher.
        updateSubmitButtonColor();
    }

    /**
     * Called automatically when any appropriate text field is edited.
     */
    protected final void updateSubmitButtonColor() {
        // Needs an attached activity for the colour lookup and a non-null submitButton.
        submitButton.setBackgroundColor(ContextCompat.getColor(getActivity(), isFormValid() ? R.color.settings_button_fill : R.color.colorInactive));
    }

    /**
     * @return Whether the form contains valid input and is ready to be submitted.
     */
    protected abstract boolean isFormValid();
}
