package com.almeren.client.android;

/**
 * Hooks run when a request has finished: onSuccess on a response, onFailure when the call failed.
 */
public interface Lifecycle<T> {

    void onFailure();

    void onSuccess();
}
