package com.almeren.client.android;

/**
 * Lifecycle of a component that can be started and stopped.
 */
public interface Lifecycle<T> {

    void onStart();

    void onStop();
}
