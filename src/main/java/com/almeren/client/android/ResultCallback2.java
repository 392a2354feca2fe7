package com.almeren.client.android;

/**
 * Ready callback with two forms, one carrying a time in resultTime.
 */
public interface ResultCallback2 {
    public void onReady();
    public void onReadyAt(long resultTime);
}
