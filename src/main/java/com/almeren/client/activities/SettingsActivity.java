/*
 * Runs the app's settings screen. The activity places one SettingsFragment, tagged "settings", in
 * R.id.settings_container. That fragment rebuilds its preference list from XML on every resume and
 * wires the click and change listeners. Account preferences open sub-screens through showScreen,
 * which pushes each one on the back stack under its screen key. Back and up presses pop that
 * stack, telling the top fragment first, and only leave the activity once the stack is empty.
 * Sub-screens pass messages back through the fragment's arguments bundle, and the next onResume
 * shows them.
 */
package com.almeren.client.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.fragments.dialogs.ConfirmDialogFragment;
import com.almeren.client.fragments.dialogs.MessageDialogFragment;
import com.almeren.client.fragments.settings.BaseChangeInfoFragment;
import com.almeren.client.fragments.settings.BaseSettingsFragment;
import com.almeren.client.fragments.settings.ChangeEmailFragment;
import com.almeren.client.fragments.settings.ChangePasswordFragment;
import com.almeren.client.fragments.settings.EmailPreferencesFragment;
import com.almeren.client.fragments.settings.SetupAccountFragment;
import com.almeren.client.model.UserAccount;
import com.almeren.client.services.SurveyCheckService;
import com.almeren.client.util.AccountManager;

import java.util.Locale;

public class SettingsActivity extends BaseActivity {

    //<editor-fold desc="Section: Constants">
    private static final String TAG = "SettingsActivity";
    //</editor-fold>

    //<editor-fold desc="Section: Class: SettingsFragment">
    public static class SettingsFragment extends BaseSettingsFragment
    {
        /**
         * Log tag for the Crashlytics warnings written when an unknown preference key reaches the
         * fragment.
         */
        private static final String TAG = "SettingsActivity$a";
        /**
         * Maps the clicked preference's key, compared against string resources, to a screen tag
         * that showScreen understands. An unknown key is logged and returns false, so the click is
         * not reported as handled.
         */
        private final Preference.OnPreferenceClickListener accountClickListener = preference ->
        {
            String screen = null;
            String preferenceKey = preference.getKey();
            if (preferenceKey.equals(getString(R.string.preference_key_set_email_and_password)))
                screen = "setup_account";
            else if(preferenceKey.equals(getString(R.string.preference_key_change_password)))
                screen = "change_password";
            else if(preferenceKey.equals(getString(R.string.preference_key_change_email)))
                screen = "change_email";
            else if(preferenceKey.equals(getString(R.string.preference_key_email_preferences)))
                screen = "email_preferences";
            else
            {
                Crashlytics.log(Log.WARN, TAG, "Unknown preference clicked: " + preferenceKey);
                return false;
            }
            showScreen(screen);
            return true;
        };
        /**
         * Kept as a field so that the same instance can be handed to a logout dialog restored
         * after recreation, as onResume does.
         */
        private final ConfirmDialogFragment.ConfirmListener logoutCallback = res -> onLogoutResult(res);
        private final Preference.OnPreferenceClickListener logoutClickListener = preference -> onLogoutClicked(preference);

        //<editor-fold desc="Section: Constructors">
        public SettingsFragment()
        {
            // The arguments bundle serves as a mailbox between showMessage and onResume. It must
            // exist before the fragment is attached, or getArguments() would return null there.
            setArguments(new Bundle());
        }
        //</editor-fold>

        public final void showScreen(String preferenceKey)
        {
            // A fragment already registered under this key, for example one restored by the
            // FragmentManager, is reused instead of being instantiated again. Only a newly created
            // setup fragment gets the tracking callback.
            android.app.FragmentManager fragmentManager = getFragmentManager();
            android.app.Fragment fragment = fragmentManager.findFragmentByTag(preferenceKey);
            if (fragment == null)
            {
                Activity activity = getActivity();
                switch(preferenceKey)
                {
                    case "setup_account":
                        // The fragment is created by class name, and the cast on the next line
                        // relies on that class.
                        fragment = Fragment.instantiate(activity, SetupAccountFragment.class.getName());
                        ((SetupAccountFragment) fragment).trackingCallBack = (callingFragment, actionType) ->
                            onSetupAccountAction(activity, callingFragment, actionType);
                        break;
                    case "change_email":
                        fragment = Fragment.instantiate(activity, ChangeEmailFragment.class.getName());
                        break;
                    case "change_password":
                        fragment = Fragment.instantiate(activity, ChangePasswordFragment.class.getName());
                        break;
                    case "email_preferences":
                        fragment = Fragment.instantiate(activity, EmailPreferencesFragment.class.getName());
                        break;
                    default:
                        // An unknown key is logged and the method returns before any transaction
                        // starts.
                        Crashlytics.log(Log.WARN, TAG, "Unknown preference clicked: " + preferenceKey);
                        return;
                }
            }
            ((BaseChangeInfoFragment) fragment).setSettingsCallback((message, title, messagePresentation) ->
                    showMessage(message, title, messagePresentation));
            // The back stack entry is named with the same key as the fragment tag.
            // notifyTopFragment depends on this to find the fragment from the top entry's name.
            android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings_container, fragment, preferenceKey);
            transaction.addToBackStack(preferenceKey);
            transaction.commit();
        }

        /**
         * Tracks setup-account analytics only for an account whose loggedIn is explicitly false. A
         * null or true value returns early. UPDATEACCOUNT logs the create action, DISMISS logs
         * go-back, and any other type is ignored.
         */
        private static void onSetupAccountAction(Activity activity, SetupAccountFragment callingFragment, SetupAccountFragment.TrackingCallBack.SetupAccountActionType actionType)
        {
            UserAccount currentUserAccount = AccountManager.getInstance(activity).loadUser();
            if(currentUserAccount.loggedIn == null || currentUserAccount.loggedIn)
                return;
            switch(actionType)
            {
                case UPDATEACCOUNT:
                    callingFragment.trackEvent(R.string.analytics_category_account_settings, R.string.analytics_action_create);
                    break;
                case DISMISS:
                    callingFragment.trackEvent(R.string.analytics_category_account_settings, R.string.analytics_action_go_back);
                    break;
                default:
                    break;
            }
        }

        /**
         * Does not display anything itself. It stores the message in the arguments so that this
         * fragment's onResume shows it once the sub-screen is popped. A dialog is stored as the
         * array [message, title], the order onResume reads it in. For a snackbar the title is
         * dropped.
         */
        private void showMessage(String message, String title, BaseChangeInfoFragment.SettingsCallback.MessagePresentationType messagePresentation)
        {
            switch(messagePresentation)
            {
                case SNACKBAR:
                    getArguments().putString("SNACK_MESSAGE", message);
                    break;
                case DIALOG:
                    getArguments().putStringArray("DIALOG_MESSAGE", new String[]{message, title});
                    break;
                default:
                    break;
            }
        }

        /**
         * A confirmed logout is tracked only while the fragment is attached and analytics is
         * set. The activity then finishes with result code 1, which the caller can tell apart from
         * the RESULT_OK (-1) of a plain back.
         */
        private void onLogoutResult(boolean loggedOut)
        {
            // A cancelled confirmation (false) does nothing, and the settings screen stays open.
            if(loggedOut)
            {
                if(isAdded() && isAdded())
                {
                    String category = getString(R.string.analytics_category_account_settings);
                    String logout = getString(R.string.analytics_action_logout);
                    if(analytics != null)
                        analytics.trackEvent(category, logout, null);
                }
                Activity activity = getActivity();
                activity.setResult(1);
                activity.finish();
            }
        }

        /**
         * The dialog tag "logout" lets onResume find the dialog again and reattach logoutCallback.
         * Returning true marks the click as handled.
         */
        private boolean onLogoutClicked(Preference preference)
        {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newLogoutInstance();
            dialog.listener = logoutCallback;
            dialog.show(getFragmentManager(), "logout");
            return true;
        }

        private boolean onEditProfileClicked(Preference preference)
        {
            // Opens DemographicActivity for a result with request code 0, passing true to its
            // intent factory.
            startActivityForResult(DemographicActivity.createIntent(getActivity(), true), 0);
            return true;
        }

        private void refreshSurveyCheck()
        {
            SurveyCheckService.scheduleCheck(getActivity(), false);
        }

        /**
         * Reschedules the survey check shortly after the notification time changes and updates the
         * preference's summary.
         */
        private boolean onNotificationTimeChanged(Preference preference, Object newValue)
        {
            // The change listener runs before the new value is stored. The value is persisted only
            // once this method returns true. Posting the reschedule 500 ms later on the current
            // thread's looper makes it run after that store.
            new Handler().postDelayed(() -> refreshSurveyCheck(), 500);
            // The shared summary listener's return value is ignored; this method always accepts
            // the change.
            summaryListener.onPreferenceChange(preference, newValue);
            return true;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // The action bar can be absent, depending on the activity's theme, hence the null
            // check.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar != null)
                actionBar.show();

            // If there was a pending message we'll show it in a SnackBar or a Dialog
            String message = getArguments().getString("SNACK_MESSAGE");
            if(message != null)
            {
                View parentView = getActivity().findViewById(R.id.settings_container);
                Snackbar.make(parentView, message, Snackbar.LENGTH_SHORT).show();
                // Removed after display so that later resumes don't show the same message again.
                getArguments().remove("SNACK_MESSAGE");
            }
            String[] dialogStrings = getArguments().getStringArray("DIALOG_MESSAGE");
            if(dialogStrings != null)
            {
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(dialogStrings[0], dialogStrings[1]);
                dialog.show(getFragmentManager(), "info_dialog");
                getArguments().remove("DIALOG_MESSAGE");
            }

            // A dialog restored by the FragmentManager is a new instance. Its listener is set
            // again here so that a confirmation still reaches onLogoutResult of the current
            // fragment.
            ConfirmDialogFragment dialogFragment = (ConfirmDialogFragment) getFragmentManager().findFragmentByTag("logout");
            if(dialogFragment != null)
                dialogFragment.listener = logoutCallback;

            ((BaseActivity) getActivity()).trackScreen(R.string.analytics_account_settings);

            // Clear all the preferences and reload them from the XML.
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // onResume runs on every return to this screen. Without removeAll, each call to
            // addPreferencesFromResource would append a second copy of every preference.
            // Rebuilding also lets the account group reflect a login state changed on a
            // sub-screen.
            if(preferenceScreen != null)
                preferenceScreen.removeAll();
            addPreferencesFromResource(R.xml.preferences);

            // Update the summaries of the preferences
            Preference preference = findPreference(getString(R.string.preference_key_notifications_ringtone));
            // The listener is called right away with the stored value to fill the initial summary.
            // For example, an unset ringtone reads as "", which the ringtone branch of
            // updateSummary shows as silent.
            preference.setOnPreferenceChangeListener(summaryListener);
            summaryListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
            preference = findPreference(getString(R.string.preference_key_notifications_time));
            // This summary listener is replaced further down by onNotificationTimeChanged, which
            // still forwards to summaryListener.
            preference.setOnPreferenceChangeListener(summaryListener);
            summaryListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
            // The logout summary is a format string filled with the app name.
            findPreference(getString(R.string.preference_key_logout))
                    .setSummary(getString(R.string.preference_logout_summary, getString(R.string.app_name)));

            // Logged-out users only get the Set Email And Password option, everyone else gets the
            // change email, change password and email preferences options.
            PreferenceCategory accountGroup = (PreferenceCategory) findPreference(getString(R.string.preference_group_account));
            Preference setupAccountPreference = findPreference(getString(R.string.preference_key_set_email_and_password));
            Preference changeEmailPreference = findPreference(getString(R.string.preference_key_change_email));
            Preference changePasswordPreference = findPreference(getString(R.string.preference_key_change_password));
            Preference emailPreference = findPreference(getString(R.string.preference_key_email_preferences));
            UserAccount currentUserAccount = AccountManager.getInstance(getActivity()).loadUser();
            // A null loggedIn falls to the else branch, so an unknown login state shows the change
            // email, change password and email preferences options.
            if(currentUserAccount.loggedIn != null && !currentUserAccount.loggedIn)
            {
                accountGroup.removePreference(changeEmailPreference);
                accountGroup.removePreference(changePasswordPreference);
                setupAccountPreference.setOnPreferenceClickListener(accountClickListener);
                accountGroup.removePreference(emailPreference);
            }
            else
            {
                accountGroup.removePreference(setupAccountPreference);
                changeEmailPreference.setOnPreferenceClickListener(accountClickListener);
                changePasswordPreference.setOnPreferenceClickListener(accountClickListener);
                emailPreference.setOnPreferenceClickListener(accountClickListener);
            }

            // Set the onClick listeners
            findPreference(getString(R.string.preference_key_logout)).setOnPreferenceClickListener(logoutClickListener);
            findPreference(getString(R.string.preference_key_edit_profile)).setOnPreferenceClickListener(pref -> onEditProfileClicked(pref));
            findPreference(getString(R.string.preference_key_notifications_time)).setOnPreferenceChangeListener((pref, newVal) -> onNotificationTimeChanged(pref, newVal));

            // Set the version information
            findPreference(getString(R.string.preference_app_version_key)).setSummary(String.format(Locale.US, "%s (%d)", "2.6.1", 5314));
            findPreference(getString(R.string.preference_android_version_key)).setSummary(Build.VERSION.RELEASE);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Section: Static methods">
    public static Intent createIntent(Context context, String action)
    {
        // The action is read once by onResume, which only acts on "open_account_setup_screen". A
        // null action opens the plain settings list.
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Generic Preference listener that updates the summary of the preferences after they've been
     * changed, depending on their type and the Preference value provided.
     */
    private static boolean updateSummary(Preference preference, Object value)
    {
        // Serves as the body of summaryListener. It returns true so that the changed value is
        // accepted and persisted.
        String stringValue = value.toString();
        if(preference instanceof ListPreference)
        {
            /*
             * For list preferences, look up the correct display value in the preference's 'entries'
             * list.
             */
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not one of the entry values, for example the "" default
            // read in onResume when no entry value is empty. The summary is then cleared.
            int index = listPreference.findIndexOfValue(stringValue);

            /*
             * Set the summary to reflect the new value.
             */
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }
        else if(preference instanceof RingtonePreference)
        {
            /*
             * For ringtone preferences, look up the correct display value using RingtoneManager.
             */
            if(TextUtils.isEmpty(stringValue))
            {
                /*
                 * Empty values correspond to 'silent' (no ringtone).
                 */
                preference.setSummary(R.string.preference_ringtone_silent);
            }
            else
            {
                // getRingtone yields null when the URI cannot be resolved to a ringtone, which the
                // next branch handles.
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                if(ringtone == null)
                {
                    /*
                     * Clear the summary if there was a lookup error.
                     */
                    preference.setSummary(null);
                }
                else
                {
                    /*
                     * Set the summary to reflect the new ringtone display name.
                     */
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }
        }
        else
        {
            // For all other preferences we just replace the summary with the value
            preference.setSummary(stringValue);
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Section: Fields">
    /**
     * A preference value change listener that updates the preference's summary to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> updateSummary(preference, value);
    //</editor-fold>

    //<editor-fold desc="Section: Lifecycle">
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the FragmentManager restores the tagged fragment itself. Adding another
        // would stack a duplicate. The transaction is not put on the back stack, so the stack
        // holds only sub-screens, which onBackPressed counts.
        if(getFragmentManager().findFragmentByTag("settings") == null)
        {
            android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.settings_container, new SettingsFragment(), "settings");
            transaction.commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Intent intent = getIntent();
        String action = intent.getAction();
        if(action != null)
        {
            switch(action)
            {
                case "open_account_setup_screen":
                    // Relies on the fragment committed in onCreate being findable by its tag by
                    // the time the activity resumes.
                    SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");
                    fragment.showScreen("setup_account");
                    break;
            }
            // The action is cleared so that later resumes, such as returning from another
            // activity, don't reopen the setup screen.
            intent.setAction(null);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The top fragment is notified before popping, because after the pop the top entry would
        // name a different fragment. With an empty stack the activity finishes with RESULT_OK.
        if(getFragmentManager().getBackStackEntryCount() > 0)
        {
            notifyTopFragment();
            getFragmentManager().popBackStack();
        }
        else
        {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            // Up is handled here only when the base class did not consume it. A sub-screen is
            // popped just like with back, and otherwise the activity navigates to the parent
            // declared in the manifest.
            if(!super.onOptionsItemSelected(item))
            {
                if(getFragmentManager().getBackStackEntryCount() > 0)
                {
                    notifyTopFragment();
                    getFragmentManager().popBackStack();
                }
                else
                {
                    setResult(RESULT_OK);
                    Intent intent = NavUtils.getParentActivityIntent(this);
                    if(intent == null)
                    {
                        throw new IllegalArgumentException("Activity " +
                                getClass().getSimpleName() +
                                " does not have a parent activity name specified. (Did you forget to add the android.support.PARENT_ACTIVITY <meta-data>  element in your manifest?)");
                    }
                    else
                        NavUtils.navigateUpTo(this, intent);
                }
            }
            // Home is always reported as handled, including after a pop.
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Requires a non-empty back stack, since it reads entry count − 1. For example, after
     * showScreen("change_email") the top entry's name is "change_email", which is also that
     * fragment's tag, so findFragmentByTag finds it.
     */
    private void notifyTopFragment()
    {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        String backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
        Fragment backStackFragment = fragmentManager.findFragmentByTag(backStackEntry);

        if(backStackFragment != null && backStackFragment instanceof BaseFragment)
            ((BaseFragment) backStackFragment).onBackPressed();
    }
    //</editor-fold>
}
