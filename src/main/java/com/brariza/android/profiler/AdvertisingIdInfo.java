package com.brariza.android.profiler;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Google Play services' advertising id and its limit ad tracking setting.
 */
final class AdvertisingIdInfo {
  final String id;
  final boolean limitAdTracking;

  private AdvertisingIdInfo(String id, boolean limitAdTracking) {
    this.id = id;
    this.limitAdTracking = limitAdTracking;
  }

  /**
   * Returns null on any failure, such as a device without Play services.
   */
  static AdvertisingIdInfo get(Context context) {
    try {
      final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      return new AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
    } catch (Exception e) {
      return null;
    }
  }

  String getId(Context context) {
    return id;
  }
}
