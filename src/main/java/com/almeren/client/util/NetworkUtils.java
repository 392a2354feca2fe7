/*
 * Reports whether an active network is connected, using ConnectivityManager through the
 * application context.
 */
package com.almeren.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

  /** Requires the android.permission.ACCESS_NETWORK_STATE permission. */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no default network, which counts as
    // unavailable.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }
}
