package com.almeren.client.android;

import android.app.ProgressDialog;
import android.content.Context;

import com.almeren.client.android.persistent.PlacedAgent;
import com.almeren.client.android.persistent.logging.PlacedLogger;

/**
 * Handles a user EULA fetch. It closes the progress dialog first. It then deregisters a user whose
 * stored choice is DECLINED, or otherwise shows the opt-in dialog.
 */
final class EulaManager$1 implements ResultCallback {
    final EulaManager manager;
    final ProgressDialog val$pdialog;
    final Context val$context;
    final PlacedAgent.ShowOptInDialogCallback val$callback;

   EulaManager$1(EulaManager manager, ProgressDialog dialog, Context context, PlacedAgent.ShowOptInDialogCallback callback) {
        this.manager = manager;
        this.val$pdialog = dialog;
        this.val$context = context;
        this.val$callback = callback;
    }

    @Override
    final public void onSuccess(Object result) {
        EulaModel model = (EulaModel)result;
        this.val$pdialog.dismiss();
        if(model.eulaOptIn.state == EulaManager.OptInStatus.DECLINED) {
            PlacedAgent.deregisterUser(this.val$context);
            if(this.val$callback != null) {
                PlacedAgentCore.postOptInCallback(this.val$callback);
            }
        } else {
            (new OptInDialog(this.val$context, model.eula, manager.themeColor, this.val$callback)).show();
        }
    }

    @Override
    final public void onFailure(Throwable throwable) {
        this.val$pdialog.dismiss();
        PlacedLogger.error(EulaManager.logTag, "Error fetching UserEula", throwable);
        // The callback may be null. When present it is still posted, so the caller hears back even
        // though no dialog appears.
        if(this.val$callback != null) {
            PlacedAgentCore.postOptInCallback(this.val$callback);
        }
    }
}
