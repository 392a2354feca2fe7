/*
 * Filters log calls by a mutable minimum level and adds a prefixed tag before writing them through
 * Timber's DebugTree. FileLogger and ListenerLogger reuse its level check and tag helpers.
 */
package com.almeren.client.android.persistent.logging;

import timber.log.Timber;

class BaseLogger extends Timber.DebugTree {

    int minLevel;

    public BaseLogger(final int minLogLevel) {

        this.minLevel = minLogLevel;
    }

    /**
     * When the stack has more than ten frames, the tag is built from the eleventh frame's class
     * tag and line, for example "[PlacedSDK]|Foo:42". Otherwise the given tag is kept behind the
     * prefix.
     */
    protected static String callerTag(String tag) {
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length > 10) {
            return "[PlacedSDK]|" + new BaseLogger(Integer.MAX_VALUE).createStackElementTag(stackTrace[10]) + ":" + callerLine();
        } else {
            return "[PlacedSDK]|" + tag;
        }
    }

    protected static String callerLine() {
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length > 10) {
            return Integer.toString(stackTrace[10].getLineNumber());
        } else {
            return "";
        }
    }

    protected final boolean isLoggable(final int level) {
        return level >= minLevel;
    }

    @Override
    public void log(int level, String tag, String msg, Throwable t) {
        if (isLoggable(level)) {
            super.log(level, callerTag(tag), msg, t);
        }
    }
}
