package com.almeren.client.android.persistent;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.almeren.client.android.JobId;
import com.almeren.client.android.PlacedAgentCore;
import com.almeren.client.android.persistent.logging.PlacedLogger;

/**
 * {@link JobIntentService} that starts the agent when work is enqueued for it. The work runs on a background thread
 * provided by {@link JobIntentService}, not on the main thread.
 */
public class PlacedService extends JobIntentService {

    /**
     * Tag is the simple class name, so it follows the class if it is renamed.
     */
    private static final String TAG = PlacedService.class.getSimpleName();

    /**
     * Enqueues work for this service, which the framework may run now or schedule for later.
     */
    static void startWork(final Context context, final Intent intent) {

        // JobIntentService expects every enqueue for one service class to use the same job ID, so
        // this always passes the shared constant.
        enqueueWork(context, PlacedService.class, JobId.JOB_ID_PLACED_SERVICE.getJobId(), intent);
    }

    @Override
    public final void onHandleWork(final Intent intent) {

        PlacedLogger.debug(TAG, "Service handling work: ", intent);

        PlacedAgentCore agent = PlacedAgentCore.getInstance(this);
        // The agent starts only when initialize reports success; otherwise the work finishes
        // without doing anything.
        if (agent.initialize()) {

            agent.startAgent();
        }

        PlacedLogger.debug(TAG, "Service done handling work: ", intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        PlacedLogger.debug(TAG, new Object[]{"Service created"});
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        PlacedLogger.debug(TAG, new Object[]{"Service destroyed"});
    }

    @Override
    public boolean onStopCurrentWork() {

        PlacedLogger.debug(TAG, new Object[]{"Stop current work"});
        // Returning the superclass result keeps JobIntentService's default decision on whether to
        // reschedule stopped work.
        return super.onStopCurrentWork();
    }
}
