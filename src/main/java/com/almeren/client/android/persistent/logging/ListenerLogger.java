/*
 * Forwards accepted log calls to a client LogListener, with the tag prefixed by callerTag; calls
 * are dropped while no listener is set.
 */
package com.almeren.client.android.persistent.logging;

class ListenerLogger extends BaseLogger {
    LogListener listener = null;

    public ListenerLogger(int minLevel) {
        super(minLevel);
    }

    @Override
    public final void log(int level, String tag, String msg, Throwable t) {
        if (isLoggable(level) && this.listener != null) {
            this.listener.onLog(level, callerTag(tag), msg, t);
        }
    }
}
