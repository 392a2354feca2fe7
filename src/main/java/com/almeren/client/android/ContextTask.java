/*
 * Runs an action against a held context. execute runs performAction only when shouldExecute
 * approves and drops its result, while executeNow skips the check and returns that result.
 */
package com.almeren.client.android;

import android.content.Context;

abstract class ContextTask {
    private Context context;

    ContextTask(Context context) {
        this.context = context;
    }

    protected final void execute() {
        if (shouldExecute(context)) {
            performAction(context);
        }
    }

    protected boolean executeNow() {
        return performAction(context);
    }

    protected abstract boolean shouldExecute(Context context);

    protected abstract boolean performAction(Context context);
}
