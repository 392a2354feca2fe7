package com.almeren.client.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work in order on one looper (the event handler's thread), timing each piece.
 */
final class CallbackPoster {

    private final Handler handler;

    CallbackPoster(Looper looper) {
        this.handler = new Handler(looper);
    }

    final void post(NamedRunnable runnable) {
        // Handler runs posts in order on its looper. TimedRunnable wraps each one to time it.
        handler.post(new TimedRunnable(runnable));
    }
}
