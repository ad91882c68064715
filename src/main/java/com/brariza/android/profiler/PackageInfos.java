package com.brariza.android.profiler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class PackageInfos {
  /**
   * The app's own PackageInfo with its signatures, or null if it can't be found.
   */
  static PackageInfo get(Context context) {
    try {
      return context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
