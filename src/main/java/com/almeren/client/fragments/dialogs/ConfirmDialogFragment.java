/*
 * Yes/no dialog whose four string resources travel in the arguments bundle, so they are available
 * again when the framework recreates the fragment. Two factories fix the text for email
 * verification and for logout. Both buttons share one click handler that reports true only for the
 * positive button; a dismissal without a button press never reaches the listener. It extends
 * DialogFragment directly, so it has no UNAUTHORIZED result handling.
 */
package com.almeren.client.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;

import com.almeren.client.charity.R;

/**
 * Reusable yes/no confirmation dialog
 */
public final class ConfirmDialogFragment extends DialogFragment {
	private static final String PARAM_MESSAGE = "MESSAGE";
	private static final String PARAM_TITLE = "TITLE";
	private static final String PARAM_BUTTON_TITLE = "BUTTON_TITLE";
	private static final String PARAM_CANCEL_TITLE = "CANCEL_TITLE";

	public interface ConfirmListener {
		void closed(boolean isAccepted);
	}
	/**
	 * Public field set by the caller; when null, button presses are ignored.
	 */
	public ConfirmListener listener;

	/**
	 * One shared instance serves both buttons; the which argument tells them apart.
	 */
	private final DialogInterface.OnClickListener buttonListener = (dialog, which) -> onButtonClicked(dialog, which);

	public static ConfirmDialogFragment newInstance(@StringRes int message, @StringRes int title, @StringRes int buttonTitle, @StringRes int cancelTitle) {
		Bundle params = new Bundle();
		params.putInt(PARAM_MESSAGE, message);
		params.putInt(PARAM_TITLE, title);
		params.putInt(PARAM_BUTTON_TITLE, buttonTitle);
		params.putInt(PARAM_CANCEL_TITLE, cancelTitle);

		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		fragment.setArguments(params);
		return fragment;
	}

	public static ConfirmDialogFragment newVerifyEmailInstance() {
		return newInstance(R.string.verify_email_message, R.string.verify_email_title, R.string.send_verification_email, android.R.string.cancel);
	}

	public static ConfirmDialogFragment newLogoutInstance() {
		return newInstance(R.string.logout_message, R.string.logout_title, android.R.string.ok, android.R.string.cancel);
	}

	private void onButtonClicked(DialogInterface dialogInterface, int which) {
		if (listener != null) {
			listener.closed(which == DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle params = getArguments();
		// Each id is read back with getInt, which yields 0 if its key is absent.
		@StringRes int messageValue = params.getInt(PARAM_MESSAGE);
		@StringRes int titleValue = params.getInt(PARAM_TITLE);
		@StringRes int buttonValue = params.getInt(PARAM_BUTTON_TITLE);
		@StringRes int cancelValue = params.getInt(PARAM_CANCEL_TITLE);

		return new AlertDialog.Builder(getActivity())
			.setMessage(messageValue)
			.setTitle(titleValue)
			.setPositiveButton(buttonValue, buttonListener)
			.setNegativeButton(cancelValue, buttonListener)
			.create();
	}
}
