/*
 * Shows a single-button message dialog built from either literal strings or string resources. Both
 * factories store message and title under the same keys but with different types, and the
 * USE_PLAIN_STRINGS flag tells onCreateDialog which getters to use. In resource mode the optional
 * format arguments are substituted into the message, and the title is always the logged-out title.
 * Dismissal is forwarded to the public dismissListener.
 */
package com.almeren.client.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.almeren.client.charity.R;

public final class MessageDialogFragment extends BaseDialogFragment {
	private static final String PARAM_MESSAGE = "MESSAGE";
	private static final String PARAM_TITLE = "TITLE";
	private static final String PARAM_PARAMS = "REPLACEMENTS";
	private static final String PARAM_USE_PLAIN_STRINGS = "USE_PLAIN_STRINGS";

	/**
	 * Callers replace this to react to dismissal; the default does nothing, so onDismiss calls it
	 * without a null check.
	 */
	public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public final void onDismiss(DialogInterface dialogInterface) {
		}
	};

	public static MessageDialogFragment newResourceInstance(@StringRes int message, String... formatParams) {
		Bundle params = new Bundle();
		params.putInt(PARAM_MESSAGE, message);
		params.putInt(PARAM_TITLE, R.string.logged_out_dialog_title);
		// With no varargs this stores an empty array, which onCreateDialog treats the same as no
		// arguments.
		params.putStringArray(PARAM_PARAMS, formatParams);
		params.putBoolean(PARAM_USE_PLAIN_STRINGS, false);

		MessageDialogFragment fragment = new MessageDialogFragment();
		fragment.setArguments(params);
		return fragment;
	}

	public static MessageDialogFragment newInstance(String message, String title) {
		Bundle params = new Bundle();
		params.putString(PARAM_MESSAGE, message);
		params.putString(PARAM_TITLE, title);
		params.putBoolean(PARAM_USE_PLAIN_STRINGS, true);

		MessageDialogFragment fragment = new MessageDialogFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle params = getArguments();

		// Defaults to false, so a bundle without the flag is read in resource mode.
		boolean usePlainStrings = params.getBoolean(PARAM_USE_PLAIN_STRINGS, false);
		if (usePlainStrings) {
			return new AlertDialog.Builder(getActivity())
				.setMessage(params.getString(PARAM_MESSAGE))
				.setTitle(params.getString(PARAM_TITLE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}

		@StringRes int messageValue = params.getInt(PARAM_MESSAGE);
		@StringRes int titleValue = params.getInt(PARAM_TITLE);
		String[] formatParams = params.getStringArray(PARAM_PARAMS);

		String messageString;
		if (formatParams == null || formatParams.length == 0) {
			messageString = getString(messageValue);
		} else {
			// For example, a resource "Hello %1$s" with the single argument "X" gives "Hello X";
			// the cast passes the array as the varargs list rather than as one argument.
			messageString = getString(messageValue, (Object[])formatParams);
		}

		return new AlertDialog.Builder(getActivity())
			.setMessage(messageString)
			.setTitle(titleValue)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		dismissListener.onDismiss(dialogInterface);
	}
}
