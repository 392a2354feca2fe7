/*
 * Receives either a converted result or an error code, message and throwable.
 */
package com.almeren.client.libs.net.callback;

public interface ApiCallback<MODEL> {

    void onSuccess(MODEL response);

    void onError(int errorCode, String errString, Throwable exception);
}
