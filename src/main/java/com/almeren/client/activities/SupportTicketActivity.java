/*
 * Lets the user file a support ticket through the Zendesk SDK. onCreate binds the email, subject,
 * issue-type and description views and starts an asynchronous fetch of one ticket form. If that
 * form has the issue-type field, its options fill the spinner behind a placeholder entry. Text and
 * selection listeners recolor the submit button from isFormComplete. On submit, the form is
 * validated and a request with custom fields and a tag is sent under an anonymous identity built
 * from the typed email. Dismissing the success dialog finishes the activity.
 */
package com.almeren.client.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.MessageDialogFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.util.AccountManager;
import com.almeren.client.util.DeviceIdentity;
import com.almeren.client.util.EmailValidator;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.fields.TicketField;
import com.zendesk.sdk.model.request.fields.TicketFieldOption;
import com.zendesk.sdk.model.request.fields.TicketForm;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the success dialog's dismiss listener, so closing that dialog ends the activity.
 */
public class SupportTicketActivity extends BaseActivity implements DialogInterface.OnDismissListener
{

    //<editor-fold desc="Section: Inner classes">
    final class TicketOption extends TicketFieldOption
    {
        //<editor-fold desc="Section: Constructors">
        TicketOption(long id, String name, String value, boolean isDefault)
        {
            super(id, name, value, isDefault);
        }
        //</editor-fold>

        //<editor-fold desc="Section: Public methods">
        @Override
        public final String toString()
        {
            // ArrayAdapter renders items with toString(), so returning the name makes the spinner
            // show option names.
            return getName();
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="Section: Constants">
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Ids sent to Zendesk. formId selects the form fetched in onCreate, and the field ids key the
     * custom fields of a submitted request.
     */
    private static final Long formId = 360000022071L;
    private static final Long issueTypeFieldId = 24470086L;
    private static final Long userIdFieldId = 360001592391L;
    private static final Long deviceIdFieldId = 360001759411L;
    private static final Long versionFieldId = 360001759431L;
    //</editor-fold>

    //<editor-fold desc="Section: Fields">
    private EditText emailField;
    private EditText subjectField;
    private Spinner issueTypeSpinner;
    /**
     * Stays null until the form fetch finds the issue-type field. Until then the spinner has no
     * adapter and its selected item is null.
     */
    private List<TicketOption> issueTypes;
    private EditText descriptionField;
    private Button submitButton;
    //</editor-fold>

    //<editor-fold desc="Section: Static methods">
    public static Intent createIntent(Context context)
    {
        return new Intent(context, SupportTicketActivity.class);
    }
    //</editor-fold>

    //<editor-fold desc="Section: View Lifecycle">
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_ticket);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Prefill the email with the current account's email
        emailField = (EditText) findViewById(R.id.email);
        String accountEmail = AccountManager.getInstance(this).loadUser().email;
        // The text is set before the watcher is added. A watcher firing here would call
        // updateSubmitButton while submitButton is still unbound.
        emailField.setText(accountEmail);
        emailField.addTextChangedListener(textWatcher);
        subjectField = (EditText) findViewById(R.id.subject);
        subjectField.addTextChangedListener(textWatcher);
        issueTypeSpinner = (Spinner) findViewById(R.id.issue_type);
        issueTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
        descriptionField = (EditText) findViewById(R.id.description);
        descriptionField.addTextChangedListener(textWatcher);
        submitButton = (Button) findViewById(R.id.button_submit_ticket);
        submitButton.setOnClickListener(view -> onSubmitClicked(view));
        // The initial color is applied only once every view the check reads is bound.
        updateSubmitButton();

        // Both callback paths dismiss this dialog, so it stays up exactly until the fetch answers.
        final ProgressDialog progressDialog = ViewUtils.showProgressDialog(SupportTicketActivity.this, R.string.loading);
        ZendeskConfig.INSTANCE.provider().requestProvider().getTicketFormsById(Collections.singletonList(formId), new ZendeskCallback<List<TicketForm>>()
        {
            @Override
            public void onSuccess(final List<TicketForm> ticketForms)
            {
                progressDialog.dismiss();
                // With no forms, the spinner keeps no adapter. isFormComplete then treats the
                // issue type as satisfied.
                if (ticketForms.isEmpty())
                {
                    Crashlytics.log(Log.ERROR, TAG, "Zendesk ticket fields list returned empty array.");
                    return;
                }
                // Only the first returned form is used. The loop stops at the first field whose id
                // matches issueTypeFieldId.
                List<TicketField> ticketFields = ticketForms.get(0).getTicketFields();
                for (TicketField ticketField : ticketFields)
                {
                    if(ticketField.getId() == issueTypeFieldId)
                    {
                        List<TicketFieldOption> options = ticketField.getTicketFieldOptions();
                        issueTypes = new ArrayList<>();
                        // The placeholder has id -1 and a null value and sits at position 0, so it
                        // is selected first. Its null value keeps isFormComplete false until a
                        // real option is picked.
                        issueTypes.add(new TicketOption(-1, getString(R.string.support_ticket_issue_type_hint), null, true));
                        for(TicketFieldOption option : options)
                            issueTypes.add(new TicketOption(option.getId(), option.getName(), option.getValue(), option.isDefault()));
                        ArrayAdapter<TicketOption> adapter = new ArrayAdapter<>(SupportTicketActivity.this, R.layout.login_onboarding_spinner, issueTypes);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        issueTypeSpinner.setAdapter(adapter);
                        break;
                    }
                }
            }

            @Override
            public void onError(final ErrorResponse errorResponse)
            {
                progressDialog.dismiss();
                // On failure the spinner stays without options, and the rest of the form remains
                // usable.
                showError(R.string.unknown_error);
            }
        });
    }
    //</editor-fold>

    private void onSubmitClicked(View view)
    {
        String validationError = null;

        String email = emailField.getText().toString().trim();
        String subject = subjectField.getText().toString().trim();
        String description = descriptionField.getText().toString().trim();
        TicketFieldOption issueType = (TicketFieldOption) issueTypeSpinner.getSelectedItem();
        // Completeness is checked before the email format, and only the first error is shown. For
        // example, all fields filled with the email "abc" gives the invalid-email message.
        if(!isFormComplete())
            validationError = getString(R.string.support_ticket_complete_all_fields);
        else if(!EmailValidator.isValidEmail(email))
            validationError = getString(R.string.support_ticket_invalid_email);

        if(validationError != null)
        {
            showError(validationError);
            return;
        }

        // The identity is set on each submit from the typed email, which can differ from the
        // prefilled account email.
        ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder().withEmailIdentifier(email).build());
        CreateRequest request = new CreateRequest();
        request.setSubject(subject);
        request.setDescription(description);

        // Prepare user ticket information. The custom fields are addressed by their Zendesk field ids.
        final CustomField issueTypeField = issueType != null ? new CustomField(issueTypeFieldId, issueType.getValue()) : null;
        Integer userId = AccountManager.getInstance(this).loadUser().id;
        // A missing user id is sent as an empty string. An id of 42 is sent as "42".
        CustomField userIdField = new CustomField(userIdFieldId, userId != null ? Integer.toString(userId) : "");
        String deviceId = DeviceIdentity.getPanelUser().getId();
        CustomField deviceIdField = new CustomField(deviceIdFieldId, deviceId != null ? deviceId : "");
        // Uses the same "2.6.1 (5314)" format as the settings screen's version summary.
        String version = String.format(Locale.US, "%s (%d)", "2.6.1", 5314);
        CustomField versionField = new CustomField(versionFieldId, version);
        request.setCustomFields(Arrays.asList(issueTypeField, userIdField, deviceIdField, versionField));
        // The tag is the app name with its spaces removed, so "My App" becomes "MyApp".
        request.setTags(Collections.singletonList(getString(R.string.app_name).replace(" ", "")));
        final ProgressDialog progressDialog = ViewUtils.showProgressDialog(SupportTicketActivity.this, R.string.loading);
        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, new ZendeskCallback<CreateRequest>()
        {
            @Override
            public void onSuccess(final CreateRequest result)
            {
                progressDialog.dismiss();
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.support_ticket_success), getString(R.string.success));
                // Setting this activity as the dismiss listener routes the dialog's closing to
                // onDismiss, which finishes the screen.
                dialog.dismissListener = SupportTicketActivity.this;
                dialog.show(getFragmentManager(), "info_dialog");
            }

            @Override
            public void onError(final ErrorResponse errorResponse)
            {
                progressDialog.dismiss();
                showError(R.string.unknown_error);
            }
        });
    }

    //<editor-fold desc="Section: DialogInterface.OnDismissListener">
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        finish();
    }
    //</editor-fold>

    private Boolean isFormComplete()
    {
        // Fields count as filled once trimmed, so a subject of "   " is incomplete. A null
        // selection, meaning no options were loaded, passes. The placeholder, whose value is null,
        // fails.
        TicketFieldOption issueType = (TicketFieldOption) issueTypeSpinner.getSelectedItem();
        return !TextUtils.isEmpty(emailField.getText().toString().trim()) &&
                !TextUtils.isEmpty(subjectField.getText().toString().trim()) &&
                !TextUtils.isEmpty(descriptionField.getText().toString().trim()) &&
                (issueType == null || issueType.getValue() != null);
    }

    /**
     * The button is only recolored, never disabled. Tapping it on an incomplete form reaches
     * onSubmitClicked, which shows the complete-all-fields error.
     */
    private void updateSubmitButton()
    {
        final int colorId;
        if(isFormComplete())
            colorId = R.color.settings_button_fill;
        else
            colorId = R.color.colorInactive;
        submitButton.setBackgroundColor(ContextCompat.getColor(SupportTicketActivity.this, colorId));
    }

    //<editor-fold desc="Section: Property: textWatcher">
    private final TextWatcher textWatcher = new TextWatcher()
    {
        //<editor-fold desc="Section: TextWatcher">
        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
        {
            // Runs on every edit in the email, subject or description field, so the button color
            // tracks each keystroke.
            updateSubmitButton();
        }

        @Override
        public void afterTextChanged(final Editable editable)
        {
        }
        //</editor-fold>
    };
    //</editor-fold>

    //<editor-fold desc="Section: Property: itemSelectedListener">
    private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            // Choosing the placeholder or a real option changes completeness, so the color is
            // refreshed.
            updateSubmitButton();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent)
        {
            updateSubmitButton();
        }
    };
    //</editor-fold>
}
