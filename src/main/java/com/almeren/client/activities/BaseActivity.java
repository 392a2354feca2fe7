/*
 * Shared base for the app's activities: it passes an unauthorized finish back through a chain of
 * activities, shows error messages in a dialog, forwards screen and event names to MessageHelper
 * for tracking, and supplies a touch listener that hides the keyboard. The unauthorized flag
 * travels as a boolean extra in the result Intent. Each activity that receives it in
 * onActivityResult finishes itself with the same flag, so the whole stack started for results
 * unwinds.
 */
package com.almeren.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.MessageDialogFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.util.MessageHelper;

public abstract class BaseActivity extends AppCompatActivity {
    protected static final String UNAUTHORIZED = "UNAUTHORIZED";
    private static final String logTag = "a";
    protected static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    protected static final String ERROR_DIALOG_TAG = "error_dialog";
    private View.OnTouchListener touchListener;

    /**
     * Marks the result as cancelled with the UNAUTHORIZED extra set to true, so the calling
     * activity's onActivityResult below repeats the same finish.
     */
    public void finishUnauthorized() {
        Intent data = new Intent();
        data.putExtra(UNAUTHORIZED, true);
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Data is null when the child finished without a result Intent, and then nothing is
        // unwound.
        if (data != null && data.getBooleanExtra(UNAUTHORIZED, false)) {
            finishUnauthorized();
        }
    }

    public final void showError(int messageResId) {
        showError(getString(messageResId));
    }

    public final void showError(String message) {
        showErrorDialog(message, getString(R.string.whoops));
    }

    private void showErrorDialog(String message, String title) {
        try {
            MessageDialogFragment.newInstance(message, title)
                    .show(getFragmentManager(), ERROR_DIALOG_TAG);
        } catch (IllegalStateException e) {
            Crashlytics.log(Log.ERROR, logTag, "Error showing error dialog fragment");
            Crashlytics.logException(e);
        }
    }

    /**
     * Nothing is displayed. The text is passed to MessageHelper.trackScreen.
     */
    public final void trackScreen(int screenNameResId) {
        MessageHelper messageHelper = MessageHelper.getInstance(this);
        String screenName = getString(screenNameResId);
        messageHelper.trackScreen(this, screenName);
    }

    public final void trackScreen(String screenName) {
        MessageHelper messageHelper = MessageHelper.getInstance(this);
        messageHelper.trackScreen(this, screenName);
    }

    public final void trackEvent(int resCategoryId, int resActionId, String label) {
        MessageHelper messageHelper = MessageHelper.getInstance(this);
        messageHelper.trackEvent(getString(resCategoryId), getString(resActionId), label);
    }

    /**
     * Creates the listener once and returns the same instance on later calls, so many views can
     * share it. Returning false leaves the touch unconsumed, so the touched view still handles it
     * after the keyboard is hidden.
     */
    protected final View.OnTouchListener createTouchListener() {
        if (touchListener == null) {
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ViewUtils.hideKeyboard(v);
                    return false;
                }
            };
        }

        return touchListener;
    }
}
