/*
 * Builds a dialog from a custom layout whose text shows a wait message, with cancellation turned
 * off on the dialog.
 */
package com.almeren.client.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.almeren.client.charity.R;

public final class ProgressDialogFragment extends BaseDialogFragment {
	private static final String PARAM_MESSAGE = "MESSAGE";

	public static ProgressDialogFragment newInstance() {
		Bundle params = new Bundle();
		params.putInt(PARAM_MESSAGE, R.string.survey_submit_please_wait);

		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle params = getArguments();
		// newInstance always stores the survey wait message, so the please_wait fallback applies
		// only to arguments without that key.
		@StringRes int message = params.getInt(PARAM_MESSAGE, R.string.please_wait);

		View view = View.inflate(getActivity(), R.layout.fragment_progress_dialog, null);
		((TextView)view.findViewById(R.id.txt)).setText(message);

		Dialog dlg = new AlertDialog.Builder(getActivity())
			.setCancelable(false)
			.setView(view)
			.create();
		// Also blocks dismissal by taps outside the dialog.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		return dlg;
	}
}
