package com.almeren.client.android;

/**
 * Job IDs used by the SDK.
 */
public enum JobId
{
    /**
     * Job IDs must stay unique among the app's scheduled jobs.
     */
    JOB_ID_PLACED_SERVICE(1205),

    JOB_ID_AGENT_CLEANUP_SERVICE(1206);

    private int id;

    JobId(int id)
    {
        this.id = id;
    }

    public final int getJobId()
    {
        return this.id;
    }
}
