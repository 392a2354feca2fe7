/*
 * Finds the device's panel user through a chain of API callbacks and keeps it in a static field
 * backed by ObjectCache. retrieveUserPanel either starts the full chain, fetching the profile,
 * then the panel-user list, then a search when the list is empty, and finally a status fetch or
 * update, or just updates the already known panel user. Each link is a callback field of
 * PanelUserRetriever that starts the next request, and the chain ends by handing the caller
 * getPanelUser() together with an error or null. updatePanelStatus re-sends the current panel user
 * with its flag set to true.
 */
package com.almeren.client.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.charity.R;
import com.almeren.client.exceptions.BadPanelsException;
import com.almeren.client.exceptions.NoPanelUserException;
import com.almeren.client.libs.net.callback.ListCallback;
import com.almeren.client.locale.LocaleUtils;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.PanelUserAndPanel;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.BaseApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.net.callbacks.NonNullApiResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceIdentity {

  private static final String logTag = "";

  /**
   * In-memory panel user; getPanelUser fills it from ObjectCache when it is null, and setPanelUser
   * keeps the cache in step.
   */
  private static PanelUser currentPanelUser;

  /**
   * Receives getPanelUser() even on error, so a user cached earlier can arrive together with a
   * non-null error.
   */
  public interface PanelUserCallback {
    void onPanelUserRetrieved(PanelUser panelUser, Throwable error);
  }

  /**
   * updatePanelStatus reports success by calling onError with null.
   */
  public interface ErrorCallback {
    void onError(Throwable error);
  }

  /**
   * One retriever serves one retrieval; its callbacks refer to one another through fields that are
   * read only when a response arrives, after the constructor has assigned them all.
   */
  static final class PanelUserRetriever {
    private final BaseActivity activity;

    final Context context;
    private final PanelUserCallback callback;

    Throwable panelError;

    /**
     * Set by profileCallback and read later by panelUsersCallback and the search request, so the
     * chain must start with the profile fetch.
     */
    UserAccount profile;

    NonNullApiResult<UserAccount> profileCallback;
    BaseApiResult<List<PanelUser>> panelUsersCallback;
    BaseApiResult<List<PanelUserAndPanel>> searchCallback;
    BaseApiResult<PanelUser> updateCallback;
    BaseApiResult<PanelUser> statusCallback;

    public PanelUserRetriever(BaseActivity activity, PanelUserCallback callback) {
      this.activity = activity;
      this.context = activity.getApplicationContext();
      this.callback = callback;

      profileCallback = new NonNullApiResult<UserAccount>(this.activity) {
        @Override
        public void handleValue(UserAccount userAccount) {
          AccountManager accountManager = AccountManager.getInstance(context);
          // A stored account is merged with the fetched one so local fields survive; otherwise the
          // fetched account is used as is.
          if (accountManager.loadUser() != null) {
            profile = UserAccount.merge(accountManager.loadUser(), userAccount);
          } else {
            profile = userAccount;
          }

          accountManager.saveUser(profile);

          BaseApiClient apiClient = ApiClient.getInstance(context);
          // Panel users are requested only after the profile has been merged and saved.
          apiClient.api.getPanelUsers().enqueue(new ListCallback(panelUsersCallback));
        }

        @Override
        public void onError(int reason, String errorMessage, Throwable error) {
          super.onError(reason, errorMessage, error);
          Crashlytics.log(Log.ERROR, logTag, "Error downloading user: " + errorMessage);
          Crashlytics.logException(error);
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), error);
        }
      };

      panelUsersCallback = new BaseApiResult<List<PanelUser>>(this.activity) {
        @Override
        public void onSuccess(List<PanelUser> result) {
          // The list is stored on the profile even when it is null.
          profile.panelUsers = result;

          if (result != null) {
            // An empty list triggers a search by the profile's email and phone, with the platform
            // string and the device locale.
            if (result.size() == 0) {
              BaseApiClient apiClient = ApiClient.getInstance(context);
              String username = profile.email;
              String phone = profile.phone;
              String locale = LocaleUtils.getLocale(context).toString();
              apiClient.api.searchPanelUsers(username, phone, "ANDROID", locale)
                  .enqueue(new ListCallback(searchCallback));
            } else {
              String logMessage = String.format(Locale.US,
                  "Found %d panel users for user %s.",
                  result.size(), profile.identifier);
              Crashlytics.log(Log.INFO, logTag, logMessage);

              // When default_panels is non-empty, the first panel user in server order whose panel
              // id is listed wins, with no fallback to EmailValidator; e.g. defaults [A] and users
              // on panels [B, A] select the second, while [B] alone selects none and gives
              // BadPanelsException.
              List<String> defaultPanels = Arrays.asList(context.getResources().getStringArray(R.array.default_panels));
              PanelUser selectedPanelUser = null;
              if (!defaultPanels.isEmpty()) {
                for (PanelUser panelUser : result) {
                  if (defaultPanels.contains(panelUser.getPanelId())) {
                    selectedPanelUser = panelUser;
                    break;
                  }
                }
              } else {
                selectedPanelUser = EmailValidator.selectPreferredUser(result);
              }

              if (selectedPanelUser != null) {
                // An ACTIVE user is only re-fetched for its current state; any other status goes
                // through updatePanelUser with false.
                if ("ACTIVE".equals(selectedPanelUser.getStatus())) {
                  ApiClient.getInstance(context)
                      .fetchPanelUser(selectedPanelUser.getId(), statusCallback);
                } else {
                  ApiClient.getInstance(context)
                      .updatePanelUser(selectedPanelUser, false, updateCallback);
                }
              } else {
                panelError = new BadPanelsException("No possible panel user found");
                callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), panelError);
              }
            }
          } else {
            callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), new NoPanelUserException("No panel users received"));
          }
        }

        @Override
        public void onError(int reason, String errorMessage, Throwable error) {
          super.onError(reason, errorMessage, error);
          Crashlytics.log(Log.ERROR, logTag, "Error getting panel users: " + errorMessage);
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), error);
        }
      };

      searchCallback = new BaseApiResult<List<PanelUserAndPanel>>(this.activity) {
        @Override
        public void onSuccess(List<PanelUserAndPanel> response) {
          Crashlytics.log(Log.INFO, logTag, "Got " + response.size() +
              " panel users from search endpoint. Joining the first one by default.");

          if (response.size() > 0) {
            // The search returns panel-user/panel pairs, and only the panel users are passed on to
            // selectPreferredUser.
            List<PanelUser> usersFromSearch = new ArrayList<>(response.size());
            for (PanelUserAndPanel panelUserAndPanel : response) {
              usersFromSearch.add(panelUserAndPanel.panelUser);
            }

            PanelUser newPanelUser = EmailValidator.selectPreferredUser(usersFromSearch);

            ApiClient apiClient = ApiClient.getInstance(context);
            apiClient.updatePanelUser(newPanelUser, false, updateCallback);
          } else {
            Crashlytics.log(Log.ERROR, logTag, "Panel user search returned no panel users.");
            callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), new NoPanelUserException("Panel user search returned no panel users."));
          }
        }

        @Override
        public void onError(int reason, String errorMessage, Throwable error) {
          super.onError(reason, errorMessage, error);
          Crashlytics.log(Log.ERROR, logTag, "Error searching for panel users: " + errorMessage);
          Crashlytics.logException(error);
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), error);
        }
      };

      updateCallback = new BaseApiResult<PanelUser>(this.activity) {
        @Override
        public void onSuccess(PanelUser panelUser) {
          // A null result keeps the previous panel user, but the callback still gets a null error.
          if (panelUser != null) {
            setPanelUser(panelUser);
          }
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), null);
        }

        @Override
        public void onError(int reason, String errorMessage, Throwable error) {
          super.onError(reason, errorMessage, error);
          Crashlytics.log(Log.ERROR, logTag, "Error updating panel user: " + errorMessage);
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), error);
        }
      };

      statusCallback = new BaseApiResult<PanelUser>(this.activity) {
        @Override
        public void onSuccess(PanelUser panelUser) {
          if (panelUser != null) {
            setPanelUser(panelUser);
          }
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), null);
        }

        @Override
        public void onError(int reason, String errorMessage, Throwable error) {
          super.onError(reason, errorMessage, error);
          Crashlytics.log(Log.ERROR, logTag, "Failure getting panel user " + errorMessage);
          callback.onPanelUserRetrieved(DeviceIdentity.getPanelUser(), error);
        }
      };
    }
  }

  /**
   * Process-wide flag: the first retrieval always runs the full chain, and later ones do so only
   * while no in-memory panel user exists.
   */
  private static boolean firstRetrieval = true;
  public static void retrieveUserPanel(BaseActivity activity, PanelUserCallback callback) {
    PanelUserRetriever panelRetriever = new PanelUserRetriever(activity, callback);
    ApiClient apiClient = ApiClient.getInstance(panelRetriever.context);
    if (firstRetrieval || currentPanelUser == null) {
      // The flag is cleared before the request, so a failed first run is not repeated in full
      // unless currentPanelUser is still null.
      firstRetrieval = false;
      Crashlytics.log(Log.DEBUG, logTag, "First time retrieving panel user");
      apiClient.fetchUser(panelRetriever.profileCallback);
    } else {
      apiClient.updatePanelUser(DeviceIdentity.getPanelUser(), false, panelRetriever.updateCallback);
    }
  }

  public static void updatePanelStatus(final BaseActivity activity, final ErrorCallback errorCallback) {
    ApiClient apiClient = ApiClient.getInstance(activity.getApplicationContext());
    // This reads the field directly, so a panel user held only in ObjectCache and not yet loaded
    // by getPanelUser counts as missing.
    if (currentPanelUser == null) {
      NoPanelUserException noPanelUserException = new NoPanelUserException("No panel user found when attempting to update status after demographics.");
      Crashlytics.logException(noPanelUserException);
      errorCallback.onError(noPanelUserException);
      return;
    }

    PanelUser panelUser = DeviceIdentity.getPanelUser();
    // Same update call as the retrieval chain but with the flag set to true; success is reported
    // as onError(null).
    apiClient.updatePanelUser(panelUser, true, new BaseApiResult<PanelUser>(activity) {
      @Override
      public void onSuccess(PanelUser result) {
        if (result != null) {
          setPanelUser(result);
        }
        errorCallback.onError(null);
      }

      @Override
      public void onError(int reason, String errorMessage, Throwable error) {
        super.onError(reason, errorMessage, error);
        Crashlytics.log(Log.ERROR, logTag, "Error updating panel user: " + errorMessage);
        errorCallback.onError(error);
      }
    });
  }

  public static PanelUser getPanelUser() {
    // Lazily loads from ObjectCache; when the cache holds nothing, setPanelUser(null) runs and
    // saves null again on each such call.
    if (currentPanelUser == null) {
      setPanelUser((PanelUser) ObjectCache.getInstance().value);
    }
    return currentPanelUser;
  }

  public static void setPanelUser(PanelUser panelUser) {
    currentPanelUser = panelUser;
    // The cache is written only when the value is null or differs from what it holds, so an equal
    // user is not saved again.
    if (currentPanelUser == null || !currentPanelUser.equals(ObjectCache.getInstance().value)) {
      ObjectCache.getInstance().save(panelUser);
    }
  }
}
