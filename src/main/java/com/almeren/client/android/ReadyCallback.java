package com.almeren.client.android;

/**
 * Ready callback with two forms, one carrying a sleep time.
 */
public interface ReadyCallback {
    /**
     * Both methods are abstract, so every implementation must define both forms.
     */
    public void onReady();
    public void onReadyAt(long sleepTime);
}
