package com.almeren.client.android;

import android.app.ProgressDialog;
import android.content.Context;

import com.almeren.client.android.persistent.PlacedAgent;
import com.almeren.client.android.persistent.logging.PlacedLogger;

/**
 * Handles a config fetch by showing the opt-in dialog with the fetched config and the manager's
 * version.
 */
final class EulaManager$2 implements ResultCallback {
    final EulaManager manager;
    final ProgressDialog val$pdialog;
    final Context val$context;
    final PlacedAgent.ShowOptInDialogCallback val$callback;

   EulaManager$2(EulaManager manager, ProgressDialog dialog, Context context, PlacedAgent.ShowOptInDialogCallback callback) {
        this.manager = manager;
        this.val$pdialog = dialog;
        this.val$context = context;
        this.val$callback = callback;
    }

    @Override
    final public void onSuccess(Object result) {
        EulaConfig eulaConfig = (EulaConfig)result;
        this.val$pdialog.dismiss();
        (new OptInDialog(this.val$context, eulaConfig, manager.themeColor, this.val$callback)).show();
    }

    @Override
    final public void onFailure(Throwable throwable) {
        this.val$pdialog.dismiss();
        PlacedLogger.error(EulaManager.logTag, "Error fetching EulaConfig", throwable);
        // No dialog is shown on failure, so a non-null callback is posted directly.
        if(this.val$callback != null) {
            PlacedAgentCore.postOptInCallback(this.val$callback);
        }
    }
}
