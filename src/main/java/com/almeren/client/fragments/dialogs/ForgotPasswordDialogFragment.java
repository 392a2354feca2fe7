/*
 * Collects an email address and asks the API to send a password reset, keeping the dialog open
 * until the request succeeds. onStart swaps the positive button's handler so a press validates the
 * address instead of closing the dialog. A valid address gets a namespace string appended and is
 * sent through BaseApiClient while a progress dialog shows; success shows a confirmation and
 * closes this dialog, failure shows a toast. Callbacks check isAdded before touching the UI, since
 * the fragment may be gone when the response arrives.
 */
package com.almeren.client.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.almeren.client.activities.BaseActivity;
import com.almeren.client.charity.R;
import com.almeren.client.libs.net.callback.ResponseWrapper;
import com.almeren.client.libs.ui.ViewUtils;
import com.almeren.client.net.BaseApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.EmailValidator;

public class ForgotPasswordDialogFragment extends BaseDialogFragment {

	/**
	 * Assigned in onCreateDialog and read on each submit.
	 */
	private EditText emailField;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_forgot_password_dialog, null);
		emailField = (EditText) view.findViewById(R.id.forgot_password_email);

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.forgot_password_dialog_title)
			.setView(view)
			.setPositiveButton(getString(R.string.reset_password), (dialogInterface, which) -> onResetClicked(dialogInterface, which))
			.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> onCancelClicked(dialogInterface, which))
			.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// super.onStart shows the dialog, so its buttons exist only from this point.
		final AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null) {
			// A listener set directly on the button replaces the builder's one, which would
			// dismiss the dialog on every press, even for an invalid email.
			dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> submitResetRequest(view));
		}
	}

	private static void onResetClicked(DialogInterface dialogInterface, int which) {
		// no-op; onStart replaces the positive button's click handling
	}

	private static void onCancelClicked(DialogInterface dialogInterface, int which) {
		// normal cancellation, no action required
	}

	private void submitResetRequest(View view) {
		String email = emailField.getText().toString();

		if (EmailValidator.isValidEmail(email)) {
			// The namespace is appended only after validation, so the check sees the address
			// exactly as typed.
			email += getString(R.string.authentication_namespace);

			final ProgressDialog progressDialog = ViewUtils.showProgressDialog(getActivity(), R.string.loading);

			final BaseApiClient client = BaseApiClient.create(getActivity(), null, null);

			// Casting the activity requires the host to be a BaseActivity.
			BaseApiResult callback = new BaseApiResult((BaseActivity)getActivity()) {
				@Override
				public final void onError(int code, String message, Throwable t) {
					// The base handling runs first, and the progress dialog is dismissed even when
					// the fragment has been detached.
					super.onError(code, message, t);
					progressDialog.dismiss();

					if (isAdded()) {
						Toast.makeText(getActivity(), getString(R.string.reset_password_error), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public final void onSuccess(Object responseBody) {
					progressDialog.dismiss();
					if (isAdded()) {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.forgot_password_dialog_title)
							.setMessage(R.string.reset_password_email_sent)
							.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> onOkClicked(dialogInterface, which))
							.create();
						alertDialog.show();
						getDialog().dismiss();
					}
				}

				private void onOkClicked(DialogInterface dialogInterface, int which) {
					// nothing to do; the dialog closes itself
				}
			};

			ResponseWrapper responseWrapper = new ResponseWrapper(callback);
			client.api.resetPassword(email).enqueue(responseWrapper);
		} else {
			Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
		}
	}
}
