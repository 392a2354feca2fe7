package com.almeren.client.android.persistent.logging;

/**
 * Used to send logs from the sdk to the client application.
 *
 */
public interface LogListener {

    /**
     * Use this method to save or stream all the sdk logs.
     * 
     * @param level Priority of this log
     * @param tag Log tag
     * @param message Log message
     * @param t Java exception in case of exceptional level logs. If there is no exception it will be null
     */
    public void onLog(final int level, final String tag, final String message, final Throwable t);
    
}
