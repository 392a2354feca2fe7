package com.almeren.client.android;

/**
 *  Generic result callback.
 */
public interface ResultCallback <T> {

  /**
   * Invoked when the call is successful.
   */
  public void onSuccess(T responseData);

  /**
   * Invoked when the request fails.
   */
  public void onFailure(Throwable t);
}
