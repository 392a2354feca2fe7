/*
 * Base for dialog fragments: each attach stores a MessageHelper in a static field shared by all
 * instances, and a result intent flagged UNAUTHORIZED cancels and finishes the host activity with
 * the same flag so the signal reaches its caller.
 */
package com.almeren.client.fragments.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import com.almeren.client.util.MessageHelper;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Static, so the latest attach replaces it for every subclass.
     */
    private static MessageHelper messenger;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            boolean unauthorized = data.getBooleanExtra("UNAUTHORIZED", false);
            if (unauthorized) {
                Intent fallbackIntent = new Intent();
                fallbackIntent.putExtra("UNAUTHORIZED", true);
                getActivity().setResult(Activity.RESULT_CANCELED, fallbackIntent);
                getActivity().finish();
            }
        }
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		messenger = MessageHelper.getInstance(context);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        messenger = MessageHelper.getInstance(activity);
    }

}
