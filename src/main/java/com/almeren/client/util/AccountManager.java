/*
 * Keeps the signed-in account in two SharedPreferences files and the SDK helper, and drives SDK
 * registration and login on background tasks. A login runs loginAsync, then ensureUserCreated
 * (EULA check, cached-config shortcut, otherwise background registration), then loginSdk, which
 * logs in and either saves the account or wipes it. Saving also goes through ensureUserCreated
 * before persistUser writes the fields, so persisting needs a started SDK. loadUser rebuilds the
 * account only while the has-account flag in the "Sewichi" file is true, and loadUserAsync merges
 * a server copy into it.
 */
package com.almeren.client.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.android.EulaManager;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.RegisterUserResult;
import com.almeren.client.android.persistent.PlacedSdkHelper;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;

public class AccountManager {
  private static final String logTag = "";

  /**
   * Holds the application context, so the singleton keeps no activity alive.
   */
  public final Context appContext;
  private static AccountManager instance;

  /**
   * The first caller's context creates the instance; later calls return that same object whatever
   * context they pass, and a null context fails here with a NullPointerException before the
   * constructor's own check runs.
   */
  public static AccountManager getInstance(Context context) {
    if (instance == null) {
      instance = new AccountManager(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Constructs a new AccountManager object.
   *
   * @param context The application context. This can be an activity or service context.
   */
  private AccountManager(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Must have a non-null context.");
    }
    appContext = context.getApplicationContext();
  }

  /** Registers the user with the SDK on the provided context. */
  public static void initSdk(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Must pass a non-null Context.");
    }
    // Unlike createUser below, this passes false as the last argument and ignores the returned
    // RegisterUserResult.
    PlacedAgentCore.registerUser(context, null, false);
  }

  /** Starts the SDK but does not call login. */
  public final void ensureUserCreated(final ResultCallback<Boolean> callback) {
    // Without an accepted EULA the callback gets false on the calling thread and no registration
    // is attempted.
    if (!isEulaAccepted(appContext)) {
      if (callback != null) {
        callback.onResult(false);
      }
      return;
    }

    // A cached config counts as an already started SDK: the callback gets true right away on the
    // calling thread and no background task is created.
    if (PlacedAgentCore.hasCachedConfig(appContext)) {
      if (callback != null) {
        callback.onResult(true);
      }
      return;
    }

    Crashlytics.log(Log.DEBUG, logTag, "createUserAsync: Starting SDK");
    // Registration runs in doInBackground on a worker thread, and onPostExecute hands the result
    // to the callback on the main thread.
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return createUser();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        if (result) {
          Crashlytics.log(Log.DEBUG, logTag, "createUserAsync: User created");
        }
        if (callback != null) {
          callback.onResult(result);
        }
      }

      private Boolean createUser() {
        // Starting at USER_NOT_CREATED means a thrown IllegalStateException yields false; only
        // SDK_STARTED counts as success, and any other result also gives false.
        RegisterUserResult result = RegisterUserResult.USER_NOT_CREATED;
        try {
          result = PlacedAgentCore.registerUser(appContext, null, true);
        } catch (IllegalStateException e) {
          Crashlytics.log(Log.ERROR, logTag, "Unable to ensure user created.");
        }
        return (result == RegisterUserResult.SDK_STARTED);
      }
    }.execute((Void) null);
  }

  /**
   * Creates the user on the SDK and logs in the user. This call is NOT synchronous and will return
   * immediately.
   *
   * @param userAccount The {@link UserAccount}
   * @param callback    The login result will be sent to this callback, if not null.
   */
  public final void loginAsync(final UserAccount userAccount, final ResultCallback<Boolean> callback) {
    // Login only starts after ensureUserCreated reports; its false (no EULA, failed registration)
    // reaches loginSdk and ends as a false login result.
    ensureUserCreated(success -> loginSdk(userAccount, callback, success));
  }

  /**
   * Logs in the user on the SDK. This call is NOT synchronous and will return immediately.
   * If the SDK has not been started, it will not log in.
   */
  private void loginSdk(
      final UserAccount account, final ResultCallback<Boolean> callback, Boolean sdkStarted) {
    // Without a started SDK the login fails.
    if (!sdkStarted) {
      // The stored account is left as it is when the SDK never started; only a failed login
      // attempt below clears it.
      if (callback != null) {
        callback.onResult(false);
      }
      return;
    }

    new AsyncTask<Void, Void, Boolean>() {

      @Override
      protected void onPreExecute() {
        // onPreExecute runs on the thread that calls execute, so these IllegalArgumentExceptions
        // propagate to that caller, the background step never runs and the callback is not called.
        String identifier = account.identifier;
        String password = account.password;
        if (identifier == null || identifier.isEmpty()) {
          throw new IllegalArgumentException("Identifier must non-null and non-empty.");
        } else if (password == null || password.isEmpty()) {
          throw new IllegalArgumentException("Identifier and password must both be non-null and non-empty.");
        }
      }

      @Override
      protected void onPostExecute(Boolean isSuccess) {
        if (callback != null) {
          callback.onResult(isSuccess);
        }
      }

      @Override
      protected Boolean doInBackground(Void... voids) {
        // An uninitialized agent is treated as a failed login without calling logIn.
        PlacedAgentCore agentCore = PlacedAgentCore.getInstance(appContext);
        boolean isSuccess;
        if (agentCore.isInitialized()) {
          agentCore.logIn(account.identifier, account.password);
          // Success is read back from isLoggedIn after the attempt rather than from logIn itself.
          isSuccess = agentCore.isLoggedIn();
        } else {
          isSuccess = false;
        }

        if (isSuccess) {
          // saveUser checks the SDK through ensureUserCreated again before persisting, so the
          // account fields may be written after this task has already returned.
          saveUser(account);

          final String sharedPreferenceName = "global_preferences";
          appContext.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE).edit()
                  .putBoolean("sample_survey_completed", true)
                  .apply();
        } else {
          // A failed login wipes the stored account, including every key in global_preferences,
          // not just the account keys.
          saveUser(null);
        }
        return isSuccess;
      }
    }.execute((Void) null);
  }

  /**
   * Saves the user account.
   *
   * @param userAccount The user account.
   */
  public final void saveUser(UserAccount userAccount) {
    // Passing false makes the save go through ensureUserCreated first.
    saveUser(userAccount, false);
  }

  /**
   * Saves the user account.
   *
   * @param userAccount The user account.
   * @param sdkStarted true if the SDK is already started, otherwise false.
   */
  public final void saveUser(UserAccount userAccount, boolean sdkStarted) {
    // Account fields live in global_preferences, while the "Sewichi" file holds only the
    // has-account flag that loadUser checks first.
    SharedPreferences globalPrefs = appContext.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
    SharedPreferences sdkPrefs = appContext.getSharedPreferences("Sewichi", Context.MODE_PRIVATE);

    // Null means sign-out: SDK helper data and all of global_preferences are cleared, the flag
    // turns false and a backup pass is requested.
    if (userAccount == null) {
      PlacedSdkHelper.clear(appContext);
      globalPrefs.edit().clear().apply();
      sdkPrefs.edit().putBoolean("sdk_sewichi_has_account", false).apply();
      new BackupManager(appContext).dataChanged();
      return;
    }

    // Persisting is deferred through this callback so it only happens once the SDK state is known.
    ResultCallback<Boolean> persistCallback = success -> persistUser(userAccount, globalPrefs, sdkPrefs, success);

    // With sdkStarted true the fields are written synchronously on the caller's thread; otherwise
    // they are written whenever ensureUserCreated reports.
    if (sdkStarted) {
      persistCallback.onResult(true);
    } else {
      // Ensure the SDK is started.
      ensureUserCreated(persistCallback);
    }
 }

  /**
   * Throws IllegalStateException when the SDK is not started, which happens when ensureUserCreated
   * reports false; the exception is then raised inside that callback.
   */
  private void persistUser(
          UserAccount userAccount,
          SharedPreferences globalPrefs,
          SharedPreferences sdkPrefs,
          Boolean sdkStarted) {
    if (!sdkStarted) {
      throw new IllegalStateException("Unable to set the user before starting the SDK.");
    }

    // Update the SDK's sessionKey and appKey
    PlacedSdkHelper.setAppKey(appContext, userAccount.identifier);
    // The identifier always replaces the app key, but a null password keeps the previous session
    // key.
    if (userAccount.password != null) {
      PlacedSdkHelper.setSessionKey(appContext, userAccount.password);
    }

    // Update the account properties.
    SharedPreferences.Editor editor = globalPrefs.edit()
            .putString("sdk_email", userAccount.email)
            .putString("sdk_first_name", userAccount.firstName)
            .putString("sdk_last_name", userAccount.lastName)
            .putString("sdk_street1", userAccount.street1)
            .putString("sdk_street2", userAccount.street2)
            .putString("sdk_city", userAccount.city)
            .putString("sdk_state", userAccount.state)
            .putString("sdk_zip_code", userAccount.zipCode)
            .putString("sdk_mileage_number", userAccount.mileageNumber);

    // For boxed fields a null removes the key rather than writing a default, so loadUser can tell
    // unset from false; putString with null likewise removes a string key.
    if (userAccount.id != null) {
      editor.putInt("sdk_id", userAccount.id);
    } else {
      editor.remove("sdk_id");
    }

    if (userAccount.emailOptIn != null) {
      editor.putBoolean("sdk_email_opted_in", userAccount.emailOptIn);
    } else {
      editor.remove("sdk_email_opted_in");
    }

    if (userAccount.emailVerified != null) {
      editor.putBoolean("sdk_email_verified", userAccount.emailVerified);
    } else {
      editor.remove("sdk_email_verified");
    }

    if (userAccount.loggedIn != null) {
      editor.putBoolean("sdk_client_logged_in", userAccount.loggedIn);
    } else {
      editor.remove("sdk_client_logged_in");
    }

    editor.apply();

    // The has-account flag is set after the fields are queued, and loadUser returns nothing until
    // it is true.
    sdkPrefs.edit().putBoolean("sdk_sewichi_has_account", true).apply();

    // A null id becomes the string "null" here.
    Crashlytics.setUserIdentifier(String.valueOf(userAccount.id));
    new BackupManager(appContext).dataChanged();
  }

  /**
   * Refreshes the stored account in the background: GET user/me, merged into the stored copy and
   * saved. The callback, if not null, gets the saved account, or null on failure.
   */
  public final void loadUserAsync(final ResultCallback<UserAccount> callback) {
    ApiClient.getInstance(appContext).fetchUser(new BaseApiResult<UserAccount>() {
      @Override
      public void onSuccess(UserAccount fetched) {
        UserAccount stored = loadUser();
        UserAccount user = null;
        // Merging needs both copies: when nothing is stored (signed out) the fetched account is
        // dropped and the callback gets null even though the request succeeded.
        if (fetched != null && stored != null) {
          user = UserAccount.merge(stored, fetched);
          // Saving through saveUser means the merged account is persisted only once
          // ensureUserCreated reports a started SDK.
          saveUser(user);
        }
        if (callback != null) {
          callback.onResult(user);
        }
      }

      @Override
      public void onError(int statusCode, String userMsg, Throwable cause) {
        super.onError(statusCode, userMsg, cause);
        Crashlytics.log(Log.WARN, logTag, "loadUserAsync: unable to refresh user. " + userMsg);
        if (callback != null) {
          callback.onResult(null);
        }
      }
    });
  }

  /**
   * Returns null unless the has-account flag is true and the SDK helper still has an app key.
   */
  public final UserAccount loadUser() {
    SharedPreferences sdkPrefs = appContext.getSharedPreferences("Sewichi", Context.MODE_PRIVATE);
    boolean hasAccount = sdkPrefs.getBoolean("sdk_sewichi_has_account", false);
    UserAccount userAccount = null;

    if (hasAccount) {
      SharedPreferences globalPrefs = appContext.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
      String identifier = PlacedSdkHelper.getAppKey(appContext);

      if (identifier != null) {
        String email = globalPrefs.getString("sdk_email", null);
        userAccount = new UserAccount();
        // A missing id comes back as 0, not null, unlike the boolean fields below.
        userAccount.id = globalPrefs.getInt("sdk_id", 0);
        userAccount.identifier = identifier;
        userAccount.email = email;
        // The session key is returned as the password only when an email is stored.
        userAccount.password = (email != null) ? PlacedSdkHelper.getSessionKey(appContext) : null;
        userAccount.firstName = globalPrefs.getString("sdk_first_name", null);
        userAccount.lastName = globalPrefs.getString("sdk_last_name", null);
        // Checking contains first restores null for an unset key instead of false.
        userAccount.emailVerified = (globalPrefs.contains("sdk_email_verified")) ? globalPrefs.getBoolean("sdk_email_verified", false) : null;
        userAccount.emailOptIn = (globalPrefs.contains("sdk_email_opted_in")) ? globalPrefs.getBoolean("sdk_email_opted_in", false) : null;
        userAccount.street1 = globalPrefs.getString("sdk_street1", null);
        userAccount.street2 = globalPrefs.getString("sdk_street2", null);
        userAccount.city = globalPrefs.getString("sdk_city", null);
        userAccount.state = globalPrefs.getString("sdk_state", null);
        userAccount.zipCode = globalPrefs.getString("sdk_zip_code", null);
        userAccount.mileageNumber = globalPrefs.getString("sdk_mileage_number", null);
        userAccount.loggedIn = (globalPrefs.contains("sdk_client_logged_in")) ? globalPrefs.getBoolean("sdk_client_logged_in", false) : null;
      }
    }
    return userAccount;
  }

  public static boolean isEulaAccepted(Context context) {
    return EulaManager.isAcceptedFor(context);
  }

  /**
   * Used both for Boolean outcomes and for UserAccount results, which may be null on failure.
   */
  public interface ResultCallback<T> {
    void onResult(T result);
  }
}
