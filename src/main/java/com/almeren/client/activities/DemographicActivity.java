/*
 * Runs the demographic survey as a series of pages and accumulates the answers in one Demographic
 * object that outlives each page's fragment. showPage swaps in a fragment for the current page and
 * fills it with showAnswers. On Next, onNextClicked validates the page and copies its answers back
 * with readAnswers, then either moves to the next page or calls sendDemographics. After the server
 * accepts, the answers are saved locally; an edit then finishes with RESULT_OK, while a first run
 * updates the panel status and routes on.
 */
package com.almeren.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.BirthdayDialogFragment;
import com.almeren.client.fragments.survey.DemographicSurveyFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.locale.LocaleUtils;
import com.almeren.client.model.Demographic;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.AgeStore;
import com.almeren.client.util.AppRestarter;
import com.almeren.client.util.DeviceIdentity;

import java.util.List;

/**
 * Asks the demographic questions, page by page, and sends the answers to the server. The first
 * time (not editing) it then marks the panel user's demographics done and routes on; when editing
 * it shows the stored answers and finishes.
 */
public class DemographicActivity extends BaseActivity {

    private static final String TAG = DemographicActivity.class.getSimpleName();
    private static final String EXTRA_EDITING = "editing";
    private static final String BIRTHDAY_DIALOG_TAG = "birthday_dialog";

    /**
     * Parallel to PAGE_TEXTS: index i gives page i's layout and heading, so both arrays must have
     * the same length, and that length is the page count.
     */
    private static final int[] PAGE_LAYOUTS = {R.layout.demographic_page_about, R.layout.demographic_page_household};
    private static final int[] PAGE_TEXTS = {R.string.demographics_page_about, R.string.demographics_page_household};

    private boolean editing;
    /**
     * Index into PAGE_LAYOUTS of the page on screen; onNextClicked uses it to decide between the
     * next page and sending.
     */
    private int page;
    /**
     * Fragment of the current page only; its field and spinner references are null for questions
     * that page does not have, which showAnswers and readAnswers check.
     */
    private DemographicSurveyFragment fragment;
    private Demographic demographic;
    private ProgressDialog progressDialog;

    public static Intent createIntent(Context context, boolean editing) {
        return new Intent(context, DemographicActivity.class).putExtra(EXTRA_EDITING, editing);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demographic);
        setTitle(R.string.demographics_title);

        editing = getIntent().getBooleanExtra(EXTRA_EDITING, false);
        // A missing stored record while editing falls through to the fresh record below.
        demographic = editing ? AgeStore.loadDemographics(this) : null;
        if (demographic == null) {
            // Children is an int, so CHILDREN_UNSET marks "not answered"; showAnswers then leaves
            // the children spinner on its hint.
            demographic = new Demographic()
                    .setAge(AgeStore.getAgeFromOnboarding(this))
                    .setChildren(Demographic.CHILDREN_UNSET);
        }

        findViewById(R.id.demographic_next).setOnClickListener(v -> onNextClicked());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The page's views exist once the activity has started, so the answers can be shown.
        showPage(0);

        // The age gate comes before the demographics when no age was given yet.
        if (!editing && demographic.getAge() == Demographic.AGE_UNSET && savedInstanceState == null) {
            // Shown only on a first creation, so a recreated activity does not open a second
            // birthday dialog.
            BirthdayDialogFragment birthdayDialog = BirthdayDialogFragment.newInstance();
            birthdayDialog.listener = this::onBirthdayRetrieved;
            birthdayDialog.show(getFragmentManager(), BIRTHDAY_DIALOG_TAG);
        }
    }

    private void onBirthdayRetrieved(boolean isUserOkay) {
        // The age is taken from AgeStore rather than from the dialog, then copied into the page on
        // screen.
        demographic.setAge(AgeStore.getAgeFromOnboarding(this));
        showAnswers();
        if (!isUserOkay) {
            // A too-young user stays on this screen with the error; 13 is the format argument of
            // the message.
            showError(getString(R.string.demographics_minimum_age_error, 13));
        }
    }

    private void showPage(int index) {
        page = index;
        fragment = DemographicSurveyFragment.newInstance(PAGE_LAYOUTS[index], getString(PAGE_TEXTS[index]));
        getFragmentManager().beginTransaction().replace(R.id.demographic_container, fragment).commit();
        // Running the transaction now creates the new fragment's views before showAnswers writes
        // into them.
        getFragmentManager().executePendingTransactions();
        showAnswers();
    }

    private void showAnswers() {
        // Only a positive age is written, so an unset or zero age leaves the field empty.
        if (fragment.ageField != null && demographic.getAge() > 0) {
            fragment.ageField.setText(String.valueOf(demographic.getAge()));
        }
        select(fragment.genderSpinner, demographic.getGender());
        select(fragment.educationSpinner, demographic.getEducation());
        select(fragment.ethnicitySpinner, demographic.getEthnicity());
        select(fragment.relationshipSpinner, demographic.getRelationshipStatus());
        select(fragment.incomeSpinner, demographic.getIncome());
        if (demographic.getChildren() != Demographic.CHILDREN_UNSET) {
            // The stored count becomes an Entry keyed by its decimal text, so select can match it
            // by key: 2 children matches the item whose key is "2".
            select(fragment.childrenSpinner, new Demographic.Entry(String.valueOf(demographic.getChildren()), null));
        }
    }

    /**
     * Selects the item whose key equals the entry's key. The loop starts at 1 to skip the hint,
     * and with no match the selection is left as it is.
     */
    private static void select(Spinner spinner, Demographic.Entry entry) {
        if (spinner == null || entry == null) return;
        // position 0 is the hint
        for (int i = 1; i < spinner.getCount(); i++) {
            if (entry.getKey().equals(((Demographic.Entry) spinner.getItemAtPosition(i)).getKey())) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    private static Demographic.Entry selected(Spinner spinner) {
        // The hint at position 0 maps to null, meaning no answer.
        return spinner.getSelectedItemPosition() > 0 ? (Demographic.Entry) spinner.getSelectedItem() : null;
    }

    private void onNextClicked() {
        // Validation runs before anything is read, so a page with errors changes neither the model
        // nor the page index.
        List<String> errors = AgeStore.validateInputs(this, fragment.ageField, fragment.spinners);
        if (!errors.isEmpty()) {
            showError(TextUtils.join("\n", errors));
            return;
        }
        // Answers are read before the page is replaced, since the next page's fragment no longer
        // holds this page's views.
        readAnswers();
        if (page + 1 < PAGE_LAYOUTS.length) {
            showPage(page + 1);
        } else {
            sendDemographics();
        }
    }

    /**
     * Writes only the questions present on the current page, so answers from other pages stay in
     * the model. Age text that is not an integer, such as an empty field, stores AGE_UNSET.
     */
    private void readAnswers() {
        if (fragment.ageField != null) {
            try {
                demographic.setAge(Integer.parseInt(fragment.ageField.getText().toString()));
            } catch (NumberFormatException e) {
                demographic.setAge(Demographic.AGE_UNSET);
            }
        }
        if (fragment.genderSpinner != null) demographic.setGender(selected(fragment.genderSpinner));
        if (fragment.educationSpinner != null) demographic.setEducation(selected(fragment.educationSpinner));
        if (fragment.ethnicitySpinner != null) demographic.setEthnicity(selected(fragment.ethnicitySpinner));
        if (fragment.relationshipSpinner != null) demographic.setRelationshipStatus(selected(fragment.relationshipSpinner));
        if (fragment.incomeSpinner != null) demographic.setIncome(selected(fragment.incomeSpinner));
        // The children spinner's key is parsed as the count; the hint position yields null and
        // leaves the stored count untouched.
        if (fragment.childrenSpinner != null && selected(fragment.childrenSpinner) != null) {
            demographic.setChildren(Integer.parseInt(selected(fragment.childrenSpinner).getKey()));
        }
    }

    private void sendDemographics() {
        demographic.setProvider("sewichi").setLocale(LocaleUtils.getLocale(this));
        // The dialog stays up until the request ends; on a first run it is handed on to routing.
        progressDialog = ViewUtils.showProgressDialog(this, R.string.demographics_saving);
        ApiClient.getInstance(this).updateDemographics(demographic.getDomainDemographic(), new BaseApiResult<Void>(this) {
            @Override
            public void onSuccess(Void result) {
                // The answers are stored locally and the onboarding age is cleared only after the
                // server has accepted them.
                AgeStore.saveDemographics(DemographicActivity.this, demographic);
                AgeStore.clearAgeFromOnboarding(DemographicActivity.this);
                if (editing) {
                    progressDialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // The progress dialog stays up through the panel status update;
                    // onPanelStatusUpdated dismisses it or passes it on.
                    DeviceIdentity.updatePanelStatus(DemographicActivity.this, error -> onPanelStatusUpdated(error));
                }
            }

            @Override
            public void onError(int code, String message, Throwable t) {
                super.onError(code, message, t);
                Crashlytics.log(Log.ERROR, TAG, "Error sending demographics: " + message);
                // The activity stays on the last page, so Next can send again.
                progressDialog.dismiss();
                showError(R.string.unknown_error);
            }
        });
    }

    private void onPanelStatusUpdated(Throwable error) {
        if (error != null) {
            progressDialog.dismiss();
            showError(R.string.unknown_error);
            return;
        }
        // Routing receives the still-open progress dialog.
        AppRestarter.routeToNextScreen(this, progressDialog);
    }
}
