/*
 * Runs a forced sync or a forced config refresh on an AsyncTask worker thread and reports the
 * boolean outcome to a callback. Each static entry point wraps its action and context in a request
 * and executes a new task. The background step dispatches on the action, and the result reaches
 * the callback in onPostExecute on the main thread.
 */
package com.almeren.client.android;

import android.content.Context;
import android.os.AsyncTask;

public final class ForceAction extends AsyncTask<ForceAction.ActionRequest, Void, Boolean> {

    enum Action {
        CONFIG,
        SYNC
    }

    interface ActionRequest {
        Action getAction();

        Context getContext();
    }

    public interface ResultCallback {
        void onResult(boolean successful);
    }

    public static void forceSync(final Context context, final ResultCallback callback) {
        ActionRequest request = new ActionRequest() {

            @Override
            public final Action getAction() {
                return Action.SYNC;
            }

            @Override
            public final Context getContext() {
                return context;
            }
        };

        ForceAction forceAction = new ForceAction(callback);
        forceAction.execute(request);

    }

    public static void forceConfig(final Context context, final ResultCallback callback) {
        ActionRequest request = new ActionRequest() {
            @Override
            public final Action getAction() {
                return Action.CONFIG;
            }

            @Override
            public final Context getContext() {
                return context;
            }
        };

        ForceAction forceAction = new ForceAction(callback);
        forceAction.execute(request);
    }

    private ResultCallback callback;

    private ForceAction(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(ActionRequest... params) {
        // With several requests the last result wins. With none, the result is false.
        boolean ret = false;
        for (ActionRequest request : params) {
            switch (request.getAction()) {
                case SYNC:
                    ret = forceSync(request.getContext());
                    break;

                case CONFIG:
                    ret = forceConfig(request.getContext());
                    break;

                default:
                    break;
            }
        }
        return ret;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // The callback must be non-null, since it is called without a check.
        callback.onResult(result);
    }

    private boolean forceSync(Context context) {
        // Passes true to the controller's sync, and the returned flag becomes the task result.
        return LocationServiceController.getInstance(context).sync(true);
    }

    private boolean forceConfig(Context context) {
        final PlacedAgentCore core = PlacedAgentCore.getInstance(context);

        // This throws on the worker thread when the core is not initialized, so the callback is
        // not called.
        if (!core.initialized) {
            throw new IllegalStateException("Placed agent not initialized. You must call initialize() first.");
        }
        return new SensorCollector(core.appContext, core.agentStore, core.apiClient).executeNow();
    }
}
