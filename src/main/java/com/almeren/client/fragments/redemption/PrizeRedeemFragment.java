/*
 * Abstract base for prize-redemption screens. Subclasses build it with withPrize and
 * withTransitionName, and they provide redeemButton, progressDialog and the prize field. redeem
 * fetches the user first: a verified email leads to claimPrize, which posts a payout, and an
 * unverified one opens a dialog that can send a verification email. A successful claim deducts
 * points on the RedemptionActivity's panel user, sets RESULT_OK with the new total, and swaps in
 * PrizeClaimedFragment on the back stack. Every error path re-enables redeemButton and dismisses
 * the progress dialog.
 */
package com.almeren.client.fragments.redemption;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.almeren.client.activities.BaseActivity;
import com.almeren.client.activities.RedemptionActivity;
import com.almeren.client.charity.R;
import com.almeren.client.fragments.BaseFragment;
import com.almeren.client.fragments.dialogs.ConfirmDialogFragment;
import com.almeren.client.libs.net.callback.ResponseWrapper;
import com.almeren.client.model.PanelUser;
import com.almeren.client.model.Payout;
import com.almeren.client.model.Prize;
import com.almeren.client.model.UserAccount;
import com.almeren.client.net.ApiClient;
import com.almeren.client.net.BaseApiClient;
import com.almeren.client.net.callbacks.BaseApiResult;
import com.almeren.client.net.callbacks.NonNullApiResult;
import com.almeren.client.net.dto.PayoutDTO;
import com.almeren.client.util.AccountManager;

import java.net.HttpURLConnection;

public abstract class PrizeRedeemFragment extends BaseFragment {
    /**
     * Log tag for the Crashlytics messages below; it is static and so shared by all subclasses.
     */
    protected static String TAG;

    /**
     * Must be assigned before any request callback runs, because the error and dialog paths call
     * setEnabled on it.
     */
    protected Button redeemButton;
    /**
     * May be null; dismissProgress dismisses it and clears the reference.
     */
    protected ProgressDialog progressDialog;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Arguments must already exist. The current quantity is written into the arguments bundle
        // itself, which is then saved under "ARGUMENTS".
        Bundle args = getArguments();
        args.putInt("QUANTITY", this.quantity);
        outState.putBundle("ARGUMENTS", args);
    }

    /**
     * withPrize only stores the prize in the arguments, so this field must be set separately
     * before redeem, buildPayout or updateRedeemButtonText use it.
     */
    protected Prize prize;

    /**
     * Creates the argument bundle on first use and returns this, so builder calls can be chained.
     */
    protected final PrizeRedeemFragment withTransitionName(String transitionName) {
        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }
        this.getArguments().putString("TRANSITION_NAME", transitionName);

        return this;
    }

    protected final PrizeRedeemFragment withPrize(Prize prize) {
        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }
        this.getArguments().putSerializable("PRIZE", prize);

        return this;
    }

    /**
     * The view is passed through to later steps as the anchor for snackbars.
     */
    protected final void redeem(View view) {
        BaseApiClient apiClient = ApiClient.getInstance(this.getActivity());

        // The host must be a RedemptionActivity, or this cast throws.
        NonNullApiResult<UserAccount> userCallback = new NonNullApiResult<UserAccount>((RedemptionActivity) this.getActivity()) {
            @Override
            public final void handleValue(UserAccount val) {
                if (val.emailVerified) {
                    PrizeRedeemFragment.this.claimPrize(view);
                } else {
                    PrizeRedeemFragment.this.showVerifyEmailDialog(val, view);
                }
            }

            @Override
            public final void onError(int code, String message, Throwable t) {
                super.onError(code, message, t);
                // Only HTTP 500 shows the server-error text; any other failure code shows the
                // generic unknown-error text.
                if (code != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    PrizeRedeemFragment.this.showError(R.string.unknown_error);
                } else {
                    PrizeRedeemFragment.this.showError(R.string.server_error);
                }

                Crashlytics.log(Log.INFO, TAG, "Error received from server when redeeming a prize. Error code:" + code + "\tMessage:" + message);
                PrizeRedeemFragment.this.redeemButton.setEnabled(true);
                PrizeRedeemFragment.this.dismissProgress();
            }
        };

        apiClient.fetchUser(userCallback);
    }

    protected final void claimPrize(View coordinatorLayout) {
        BaseApiClient apiClient = ApiClient.getInstance(this.getActivity());
        // The payout combines the locally stored account (name, address, mileage number) with the
        // activity's panel user ids, and both must be non-null.
        Payout payout = buildPayout();
        // Quantity is captured now, so the local deduction in onSuccess uses the same count that
        // was sent to the server.
        int q = quantity;

        BaseApiResult cb =
                new BaseApiResult((BaseActivity) this.getActivity()) {
                    @Override
                    public final void onError(int code, String message, Throwable t) {
                        super.onError(code, message, t);
                        Crashlytics.log(Log.ERROR, TAG, "Error claiming prize");
                        Snackbar.make(coordinatorLayout, R.string.prize_verify_error_claiming, Snackbar.LENGTH_LONG)
                                .show();
                        PrizeRedeemFragment.this.redeemButton.setEnabled(true);
                        PrizeRedeemFragment.this.dismissProgress();
                    }

                    @Override
                    public final void onSuccess(Object response) {
                        // If the fragment is detached when the response arrives, nothing happens:
                        // no local deduction, no result and no navigation.
                        if (PrizeRedeemFragment.this.isAdded()) {
                            RedemptionActivity activity = (RedemptionActivity) PrizeRedeemFragment.this.getActivity();
                            Prize prize = PrizeRedeemFragment.this.prize;
                            // Sets the activity's public prizeRedeemed flag before the points are
                            // deducted.
                            activity.prizeRedeemed = true;
                            // Points are deducted locally by the cost of the quantity claimed. For
                            // example, 500 points and 2 at a cost of 200 leave 100, which is
                            // returned as NEW_POINT_TOTAL.
                            activity.panelUser.setPoints(activity.panelUser.getPoints() - prize.getCost() * q);
                            // The new total is narrowed to int for the extra.
                            activity.setResult(
                                    Activity.RESULT_OK,
                                    new Intent()
                                            .putExtra("PRIZE_REDEEMED", true)
                                            .putExtra("NEW_POINT_TOTAL", (int) activity.panelUser.getPoints()));

                            PrizeRedeemFragment.this.dismissProgress();
                            FragmentManager manager = PrizeRedeemFragment.this.getFragmentManager();
                            // The email comes from the stored account; if it is null or empty,
                            // PrizeClaimedFragment falls back to its default wording.
                            PrizeClaimedFragment nextFragment = PrizeClaimedFragment.newInstance(PrizeRedeemFragment.this.prize, AccountManager.getInstance(PrizeRedeemFragment.this.getActivity()).loadUser().email);
                            // The entry is named "TO_CLAIMED", and PrizeClaimedFragment's Redeem
                            // more pops back past it to "LIST_TO_VERIFY".
                            manager.beginTransaction()
                                    .replace(R.id.redemption_container, nextFragment, "PRIZE_CLAIMED")
                                    .addToBackStack("TO_CLAIMED")
                                    .commit();
                        }
                    }
                };

        // The request runs asynchronously, and its outcome arrives through cb wrapped in
        // ResponseWrapper.
        apiClient.api.redeemPrize(payout.getPanelUserId(), payout.getPrizeId(), new PayoutDTO().fromPayout(payout), q)
                .enqueue(new ResponseWrapper(cb));
    }

    protected final void showVerifyEmailDialog(UserAccount account, View coordinatorLayout) {
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newVerifyEmailInstance();
        // The dialog's boolean answer is forwarded, together with the dialog itself, so
        // onEmailVerified can dismiss it.
        dialog.listener = result -> PrizeRedeemFragment.this.onEmailVerified(dialog, coordinatorLayout, account, result);
        dialog.show(getFragmentManager(), "verify_email_dialog");
    }

    private void onEmailVerified(
            final ConfirmDialogFragment dialog,
            final View coordinatorLayout,
            final UserAccount account,
            boolean result) {
        if (result) {
            BaseApiClient apiClient = ApiClient.getInstance(this.getActivity());
            BaseApiResult cb = new BaseApiResult((BaseActivity) this.getActivity()) {
                @Override
                public final void onError(int code, String message, Throwable t) {
                    super.onError(code, message, t);
                    // The dialog is dismissed on both outcomes, but the error text is shown only
                    // while the fragment is attached, because getString needs a host.
                    dialog.dismiss();

                    if (PrizeRedeemFragment.this.isAdded()) {
                        PrizeRedeemFragment.this.showError(R.string.server_error);
                    }
                }

                @Override
                public final void onSuccess(Object response) {
                    dialog.dismiss();
                    if (PrizeRedeemFragment.this.isAdded()) {
                        Snackbar.make(coordinatorLayout,
                                PrizeRedeemFragment.this.getString(R.string.verification_email_sent, account.email),
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            };
            // Asks the server to send the verification email; the user must verify and redeem
            // again.
            apiClient.api.sendVerificationEmail().enqueue(new ResponseWrapper(cb));
        } else {
            dialog.dismiss();
        }
        // Runs right away for either answer, without waiting for the email request, so the user
        // can retry at once.
        this.redeemButton.setEnabled(true);
        this.dismissProgress();
    }

    /**
     * Every field is read at call time, so the payout reflects the stored account when the request
     * is made.
     */
    protected final Payout buildPayout() {
        UserAccount userAccount = AccountManager.getInstance(this.getActivity()).loadUser();
        RedemptionActivity activity = (RedemptionActivity) this.getActivity();
        PanelUser panelUser = activity.panelUser;
        Prize prize = this.prize;
        return new Payout()
                .setPrize(prize)
                .setPrizeId(prize.getId())
                .setPanelId(panelUser.getPanelId())
                .setPanelUserId(panelUser.getId())
                .setFirstName(userAccount.firstName)
                .setLastName(userAccount.lastName)
                .setEmail(userAccount.email)
                .setStreet1(userAccount.street1)
                .setStreet2(userAccount.street2)
                .setCity(userAccount.city)
                .setState(userAccount.state)
                .setZipCode(userAccount.zipCode)
                .setMileageNumber(userAccount.mileageNumber);
    }

    // Prize type 1 is a sweepstakes entry.
    protected final void updateRedeemButtonText() {
        // Any type other than sweepstakes shows the claim-prize label.
        if (this.prize.getType() != Prize.TYPE_SWEEPSTAKES) {
            this.redeemButton.setText(R.string.prize_verify_claim_prize);
        } else {
            this.redeemButton.setText(R.string.prize_verify_enter_sweepstakes);
        }
    }

    /**
     * Clearing the reference makes repeated calls from several callbacks do nothing after the
     * first.
     */
    protected final void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    protected final void setDialogMessage(String message, String title) {
        // Stores message then title as a two-element array. Arguments must already exist.
        this.getArguments().putStringArray("DIALOG_MESSAGE", new String[]{message, title});
    }

    /**
     * Number of units claimed. It multiplies the prize cost in the local deduction and is sent
     * with the redeem request.
     */
    protected int quantity = 1;
}
