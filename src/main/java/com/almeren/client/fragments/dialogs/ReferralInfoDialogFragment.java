/*
 * Shows the onboarding card whose pageId is "referral" as a custom dialog with its own dismiss
 * button. The card's title, colour, text and image come from OnboardingActivity.createPages; when
 * no such page is found, or building the pages throws IllegalAccessException, the failure goes to
 * Crashlytics and no dialog is built. Pressing dismiss closes the dialog and, if the arguments
 * hold an INTENT_TO_FIRE intent, starts it. The listener hears of the dismissal at most once.
 */
package com.almeren.client.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.OnboardingActivity;
import com.almeren.client.charity.R;
import com.almeren.client.model.OnboardingPage;

import java.util.List;

/**
 * Displays the referral onboarding card in a dialog.
 */
public class ReferralInfoDialogFragment extends BaseDialogFragment {
	/**
	 * Tag for the Crashlytics message logged when the referral page is not found.
	 */
	private static final String logTag = "g";

	/*
	 * UI Actions
	 */
	private void onDismissClicked(Dialog dialog, View currentView) {
		dialog.dismiss();
		// Arguments may be absent, so a null bundle just skips the follow-up intent.
		Intent route = getArguments() == null ? null : (Intent)getArguments().getParcelable("INTENT_TO_FIRE");
		if (route != null) {
			startActivity(route);
		}
	}

	/**
	 * Notified when the referral dialog is dismissed.
	 */
	public interface DismissListener {
		void onDismiss();
	}
	public DismissListener listener;

	/*
	 * Android
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_referral_info_dialog, null, false);

		OnboardingPage model = null;
		try {
			List<OnboardingPage> pages = OnboardingActivity.createPages(getActivity());
			for (OnboardingPage page : pages) {
				// The first page with a matching id wins; pages with a null id are skipped.
				if (page.pageId != null && page.pageId.equals("referral")) {
					model = page;
					break;
				}
			}
		} catch (IllegalAccessException exc) {
			Crashlytics.logException(exc);
		}

		if (model != null) {
			TextView title = view.findViewById(R.id.onboarding_card_title);
			title.setText(model.title);
			title.setTextColor(model.titleColor);

			TextView message = view.findViewById(R.id.onboarding_card_message);
			message.setText(model.descriptionText);

			ImageView image = view.findViewById(R.id.onboarding_card_image);
			image.setImageBitmap(model.image);

			Dialog dialog = new AlertDialog.Builder(getActivity())
				.setView(view)
				.create();

			View button = view.findViewById(R.id.dismiss_button);
			// The layout's own button closes the dialog, since the builder adds no buttons.
			button.setOnClickListener((currentView) -> onDismissClicked(dialog, currentView));
			return dialog;
		} else {
			Crashlytics.log(Log.ERROR, logTag, "Missing referral model for ReferralInfoDialogFragment.");
			return null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);

		if (listener != null) {
			listener.onDismiss();
			// Cleared after one call so a later dismissal does not notify again.
			listener = null;
		}
	}
}
