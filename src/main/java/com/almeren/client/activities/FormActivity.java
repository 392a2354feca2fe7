/*
 * Base for form screens whose action button changes color as the form becomes valid or invalid,
 * with a toolbar that has a back arrow and a help-and-feedback menu entry. Subclasses decide
 * validity in isFormValid. Both the shared textWatcher and onResume re-run updateButtonState, so
 * subclasses must assign actionButton before either can fire.
 */
package com.almeren.client.activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.almeren.client.charity.R;

public abstract class FormActivity extends BaseActivity {
    protected Toolbar toolbar;
    protected Button actionButton;
    protected boolean buttonEnabled;

    /**
     * Attach to each form field so every change to its text re-checks validity; only onTextChanged
     * acts.
     */
    protected final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        updateButtonState();
    }

    protected final void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(v -> {
            onNavigationClicked(v);
        });

        return true;
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help_feedback) {
            Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_and_feedback_link)));
            startActivity(openUrl);
        }

        return true;
    }

    /**
     * Only the color and the buttonEnabled flag change; the button stays clickable, so click
     * handlers must check buttonEnabled themselves.
     */
    protected void updateButtonState() {
        if (isFormValid()) {
            actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTextLight));
            buttonEnabled = true;
        } else {
            actionButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorInactive));
            buttonEnabled = false;
        }
    }

    protected abstract boolean isFormValid();
}
