/*
 * A base class for preference screens. On every attach it stores a MessageHelper in a static field
 * shared by all instances. When a child activity returns with an UNAUTHORIZED extra set to true,
 * it passes that flag to its own caller as a cancelled result and finishes, so the signal travels
 * up the activity chain.
 */
package com.almeren.client.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.almeren.client.util.MessageHelper;

public class BaseSettingsFragment extends PreferenceFragment {
    protected static MessageHelper analytics;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultData != null && resultData.getBooleanExtra("UNAUTHORIZED", false)) {
            Intent reload = new Intent();
            reload.putExtra("UNAUTHORIZED", true);
            getActivity().setResult(Activity.RESULT_CANCELED, reload);
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = MessageHelper.getInstance(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        analytics = MessageHelper.getInstance(activity);
    }
}
