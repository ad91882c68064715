package com.brariza.android.profiler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkState {
  /**
   * Whether the active network is connected.
   */
  static boolean isConnected(Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo info = cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
