/*
 * Runs a background job, queued through JobIntentService, that clears every record in AgentStore;
 * callers queue it with enqueueCleanup instead of starting the service directly.
 */
package com.almeren.client.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.almeren.client.android.persistent.logging.PlacedLogger;

public class AgentCleanupService extends JobIntentService {

    private static final String TAG = "AgentCleanupService";

    public static void enqueueCleanup(Context context) {
        Intent intent = new Intent(context, AgentCleanupService.class);

        // All work for this service is queued under the one job ID taken from JobId, and the
        // intent carries no extras.
        JobIntentService.enqueueWork(context, AgentCleanupService.class, JobId.JOB_ID_AGENT_CLEANUP_SERVICE.getJobId(), intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        // Runs on the worker thread JobIntentService provides, which keeps the clearing off the
        // main thread; the intent itself is not read.
        new AgentStore(this).clearAllRecords();

        stopSelf();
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
}
