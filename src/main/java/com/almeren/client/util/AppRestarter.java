/*
 * Decides which screen the app shows next and moves there by finishing the current activity and
 * starting the chosen one. The checks run as a chain: EULA acceptance, a stored account, a nonzero
 * user id (fetched from the API when missing), then the panel user's status, taken from a cached
 * value or an asynchronous lookup. Every screen change in the chain goes through finishAndStart,
 * which dismisses any progress dialog and passes on the launching intent's data and history flag.
 * The only shared state is permissionPrompted, which limits the location settings dialog to one
 * showing.
 */
package com.almeren.client.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.activities.DemographicActivity;
import com.almeren.client.activities.LandingActivity;
import com.almeren.client.activities.MainActivity;
import com.almeren.client.activities.OnboardingActivity;
import com.almeren.client.charity.R;
import com.almeren.client.exceptions.BadPanelsException;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.NonNullApiResult;

/**
 * Responsible for handling application flow and routing between activities.
 */
public class AppRestarter {

    private static final String tag = "n";
    /**
     * Static, and nothing here clears it, so once it is set the app's own location dialog is not
     * shown again while the class stays loaded.
     */
    private static boolean permissionPrompted = false;

    /**
     * Perform the main application routing.
     *
     * @param activity the calling activity
     */
    public static void route(BaseActivity activity) {
        boolean eulaAccepted = AccountManager.isEulaAccepted(activity.getApplicationContext());
        if (!eulaAccepted) {
            finishAndStart(activity, OnboardingActivity.createIntent(activity, OnboardingActivity.OnboardingType.NEW_INSTALL_WITH_EULA), null);
            return;
        }

        routeToNextScreen(activity, null);
    }

    /**
     * Without a stored account the user goes to the landing screen; otherwise routing continues
     * from the account already saved on the device.
     */
    public static void routeToNextScreen(BaseActivity activity, ProgressDialog progressDialog) {
        Context context = activity.getApplicationContext();
        UserAccount user = AccountManager.getInstance(context).loadUser();
        if (user == null) {
            Intent intent = new Intent(activity, LandingActivity.class);
            finishAndStart(activity, intent, progressDialog);
            return;
        }
        // No callback is passed, so routing does not wait on this call; loadUserThenRoute reads
        // the stored account again on its own.
        AccountManager.getInstance(context).loadUserAsync(null);
        loadUserThenRoute(activity, progressDialog);
    }

    /**
     * Calls itself after each successful fetch, so the chain goes on only once the stored account
     * has a nonzero id; a failed fetch or a missing account ends it with an error and no screen
     * change.
     */
    public static void loadUserThenRoute(BaseActivity activity, ProgressDialog progressDialog) {
        Context context = activity.getApplicationContext();
        UserAccount user = AccountManager.getInstance(context).loadUser();
        if (user == null) {
            activity.showError(activity.getString(R.string.unknown_error));
            Crashlytics.log(Log.WARN, tag, "No user available after login step complete.");
            return;
        }

        // Both null and 0 count as a missing id, so an account saved with id 0 triggers a fetch.
        if (user.id == null || user.id == 0) {
            Crashlytics.log(Log.WARN, tag, "Missing user id, getting user...");
            ApiClient.getInstance(activity).fetchUser(new NonNullApiResult<UserAccount>(activity) {
                @Override
                public void handleValue(UserAccount user) {
                    // Saved before the recursive call so that its loadUser finds the fetched
                    // account instead of the old one.
                    AccountManager.getInstance(context).saveUser(user);
                    loadUserThenRoute(activity, progressDialog);
                }

                @Override
                public void onError(int statusCode, String message, Throwable ex) {
                    super.onError(statusCode, message, ex);
                    activity.showError(activity.getString(R.string.unknown_error));
                    Crashlytics.log(Log.WARN, tag, "Error while retrieving user. " + message);
                    if (ex != null) {
                        Crashlytics.logException(ex);
                    }
                }
            });
        } else {
            // The permission prompt does not hold up routing: panel routing starts straight after,
            // whatever the user answers.
            requestLocationPermission(activity);
            routeByPanelStatus(activity, progressDialog);
        }
    }

    public static void routeOnResume(BaseActivity activity, ProgressDialog progressDialog) {
        routeByPanelStatus(activity, progressDialog);
    }

    /**
     * Routes according to the status of the panel user.
     */
    private static void routeByPanelStatus(BaseActivity activity, ProgressDialog progressDialog) {
        // If panel user exists and is ACTIVE, we can just route to main activity.
        PanelUser user = DeviceIdentity.getPanelUser();
        // A cached ACTIVE panel user skips retrieveUserPanel; any other cached status is looked up
        // again.
        if (user != null && "ACTIVE".equals(user.getStatus())) {
            Intent intent = new Intent(activity, MainActivity.class);
            finishAndStart(activity, intent, progressDialog);
            return;
        }

        DeviceIdentity.retrieveUserPanel(activity, (currentUser, error) -> handlePanelUser(activity, progressDialog, currentUser, error));
    }

    private static void handlePanelUser(BaseActivity activity, ProgressDialog progressDialog, PanelUser currentUser, Throwable error) {
        // Only BadPanelsException redirects; any other error is logged and then falls through to
        // the status checks, so an error with a null user ends in the generic message.
        if (error != null) {
            Crashlytics.log(Log.WARN, tag, "Exception received while retrieving panel user.");
            Crashlytics.logException(error);
            if (error instanceof BadPanelsException) {
                Intent intent = new Intent(activity, LandingActivity.class);
                // Unlike the REGISTERED route below, which opens the same landing screen without
                // extras, this one carries a true "bad panels" extra.
                intent.putExtra("bad panels", true);
                finishAndStart(activity, intent, progressDialog);
                return;
            }
        }
        if (currentUser != null) {
            // Status is matched against four exact strings; INELIGIBLE shows an error and stays,
            // and any other status does nothing, leaving the screen and progress dialog as they
            // are.
            if ("REGISTERED".equals(currentUser.getStatus())) {
                Intent intent = new Intent(activity, LandingActivity.class);
                finishAndStart(activity, intent, progressDialog);
            } else if ("DEMOGRAPHIC".equals(currentUser.getStatus())) {
                Intent intent = DemographicActivity.createIntent(activity, false);
                finishAndStart(activity, intent, progressDialog);
            } else if ("ACTIVE".equals(currentUser.getStatus())) {
                Intent intent = new Intent(activity, MainActivity.class);
                finishAndStart(activity, intent, progressDialog);
            } else if ("INELIGIBLE".equals(currentUser.getStatus())) {
                activity.showError(activity.getString(R.string.unknown_error));
                Crashlytics.log(Log.WARN, tag, "Panel user is in ineligible state.");
            }
        } else {
            activity.showError(activity.getString(R.string.unknown_error));
        }
    }

    private static void finishAndStart(Activity activity, Intent intent, ProgressDialog progressDialog) {
        // The dialog is dismissed and this activity finished before the next one starts; finishing
        // leaves getIntent unchanged, so the launch intent is still read below.
        dismissAndFinish(activity, progressDialog);
        Intent currentIntent = activity.getIntent();
        forwardIntent(activity, currentIntent, intent);
    }

    private static void dismissAndFinish(Activity activity, ProgressDialog progressDialog) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        activity.finish();
    }

    private static void forwardIntent(Context context, Intent fromIntent, final Intent toIntent) {
        toIntent.setData(fromIntent.getData());
        // The mask keeps only FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and setFlags replaces whatever
        // flags toIntent had; a launch with NEW_TASK and LAUNCHED_FROM_HISTORY passes on just
        // LAUNCHED_FROM_HISTORY.
        toIntent.setFlags(fromIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        if (fromIntent.getComponent() != null && toIntent.getComponent() != null
                && fromIntent.getComponent().getClassName().equals(toIntent.getComponent().getClassName())) {
            // Restarting the same activity: start it without a transition animation
            toIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(toIntent);
    }

    private static void requestLocationPermission(final BaseActivity activity) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the system prompt is requested
            // directly with request code 1; when it says not, as on a first request or after a
            // permanent denial, the app's own dialog pointing to settings appears instead, at most
            // once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                        1);
            } else if (!permissionPrompted) {
                new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.location_nag_title)
                        .setMessage(activity.getString(R.string.location_nag_message, activity.getString(R.string.app_name)))
                        .setPositiveButton(R.string.location_nag_ok, (dialogInterface, which) ->
                                openAppSettings(activity, dialogInterface, which)).create().show();
                permissionPrompted = true;
            }
        }
    }

    private static void openAppSettings(BaseActivity activity, DialogInterface dialogInterface, int i) {
        // The intent targets this app's page in system settings, where the user can grant the
        // permission by hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
