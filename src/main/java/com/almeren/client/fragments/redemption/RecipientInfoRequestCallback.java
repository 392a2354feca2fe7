/*
 * Handles the result of the user update sent from PrizeRecipientInfoFragment. On error it
 * re-enables the fragment's redeem button and closes its progress dialog, then shows either an
 * e-mail-already-claimed dialog for HTTP 409 or a general server error. On success it merges the
 * submitted account into the stored user and continues the fragment's redemption.
 */
package com.almeren.client.fragments.redemption;

import android.content.DialogInterface;

import com.almeren.client.activities.BaseActivity;
import com.almeren.client.charity.R;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.util.AccountManager;

import java.net.HttpURLConnection;

final class RecipientInfoRequestCallback extends BaseApiResult {

  final PrizeRecipientInfoFragment recipientInfoFragment;
  final AccountManager accountManager;
  /**
   * The exact account that was sent; it is merged into storage only after the server accepts it.
   */
  final UserAccount userAccount;

  RecipientInfoRequestCallback(PrizeRecipientInfoFragment recipientInfoFragment, BaseActivity activity, AccountManager accountManager, UserAccount userAccount) {
    super(activity);
    this.recipientInfoFragment = recipientInfoFragment;
    this.accountManager = accountManager;
    this.userAccount = userAccount;
  }

  @Override
  public final void onError(int statusCode, String message, Throwable throwable) {
    // The base class handles the error first, and then the fragment's own UI is restored.
    super.onError(statusCode, message, throwable);
    recipientInfoFragment.redeemButton.setEnabled(true);
    recipientInfoFragment.dismissProgress();
    // 409: the e-mail address already belongs to another account
    if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
      new android.support.v7.app.AlertDialog.Builder(recipientInfoFragment.getActivity())
          .setTitle(R.string.error_email_claimed_title)
          .setMessage(R.string.error_email_claimed_message)
          .setPositiveButton(R.string.dismiss, (dialog, which) -> onErrorDialogDismiss(dialog, which))
          .create()
          .show();
    } else {
      recipientInfoFragment.showError(R.string.server_error);
    }
  }

  @Override
  public final void onSuccess(Object response) {
    accountManager.saveUser(UserAccount.merge(accountManager.loadUser(), userAccount));
    // The zip code input is passed as the view argument to redeem.
    recipientInfoFragment.redeem(recipientInfoFragment.zipCodeInput);
  }

  /**
   * Does nothing extra; the dialog closes on its own when the button is pressed.
   */
  private static void onErrorDialogDismiss(DialogInterface dialog, int which) {
  }
}
