/*
 * Base for the app's fragments, giving them guarded dialog display, analytics tracking through a
 * shared helper and propagation of an unauthorized result. Every attach stores a MessageHelper in
 * a static field shared by all instances, and tracking does nothing until some fragment has
 * attached. The dialog methods and the resource-based tracking methods first check isAdded, since
 * resolving strings needs an attached fragment. A result flagged UNAUTHORIZED makes the host
 * finish with the same flag, so the signal travels back through the chain of activities.
 */
package com.almeren.client.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.dialogs.MessageDialogFragment;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.util.MessageHelper;

public abstract class BaseFragment extends Fragment {

    private static final String logTag = "a";

    /**
     * Static, so each attach overwrites it for every fragment; the static trackEvent reads it too.
     */
    private static MessageHelper notifier;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with UNAUTHORIZED set to true acts; a null intent or any other result is
        // ignored.
        if (data != null) {
            boolean unauthorized = data.getBooleanExtra("UNAUTHORIZED", false);
            if (unauthorized) {
                // A fresh intent carries only the flag, so the host's own caller receives a
                // cancelled result marked UNAUTHORIZED and can react the same way.
                Intent fallbackIntent = new Intent();
                fallbackIntent.putExtra("UNAUTHORIZED", true);
                getActivity().setResult(Activity.RESULT_CANCELED, fallbackIntent);
                getActivity().finish();
            }
        }
    }

	/**
	 * Both onAttach overloads assign the helper, so it is set whichever one the platform version
	 * invokes.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		notifier = MessageHelper.getInstance(context);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        notifier = MessageHelper.getInstance(activity);
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        // getView is null when no view was created, so the keyboard is hidden only when a view
        // exists.
        View view = getView();
        if (view != null) {
            ViewUtils.hideKeyboard(view);
        }
        super.onPause();
    }

    @MainThread
    public final void showInfo(@StringRes int message, @StringRes int title) {
        if (isAdded()) {
            showInfoDialog(getString(message), getString(title));
        }
    }

	@MainThread
	public final void showInfoDialog(@NonNull String message, @NonNull String title) {
		if (!isAdded()) {
			return;
		}

		// show throws IllegalStateException once the fragment manager has saved its state; the
		// failure is logged to Crashlytics instead of crashing.
		try {
			MessageDialogFragment.newInstance(message, title)
				.show(getFragmentManager(), "info_dialog");
		} catch (IllegalStateException exc) {
			Crashlytics.log(Log.ERROR, logTag, "Error showing info dialog fragment");
			Crashlytics.logException(exc);
		}
	}

	@MainThread
	public final void showError(@StringRes int message) {
		if (!isAdded()) {
			return;
		}

		showErrorDialog(getString(message));
	}

	@MainThread
	protected final void showErrorDialog(@NonNull String message) {
		if (!isAdded()) {
			return;
		}

		try {
			MessageDialogFragment.newInstance(message, getString(R.string.whoops))
				.show(getFragmentManager(), "error_dialog");
		} catch (IllegalStateException exc) {
			Crashlytics.log(Log.ERROR, logTag, "Error showing error dialog fragment");
			Crashlytics.logException(exc);
		}
	}

    @MainThread
    public final void trackScreen(@StringRes int screenName) {
        if (isAdded()) {
            trackScreen(getString(screenName));
        }
    }

    private void trackScreen(String screenName) {
        if (notifier != null) {
            notifier.trackScreen(getActivity(), screenName);
        }
    }

    @MainThread
    public final void trackEvent(@StringRes int category, @StringRes int action) {
		if (isAdded()) {
			trackEvent(category, action, null);
		}
	}

	@MainThread
    public final void trackEvent(@StringRes int category, @StringRes int action, String label) {
		if (isAdded()) {
			String categoryName = getString(category);
			String actionName = getString(action);
			trackEvent(categoryName, actionName, label);
		}
	}

    /**
     * Static so code without a fragment can track; it silently does nothing until a fragment has
     * attached and set notifier.
     */
    public static void trackEvent(String category, String action, String label) {
        if (notifier != null) {
            notifier.trackEvent(category, action, label);
        }
    }
}
